/*
 * Wraps the list of cost allocation bills handed to an extension before saving. The getter returns
 * the same list reference the constructor received, so edits to its objects reach the bills being
 * saved.
 */
package kd.sdk.swc.pcs.common.events;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 分摊单扩展参数：持有待保存的分摊单
 */
public class CostAllotBillArgs {

    private List<DynamicObject> costAllotBills;

    public CostAllotBillArgs(List<DynamicObject> costAllotBills) {
        this.costAllotBills = costAllotBills;
    }

    /**
     * 待保存的分摊单，修改其中对象的字段即修改将保存的分摊单
     */
    public List<DynamicObject> getCostAllotBills() {
        return costAllotBills;
    }
}
