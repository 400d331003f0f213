package kd.swc.pcs.business.costallot.helper;

import kd.sdk.swc.pcs.service.api.ICostAllotBillService;

/**
 * 分摊单据扩展服务的默认实现，沿用接口的默认行为。
 */
public class CostAllotBillExtService implements ICostAllotBillService {
}
