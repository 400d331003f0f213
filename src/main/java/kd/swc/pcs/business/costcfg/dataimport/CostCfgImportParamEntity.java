/*
 * Carries what the import needs about the target form and cost dimension scheme, assembled once
 * per import by the import helper. Column maps are keyed by column identifiers such as orgNumber
 * or segmentN. The dimension maps hold cost structure dimension entries, and the need-show map
 * holds only the dimensions the COST filter kept for this form's source type. Every field starts
 * null until its setter runs. The builder in the import helper fills every field except the three
 * Excel column index maps.
 */
package kd.swc.pcs.business.costcfg.dataimport;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 成本设置导入参数
 */
public class CostCfgImportParamEntity {

    /**
     * 列表单据标识
     */
    private String billFormId;

    /**
     * 人力成本维度方案Id
     */
    private Long costAdaptionId;

    /**
     * 人力成本维度方案名称
     */
    private String costAdaptionName;

    /**
     * 成本核算体系Id
     */
    private Long costStruId;

    /**
     * 成本来源类型Id
     */
    private Long costCfgTypeId;

    /**
     * 模板列，key-列标识，value-列名称
     */
    private Map<String, String> columnKeyAndColumnNameMap;

    /**
     * 基础资料列的查询方式，key-列标识，value-实体标识与查询类型（1编码，其他名称）
     */
    private Map<String, Map<String, String>> columnKeyAndQueryMap;

    /**
     * 必录列标识
     */
    private List<String> mustInputColumn;

    /**
     * 维度列，key-segment加存储序号，value-成本核算体系的维度分录
     */
    private Map<String, DynamicObject> columnKeyAndDimensionDyMap;

    /**
     * “成本设置”类型可维护的维度列
     */
    private Map<String, DynamicObject> needShowColumnKeyAndDimensionDyMap;

    /**
     * “成本设置”类型可维护的维度名称，以“、”连接
     */
    private String showDimName;

    /**
     * 成本设置类型名称-类型值
     */
    private Map<String, String> costTypeNameMap;

    /**
     * Excel列索引-列名称
     */
    private Map<Integer, String> colIndexNameMap;

    /**
     * 列标识-列名称
     */
    private Map<String, String> colKeyNameMap;

    /**
     * Excel列索引-列标识
     */
    private Map<Integer, String> colIndexKeyMap;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public Long getCostAdaptionId() {
        return costAdaptionId;
    }

    public void setCostAdaptionId(Long costAdaptionId) {
        this.costAdaptionId = costAdaptionId;
    }

    public String getCostAdaptionName() {
        return costAdaptionName;
    }

    public void setCostAdaptionName(String costAdaptionName) {
        this.costAdaptionName = costAdaptionName;
    }

    public Long getCostStruId() {
        return costStruId;
    }

    /**
     * Set from queryCostStruByAdapter, which gives 0 for a missing scheme, so 0 here means no cost
     * structure was found.
     */
    public void setCostStruId(Long costStruId) {
        this.costStruId = costStruId;
    }

    public Long getCostCfgTypeId() {
        return costCfgTypeId;
    }

    public void setCostCfgTypeId(Long costCfgTypeId) {
        this.costCfgTypeId = costCfgTypeId;
    }

    public Map<String, String> getColumnKeyAndColumnNameMap() {
        return columnKeyAndColumnNameMap;
    }

    /**
     * writeErrorFile copies this map before appending the error column, so the map itself keeps
     * only the template columns.
     */
    public void setColumnKeyAndColumnNameMap(Map<String, String> columnKeyAndColumnNameMap) {
        this.columnKeyAndColumnNameMap = columnKeyAndColumnNameMap;
    }

    /**
     * Each inner map has exactly one entry, entity id to query type, where "1" means lookup by
     * number.
     */
    public Map<String, Map<String, String>> getColumnKeyAndQueryMap() {
        return columnKeyAndQueryMap;
    }

    public void setColumnKeyAndQueryMap(Map<String, Map<String, String>> columnKeyAndQueryMap) {
        this.columnKeyAndQueryMap = columnKeyAndQueryMap;
    }

    public List<String> getMustInputColumn() {
        return mustInputColumn;
    }

    public void setMustInputColumn(List<String> mustInputColumn) {
        this.mustInputColumn = mustInputColumn;
    }

    /**
     * Keys are "segment" plus the storage set number, in the order of the cost structure segment
     * map.
     */
    public Map<String, DynamicObject> getColumnKeyAndDimensionDyMap() {
        return columnKeyAndDimensionDyMap;
    }

    public void setColumnKeyAndDimensionDyMap(Map<String, DynamicObject> columnKeyAndDimensionDyMap) {
        this.columnKeyAndDimensionDyMap = columnKeyAndDimensionDyMap;
    }

    public Map<String, DynamicObject> getNeedShowColumnKeyAndDimensionDyMap() {
        return needShowColumnKeyAndDimensionDyMap;
    }

    /**
     * Keyed the same way, by "segment" plus the storage set number of each dimension kept for this
     * form's source type.
     */
    public void setNeedShowColumnKeyAndDimensionDyMap(Map<String, DynamicObject> needShowColumnKeyAndDimensionDyMap) {
        this.needShowColumnKeyAndDimensionDyMap = needShowColumnKeyAndDimensionDyMap;
    }

    public String getShowDimName() {
        return showDimName;
    }

    /**
     * Example: dimensions A and B give "A、B"; no dimensions give an empty string.
     */
    public void setShowDimName(String showDimName) {
        this.showDimName = showDimName;
    }

    public Map<String, String> getCostTypeNameMap() {
        return costTypeNameMap;
    }

    public void setCostTypeNameMap(Map<String, String> costTypeNameMap) {
        this.costTypeNameMap = costTypeNameMap;
    }

    public Map<Integer, String> getColIndexNameMap() {
        return colIndexNameMap;
    }

    public void setColIndexNameMap(Map<Integer, String> colIndexNameMap) {
        this.colIndexNameMap = colIndexNameMap;
    }

    public Map<String, String> getColKeyNameMap() {
        return colKeyNameMap;
    }

    public void setColKeyNameMap(Map<String, String> colKeyNameMap) {
        this.colKeyNameMap = colKeyNameMap;
    }

    public Map<Integer, String> getColIndexKeyMap() {
        return colIndexKeyMap;
    }

    public void setColIndexKeyMap(Map<Integer, String> colIndexKeyMap) {
        this.colIndexKeyMap = colIndexKeyMap;
    }
}
