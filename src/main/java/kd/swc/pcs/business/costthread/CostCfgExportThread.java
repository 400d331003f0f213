/*
 * A Callable, run on a pool, that loads one slice of cost settings for export and groups them by
 * cost adapter id. With an empty id list it loads page pageIndex of pageSize rows, ordered by id,
 * under the shared filters. Otherwise it loads exactly the given ids with those filters added and
 * ignores paging. The request context passed in is set on the running thread before any query.
 */
package kd.swc.pcs.business.costthread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;

/**
 * 成本设置导出的查询任务：按Id或按分页查询成本设置，并按成本维度方案分组
 */
public class CostCfgExportThread implements Callable<Map<Long, List<DynamicObject>>> {

    private static final Log logger = LogFactory.getLog(CostCfgExportThread.class);

    /**
     * 页码，从0开始；Id为空时使用
     */
    private int pageIndex;

    /**
     * 发起导出的请求上下文
     */
    private RequestContext ctx;

    /**
     * 要导出的成本设置Id，为空时按分页查询
     */
    private List<Long> ids;

    /**
     * 每页条数
     */
    private int pageSize;

    /**
     * 单据标识
     */
    private String billFormId;

    /**
     * 查询条件
     */
    private List<QFilter> filters;

    public CostCfgExportThread(int pageIndex, RequestContext ctx, List<Long> ids, int pageSize, String billFormId, List<QFilter> filters) {
        this.pageIndex = pageIndex;
        this.ctx = ctx;
        this.ids = ids;
        this.pageSize = pageSize;
        this.billFormId = billFormId;
        this.filters = filters;
    }

    /**
     * 查询成本设置
     *
     * @return key-成本维度方案Id，value-成本设置（按查询顺序）
     */
    @Override
    public Map<Long, List<DynamicObject>> call() {
        // Has to come first, so that the loads below run under the caller's request context rather
        // than the pool thread's.
        RequestContext.copyAndSet(ctx);
        // 条件集合由多个任务共用，复制后再追加Id条件
        List<QFilter> queryFilters = new ArrayList<>(filters);
        String props = SWCHisBaseDataHelper.getSelectProperties(billFormId);
        DynamicObject[] costCfgDys;
        // ids must not be null; an empty list is what selects paging.
        if (ids.isEmpty()) {
            // Ordering by id keeps each page fixed, so tasks running side by side with different
            // page indexes get separate slices.
            costCfgDys = BusinessDataServiceHelper.load(billFormId, props, queryFilters.toArray(new QFilter[0]), "id", pageIndex, pageSize);
        } else {
            queryFilters.add(new QFilter("id", "in", ids));
            costCfgDys = BusinessDataServiceHelper.load(billFormId, props, queryFilters.toArray(new QFilter[0]));
        }
        logger.info("CostCfgExportThread call pageIndex: {}, size: {}", pageIndex, costCfgDys.length);
        Map<Long, List<DynamicObject>> costAdapterIdAndCostCfgMap = new LinkedHashMap<>(16);
        for (DynamicObject costCfgDy : costCfgDys) {
            long costAdapterId = costCfgDy.getLong("costadapter.id");
            // The LinkedHashMap keeps groups in the order each adapter first appears, and each
            // group keeps rows in load order.
            costAdapterIdAndCostCfgMap.computeIfAbsent(costAdapterId, key -> new ArrayList<>(10)).add(costCfgDy);
        }
        return costAdapterIdAndCostCfgMap;
    }
}
