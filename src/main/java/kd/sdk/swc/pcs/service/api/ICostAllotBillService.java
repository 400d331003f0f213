package kd.sdk.swc.pcs.service.api;

import kd.sdk.swc.pcs.common.events.CostAllotBillArgs;

/**
 * 分摊单扩展服务接口
 */
public interface ICostAllotBillService {

    /**
     * 分摊单保存前调用，扩展可在此修改分摊单字段；默认不做处理
     *
     * @param args 待保存的分摊单
     */
    default void setCostAllotBillFields(CostAllotBillArgs args) {
    }
}
