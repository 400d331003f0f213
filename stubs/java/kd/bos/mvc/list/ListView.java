package kd.bos.mvc.list;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

/**
 * Stand-in of the platform: the list page of a form, captioned from the form's schema, with its
 * grid "billlistap" and the selected rows.
 */
public class ListView extends FormView implements IListView {

    private final String billFormId;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListView(String pageId, String billFormId) {
        super(pageId, null, null);
        this.billFormId = billFormId;
        getFormShowParameter().setFormId(billFormId);
        getFormShowParameter().setCaption(EntityMetadataCache.getDataEntityType(billFormId).getCaption());
        controls.put("billlistap", new BillList());
    }

    public String getBillFormId() {
        return billFormId;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }
}
