/*
 * Loads one cost dimension scheme from lcs_costadaption by id, together with its cost structure,
 * creating organization and currency, in a single query.
 */
package kd.swc.pcs.business.costallotbill.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 分摊单相关查询
 */
public class CostAllotBillHelper {

    /**
     * 查询人力成本维度方案（含成本结构、创建组织、币别）
     *
     * @param costAdaptionId 人力成本维度方案id
     * @return 人力成本维度方案，不存在时为null
     */
    public static DynamicObject queryAdapterObj(Long costAdaptionId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_costadaption");
        QFilter idFilter = new QFilter("id", QCP.equals, costAdaptionId);
        // The select list limits the returned object to these four fields; add a field here before
        // reading it from the result.
        return serviceHelper.queryOne("id,coststru,createorg,currency", new QFilter[]{idFilter});
    }
}
