/*
 * Shared export settings: the streaming workbook row window, the query page size, the progress
 * bounds, and a fixed pool of four threads for paged cost setting queries.
 */
package kd.swc.pcs.common.constants;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 成本导出常量
 */
public final class CostExportConstants {

    /**
     * SXSSFWorkbook 内存中保留的行数
     */
    public static final int ROW_ACCESS_WINDOWS_SIZE = 100;

    /**
     * 分页查询的每页条数
     */
    public static final int PAGE_SIZE = 500;

    /**
     * 导出开始时的进度值
     */
    public static final double DOUBLE_ZERO = 0.0D;

    /**
     * 导出完成时的进度值
     */
    public static final double DOUBLE_HUNDRED = 100.0D;

    /**
     * 分页查询成本设置的线程池
     */
    public static final ThreadPool QUERY_COST_CFG_POOL = ThreadPools.newFixedThreadPool("QUERY_COST_CFG_POOL", 4);

    private CostExportConstants() {
    }
}
