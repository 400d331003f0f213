package kd.sdk.swc.pcs.business.extpoint.costcfg;

import kd.sdk.swc.pcs.common.events.CostCfgEvent;

/**
 * 成本设置导入扩展服务接口
 */
public interface ICostCfgImportExtService {

    /**
     * 导入保存前调用，扩展可在此修改待保存的成本设置；默认不做处理
     *
     * @param event 待保存的成本设置
     */
    default void setCostCfgImportValue(CostCfgEvent event) {
    }
}
