package kd.swc.hsbp.common.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * Stand-in of the platform: page cache values that reach the view's cache on saveChanges.
 */
public class SWCPageCache {

    private final IFormView view;
    private final Map<String, Object> changes = new LinkedHashMap<>();

    public SWCPageCache(IFormView view) {
        this.view = view;
    }

    public void put(String key, Object value) {
        changes.put(key, value);
    }

    public void saveChanges() {
        changes.forEach((key, value) -> view.getPageCache().put(key, value == null ? null : value.toString()));
        changes.clear();
    }
}
