/*
 * Holds the state of one import run. The parameters and header rows are set before processing, the
 * log cache and error list fill while rows are handled, and the row counters are read afterward
 * for logging and the result. logCache starts empty and has no setter, so code fills it through
 * the getter. errorList also starts empty but can be replaced.
 */
package kd.swc.pcs.business.costcfg.dataimport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 成本设置导入配置：导入参数、表头、错误日志与处理结果
 */
public class CostCfgImportConfig {

    /**
     * 导入参数
     */
    private CostCfgImportParamEntity costCfgImportParamEntity;

    /**
     * 表头行，每行为列索引-单元格文本
     */
    private List<Map<Integer, String>> dataHead;

    /**
     * 错误日志，key-行索引，value-错误信息；key即失败的行
     */
    private Map<Integer, List<String>> logCache = new HashMap<>(16);

    /**
     * 导出的错误数据，key-列标识（含errorMessage）
     */
    private List<Map<String, Object>> errorList = new ArrayList<>(10);

    /**
     * 已处理的行数
     */
    private int dealRows;

    /**
     * 失败的行数
     */
    private int failRows;

    /**
     * 保存成功的Excel行数
     */
    private int saveExcelRows;

    public CostCfgImportParamEntity getCostCfgImportParamEntity() {
        return costCfgImportParamEntity;
    }

    public void setCostCfgImportParamEntity(CostCfgImportParamEntity costCfgImportParamEntity) {
        this.costCfgImportParamEntity = costCfgImportParamEntity;
    }

    public List<Map<Integer, String>> getDataHead() {
        return dataHead;
    }

    public void setDataHead(List<Map<Integer, String>> dataHead) {
        this.dataHead = dataHead;
    }

    /**
     * Returns the live map, so entries a caller adds stay in this config.
     */
    public Map<Integer, List<String>> getLogCache() {
        return logCache;
    }

    public List<Map<String, Object>> getErrorList() {
        return errorList;
    }

    /**
     * Replacing the list drops any errors already collected in the old one.
     */
    public void setErrorList(List<Map<String, Object>> errorList) {
        this.errorList = errorList;
    }

    public int getDealRows() {
        return dealRows;
    }

    public void setDealRows(int dealRows) {
        this.dealRows = dealRows;
    }

    public int getFailRows() {
        return failRows;
    }

    public void setFailRows(int failRows) {
        this.failRows = failRows;
    }

    public int getSaveExcelRows() {
        return saveExcelRows;
    }

    public void setSaveExcelRows(int saveExcelRows) {
        this.saveExcelRows = saveExcelRows;
    }
}
