package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

/**
 * Stand-in of the platform: a page shown to the user.
 */
public interface IFormView {

    IDataModel getModel();

    IFormView getParentView();

    FormShowParameter getFormShowParameter();

    String getPageId();

    IPageCache getPageCache();

    Object getControl(String key);

    <T> T getService(Class<T> serviceClass);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showForm(FormShowParameter parameter);
}
