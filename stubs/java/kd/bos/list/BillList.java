package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the platform: the grid of a list page with the filter the user applied.
 */
public class BillList {

    private final FilterParameter filterParameter = new FilterParameter();

    public FilterParameter generalFilterParameter() {
        return filterParameter;
    }

    /** The filter conditions of the list. */
    public static class FilterParameter {

        private final List<QFilter> qFilters = new ArrayList<>();

        public List<QFilter> getQFilters() {
            return qFilters;
        }
    }
}
