/*
 * Constants for cost setting import: the progress value at completion and the number of merged
 * rows per batch.
 */
package kd.swc.pcs.common.constants;

/**
 * 成本设置导入常量
 */
public final class CostCfgImportConstants {

    /**
     * 导入完成时的进度值
     */
    public static final double DOUBLE_HUNDRED = 100.0D;

    /**
     * 每批导入的合并行数
     */
    public static final int IMPORT_BATCH_SIZE = 1000;

    private CostCfgImportConstants() {
    }
}
