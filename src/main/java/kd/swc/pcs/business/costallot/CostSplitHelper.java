/*
 * Reads the split-bill rule tied to a cost dimension scheme id, in a single pcs_splitbillrule
 * query that also requires enable "1" and status "C".
 */
package kd.swc.pcs.business.costallot;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 分摊单拆分规则相关查询
 */
public class CostSplitHelper {

    /**
     * 获取成本维度方案下已审核且可用的分摊单拆分规则
     *
     * @param costAdaptionId 人力成本维度方案id
     * @return 拆分规则，不存在时为null
     */
    public static DynamicObject getSplitBillRuleByAdaptionId(Long costAdaptionId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_splitbillrule");
        QFilter filter = new QFilter("costadapter", QCP.equals, costAdaptionId);
        filter.and(new QFilter("enable", QCP.equals, "1"));
        filter.and(new QFilter("status", QCP.equals, "C"));
        // Only id, costadapter and costdimensionmul are selected; a caller needing another field
        // must add it to this select list.
        return serviceHelper.queryOne("id,costadapter,costdimensionmul", new QFilter[]{filter});
    }
}
