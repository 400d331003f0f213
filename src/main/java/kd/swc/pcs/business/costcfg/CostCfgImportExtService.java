package kd.swc.pcs.business.costcfg;

import kd.sdk.swc.pcs.business.extpoint.costcfg.ICostCfgImportExtService;

/**
 * 成本设置导入扩展服务的默认实现，沿用接口的默认行为。
 */
public class CostCfgImportExtService implements ICostCfgImportExtService {
}
