package kd.swc.pcs.business.costcfg;

import kd.sdk.swc.pcs.business.extpoint.costcfg.ICostCfgExportExtService;

/**
 * 成本设置导出扩展服务的默认实现，沿用接口的默认行为。
 */
public class CostCfgExportExtService implements ICostCfgExportExtService {
}
