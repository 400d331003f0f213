/*
 * Represents one Excel data row as it moves through the import. It starts with the row index and
 * the raw cells. Later it gains a JSON form keyed by column identifier, a business key, the merged
 * JSON of all rows sharing that key, and the converted cost setting object. Only rowIndex and data
 * are set at construction; the other fields stay null until their setters run.
 */
package kd.swc.pcs.business.costcfg.dataimport;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导入行实体：一行Excel数据，合并后代表同一业务标志的多行数据
 */
public class ImportRowEntity {

    /**
     * 行索引，日志缓存的key
     */
    private int rowIndex;

    /**
     * 列索引-单元格文本
     */
    private Map<Integer, String> data;

    /**
     * 列标识-列值
     */
    private JSONObject jsonObjectData;

    /**
     * 合并后同一业务标志的所有行数据
     */
    private List<JSONObject> jsonObjectDataList;

    /**
     * 行业务标志
     */
    private String rowKey;

    /**
     * 转换后的成本设置
     */
    private DynamicObject dyObj;

    /**
     * The cell map is stored as given, not copied, so later changes to it show through getData.
     */
    public ImportRowEntity(int rowIndex, Map<Integer, String> data) {
        this.rowIndex = rowIndex;
        this.data = data;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Map<Integer, String> getData() {
        return data;
    }

    public JSONObject getJsonObjectData() {
        return jsonObjectData;
    }

    public void setJsonObjectData(JSONObject jsonObjectData) {
        this.jsonObjectData = jsonObjectData;
    }

    public List<JSONObject> getJsonObjectDataList() {
        return jsonObjectDataList;
    }

    public void setJsonObjectDataList(List<JSONObject> jsonObjectDataList) {
        this.jsonObjectDataList = jsonObjectDataList;
    }

    public String getRowKey() {
        return rowKey;
    }

    public void setRowKey(String rowKey) {
        this.rowKey = rowKey;
    }

    public DynamicObject getDyObj() {
        return dyObj;
    }

    public void setDyObj(DynamicObject dyObj) {
        this.dyObj = dyObj;
    }
}
