package kd.swc.pcs.business.costcfg.dataimport.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.pcs.business.costcfg.dataimport.ImportRowEntity;

/**
 * 成本设置导入错误日志：错误按行索引记录，记录过错误的行即为失败的行
 */
public class CostCfgImportLoggerHelper {

    /**
     * 记录导入行的错误
     *
     * @param msg       错误信息
     * @param rowEntity 导入行
     * @param logCache  错误日志
     */
    public static void putRowErrors(String msg, ImportRowEntity rowEntity, Map<Integer, List<String>> logCache) {
        putRowError(rowEntity.getRowIndex(), msg, logCache);
    }

    /**
     * 记录行索引的错误
     *
     * @param rowIndex 行索引
     * @param msg      错误信息
     * @param logCache 错误日志
     */
    public static void putRowError(int rowIndex, String msg, Map<Integer, List<String>> logCache) {
        List<String> errors = logCache.computeIfAbsent(rowIndex, key -> new ArrayList<>(10));
        errors.add(msg);
    }

    /**
     * 记录合并行中某一行数据的错误，错误记在合并行下，信息中注明数据行
     *
     * @param rowIndex      合并行的行索引
     * @param rowEntryIndex 数据行的行索引
     * @param msg           错误信息
     * @param logCache      错误日志
     */
    public static void putRowEntryError(int rowIndex, int rowEntryIndex, String msg, Map<Integer, List<String>> logCache) {
        String rowMsg = ResManager.loadKDString("第{0}行数据：", "CostCfgImportLoggerHelper_0", "swc-pcs-business", String.valueOf(rowEntryIndex));
        putRowError(rowIndex, rowMsg + msg, logCache);
    }
}
