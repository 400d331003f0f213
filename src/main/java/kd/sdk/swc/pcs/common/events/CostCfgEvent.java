/*
 * Carries cost settings between the import or export code and an extension. The one-list
 * constructor serves import and leaves the form id and headers null; the three-argument
 * constructor serves export. Getters hand back the stored references, so headers an extension adds
 * or values it puts into the export-type map are seen by the caller afterward. Each event gets its
 * own export-type map, which starts empty.
 */
package kd.sdk.swc.pcs.common.events;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 成本设置导入导出扩展参数
 */
public class CostCfgEvent {

    /**
     * Null when the event comes from the import constructor.
     */
    private String billFormId;

    private List<DynamicObject> costCfgColl;

    /**
     * Insertion-ordered, so a column an extension adds with a new key lands after the columns
     * already present.
     */
    private LinkedHashMap<String, String> costCfgHeaders;

    /**
     * 基础资料字段的导出方式，key-字段标识，value-"1"导出编码，其他导出名称
     */
    private Map<String, String> baseDataExportType = new HashMap<>(16);

    /**
     * 导入保存前使用
     *
     * @param costCfgColl 待保存的成本设置
     */
    public CostCfgEvent(List<DynamicObject> costCfgColl) {
        this.costCfgColl = costCfgColl;
    }

    /**
     * 导出写入前使用
     *
     * @param billFormId     单据标识
     * @param costCfgColl    待导出的成本设置
     * @param costCfgHeaders 导出列，key-列标识，value-列名称
     */
    public CostCfgEvent(String billFormId, List<DynamicObject> costCfgColl, LinkedHashMap<String, String> costCfgHeaders) {
        this.billFormId = billFormId;
        this.costCfgColl = costCfgColl;
        this.costCfgHeaders = costCfgHeaders;
    }

    /**
     * 单据标识，导入时为空
     */
    public String getBillFormId() {
        return billFormId;
    }

    /**
     * 成本设置，修改其中对象的字段即修改将保存（导出）的数据
     */
    public List<DynamicObject> getCostCfgColl() {
        return costCfgColl;
    }

    /**
     * 导出列，扩展可在其中增加列，导入时为空
     */
    public LinkedHashMap<String, String> getCostCfgHeaders() {
        return costCfgHeaders;
    }

    /**
     * 新增基础资料列的导出方式，扩展可直接向其中放值；为空时导出编码
     */
    public Map<String, String> getBaseDataExportType() {
        return baseDataExportType;
    }
}
