package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * Stand-in of the platform: a page that records what the code sends to the user (notifications,
 * opened forms, client actions) and keeps its page cache.
 */
public class FormView implements IFormView {

    private final String pageId;
    private final FormShowParameter formShowParameter = new FormShowParameter();
    private final DynamicObject dataEntity;
    private final IFormView parentView;
    private final Map<String, String> pageCache = new LinkedHashMap<>();
    protected final Map<String, Object> controls = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Object[]> clientActions = new ArrayList<>();

    public FormView(String pageId, DynamicObject dataEntity, IFormView parentView) {
        this.pageId = pageId;
        this.dataEntity = dataEntity;
        this.parentView = parentView;
    }

    @Override
    public IDataModel getModel() {
        // The model only exposes the data entity given to the constructor, with none of the
        // platform model's other behaviour.
        return () -> dataEntity;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }
        };
    }

    @Override
    public Object getControl(String key) {
        return controls.get(key);
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        // Only the client-view proxy is served here, and its calls are merely recorded in
        // clientActions rather than sent to the client as the platform's view does.
        if (serviceClass != IClientViewProxy.class) {
            throw new IllegalArgumentException("no service " + serviceClass.getName());
        }
        IClientViewProxy proxy = (action, param) -> clientActions.add(new Object[]{action, param});
        return serviceClass.cast(proxy);
    }

    @Override
    public void showTipNotification(String message) {
        // Notifications are only kept in a list with a tip or error prefix, not shown to the user
        // as on the platform.
        notifications.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public Map<String, String> getPageCacheValues() {
        return pageCache;
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<Object[]> getClientActions() {
        return clientActions;
    }
}
