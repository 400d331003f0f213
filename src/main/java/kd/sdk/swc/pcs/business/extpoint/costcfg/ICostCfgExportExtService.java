package kd.sdk.swc.pcs.business.extpoint.costcfg;

import kd.sdk.swc.pcs.common.events.CostCfgEvent;

/**
 * 成本设置导出扩展服务接口
 */
public interface ICostCfgExportExtService {

    /**
     * 导出写入前调用，扩展可在此增加导出列并设置基础资料列的导出方式；默认不做处理
     *
     * @param event 导出列与待导出的成本设置
     */
    default void setCostCfgExportFieldAndValue(CostCfgEvent event) {
    }
}
