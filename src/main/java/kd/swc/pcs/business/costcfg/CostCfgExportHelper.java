/*
 * Supplies the column layout and lookups shared by cost setting import and export.
 * getExportColumnMap builds the ordered column map, fixed columns first and then one column per
 * cost structure segment, and the import side uses the same map for its template columns and error
 * file header. It reaches the cost structure through queryCostStruByAdapter. The remaining methods
 * are independent queries: primary position relations for employees, segment store rows by id, and
 * an export row count. No state is kept between calls.
 */
package kd.swc.pcs.business.costcfg;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * 成本设置导入导出公共方法
 */
public class CostCfgExportHelper {

    /**
     * Resource project passed to each loadKDString call in this class so the localized column
     * captions resolve.
     */
    private static final String SWC_PCS_BUSINESS = "swc-pcs-business";

    /**
     * 获取员工的主职任职关系，仅员工薪酬成本设置有效，其余类型返回空
     *
     * @param empIds        员工id
     * @param costCfgTypeId 成本对象类型id
     * @return 员工id -> 主职任职关系id
     */
    public static Map<Long, Long> getEmpAndPosOrgRelMap(List<Long> empIds, Long costCfgTypeId) {
        Map<Long, Long> empIdAndRelMap = new HashMap<>(16);
        // Other types get an empty but still mutable map instead of null, so callers can look up
        // ids without a null check.
        if (!SWCCostConstants.COST_TYPE_EMP.equals(costCfgTypeId)) {
            return empIdAndRelMap;
        }
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hrpi_empposorgrel");
        QFilter filter = new QFilter("employee", QCP.in, empIds);
        filter.and(new QFilter("isprimary", QCP.equals, Boolean.TRUE));
        // Restricting to the primary and current-version relation narrows each employee to the
        // relation in force now.
        filter.and(new QFilter("iscurrentversion", QCP.equals, Boolean.TRUE));
        DynamicObject[] empPosOrgRels = serviceHelper.query("id,employee", new QFilter[]{filter});
        for (DynamicObject empPosOrgRel : empPosOrgRels) {
            // putIfAbsent keeps the first relation returned for an employee, so a later row for
            // the same employee never overwrites it.
            empIdAndRelMap.putIfAbsent(empPosOrgRel.getLong("employee.id"), empPosOrgRel.getLong("id"));
        }
        return empIdAndRelMap;
    }

    /**
     * 导入模板与导出的列：列标识 -> 列名称，按列顺序
     *
     * @param billFormId     单据标识
     * @param costAdaptionId 人力成本维度方案id
     * @return 列标识 -> 列名称
     */
    public static Map<String, String> getExportColumnMap(String billFormId, Long costAdaptionId) {
        // LinkedHashMap keeps put order, and that order is the column order of the template and
        // the export, so moving a put moves a column.
        Map<String, String> columnMap = new LinkedHashMap<>(16);
        columnMap.put("orgNumber", ResManager.loadKDString("人力成本管理组织编码", "CostCfgExportHelper_0", SWC_PCS_BUSINESS));
        // Only the employee salary item form gets salary file number and person name columns,
        // placed before the cost object columns.
        if ("pcs_costsalaryitemcfg".equals(billFormId)) {
            columnMap.put("salaryFileNumber", ResManager.loadKDString("薪资档案编号", "CostCfgExportHelper_1", SWC_PCS_BUSINESS));
            columnMap.put("personName", ResManager.loadKDString("姓名", "CostCfgExportHelper_2", SWC_PCS_BUSINESS));
        }
        // Captions vary by form, but the keys stay costCfgNumber and costCfgName for every form,
        // so later steps can find these columns by key.
        putCostCfgNumberAndName(columnMap, billFormId);
        columnMap.put("bsed", ResManager.loadKDString("生效日期", "CostCfgExportHelper_3", SWC_PCS_BUSINESS));
        columnMap.put("costCfgType", ResManager.loadKDString("成本设置类型", "CostCfgExportHelper_4", SWC_PCS_BUSINESS));
        columnMap.put("proportion", ResManager.loadKDString("百分比", "CostCfgExportHelper_5", SWC_PCS_BUSINESS));
        // 维度列：segment + 存储设置编码，列名为维度名称
        Long costStruId = queryCostStruByAdapter(costAdaptionId);
        Map<String, DynamicObject> segmentAndDimMap = CostCommonHelper.queryCostStruSegmentMap(costStruId, billFormId);
        for (Map.Entry<String, DynamicObject> segmentEntry : segmentAndDimMap.entrySet()) {
            // Example: segment key "3" becomes column "segment3", captioned with that dimension's
            // name; the import side builds its dimension keys with the same "segment" prefix.
            columnMap.put("segment" + segmentEntry.getKey(), segmentEntry.getValue().getString("costdimension.name"));
        }
        return columnMap;
    }

    /**
     * 成本对象的编码、名称列
     */
    private static void putCostCfgNumberAndName(Map<String, String> columnMap, String billFormId) {
        String number;
        String name;
        // Any form id not matched below, null included, falls through to the salary item captions,
        // because equals is called on the literals.
        if ("pcs_costdeptcfg".equals(billFormId)) {
            number = ResManager.loadKDString("组织编码", "CostCfgExportHelper_6", SWC_PCS_BUSINESS);
            name = ResManager.loadKDString("组织名称", "CostCfgExportHelper_7", SWC_PCS_BUSINESS);
        } else if ("pcs_costempcfg".equals(billFormId)) {
            number = ResManager.loadKDString("工号", "CostCfgExportHelper_8", SWC_PCS_BUSINESS);
            // The name caption reuses resource key CostCfgExportHelper_2, which the personName
            // column also uses.
            name = ResManager.loadKDString("姓名", "CostCfgExportHelper_2", SWC_PCS_BUSINESS);
        } else if ("pcs_costsalaryfilecfg".equals(billFormId)) {
            number = ResManager.loadKDString("薪资档案编号", "CostCfgExportHelper_1", SWC_PCS_BUSINESS);
            name = ResManager.loadKDString("姓名", "CostCfgExportHelper_2", SWC_PCS_BUSINESS);
        } else if ("pcs_costpostcfg".equals(billFormId)) {
            number = ResManager.loadKDString("岗位编码", "CostCfgExportHelper_9", SWC_PCS_BUSINESS);
            name = ResManager.loadKDString("岗位名称", "CostCfgExportHelper_10", SWC_PCS_BUSINESS);
        } else {
            // 薪酬项目成本设置、员工薪酬项目成本设置
            number = ResManager.loadKDString("薪酬项目编码", "CostCfgExportHelper_11", SWC_PCS_BUSINESS);
            name = ResManager.loadKDString("薪酬项目名称", "CostCfgExportHelper_12", SWC_PCS_BUSINESS);
        }
        columnMap.put("costCfgNumber", number);
        columnMap.put("costCfgName", name);
    }

    /**
     * 导出的成本设置总数
     *
     * @param billFormId   单据标识
     * @param sourceTypeId 成本对象类型id（调用方的过滤条件已含来源类型）
     * @param filters      过滤条件
     * @return 总数
     */
    public static int getExportTotalSize(String billFormId, Long sourceTypeId, List<QFilter> filters) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(billFormId);
        // The filter list is copied into an array for the count query, so an empty list gives an
        // empty filter array.
        return serviceHelper.count(filters.toArray(new QFilter[0]));
    }

    /**
     * 查询成本分段存储
     *
     * @param costSegmentIds 成本分段存储id
     * @return id -> 成本分段存储
     */
    public static Map<Long, DynamicObject> getCostSegmentMap(List<Long> costSegmentIds) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costsegstore");
        QFilter idFilter = new QFilter("id", QCP.in, costSegmentIds);
        // Selects costtype and segment1 through segment10, so every segment value of a store row
        // can be read from the returned map.
        DynamicObject[] costSegmentDys = serviceHelper.query("id,costtype,segment1,segment2,segment3,segment4,segment5,"
                + "segment6,segment7,segment8,segment9,segment10", new QFilter[]{idFilter});
        // Sized to the row count; if an id appeared twice, the later row would replace the earlier
        // one.
        Map<Long, DynamicObject> costSegmentMap = new HashMap<>(costSegmentDys.length);
        for (DynamicObject costSegmentDy : costSegmentDys) {
            costSegmentMap.put(costSegmentDy.getLong("id"), costSegmentDy);
        }
        return costSegmentMap;
    }

    /**
     * 根据人力成本维度方案查询成本结构id
     *
     * @param costAdapterId 人力成本维度方案id
     * @return 成本结构id，方案不存在时为0
     */
    public static Long queryCostStruByAdapter(Long costAdapterId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_costadaption");
        QFilter idFilter = new QFilter("id", QCP.equals, costAdapterId);
        DynamicObject costAdaptionDy = serviceHelper.queryOne("id,coststru", new QFilter[]{idFilter});
        // Returns 0L rather than null for a missing scheme, so callers always get a non-null Long;
        // "coststru.id" reads the id of the referenced cost structure.
        return costAdaptionDy == null ? 0L : costAdaptionDy.getLong("coststru.id");
    }
}
