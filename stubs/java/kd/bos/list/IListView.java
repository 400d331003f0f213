package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/**
 * Stand-in of the platform: a list page.
 */
public interface IListView extends IFormView {

    ListSelectedRowCollection getSelectedRows();
}
