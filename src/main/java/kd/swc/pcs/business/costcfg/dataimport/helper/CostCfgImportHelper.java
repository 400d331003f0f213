/*
 * Drives a cost setting import from the upload form. It reads the form id from the parent list
 * view and the scheme from the form's data, then builds the import parameters and checks the sheet
 * headers. It hands the data rows to the import service and, when errors were collected, writes
 * them to a new workbook that is flushed back to the view. Parameter building combines the export
 * column map, the cost structure's segment dimensions and a per-column lookup rule. queryCostCfgDy
 * is a separate lookup of current versions of existing cost settings, keyed by type, scheme,
 * optional salary file and source ids.
 */
package kd.swc.pcs.business.costcfg.dataimport.helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CostCfgExportHelper;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportConfig;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportParamEntity;
import kd.swc.pcs.business.costcfg.service.CostCfgImportService;
import kd.swc.pcs.business.costcommon.CostCommonHelper;
import kd.swc.pcs.business.costcommon.CostExportCommonHelper;
import kd.swc.pcs.common.constants.CostExportConstants;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 成本设置导入：组装导入配置、执行导入并输出错误数据，查询已有的成本设置
 */
public class CostCfgImportHelper {

    private static final Log logger = LogFactory.getLog(CostCfgImportHelper.class);
    private static final String SWC_PCS_BUSINESS = "swc-pcs-business";

    /**
     * 错误信息列标识
     */
    private static final String ERROR_MESSAGE = "errorMessage";

    /**
     * 按编码查询
     */
    private static final String QUERY_BY_NUMBER = "1";

    /**
     * 导入成本设置
     *
     * @param view  导入页面，数据包含人力成本维度方案，父页面为成本设置列表
     * @param sheet 上传的Excel中的sheet
     * @return 导入配置，含处理行数、失败行数、保存的Excel行数与错误数据
     */
    public static CostCfgImportConfig importCostCfg(IFormView view, Sheet sheet) {
        // The cast requires the parent view to be a ListView; any other parent type throws
        // ClassCastException here.
        String billFormId = ((ListView) view.getParentView()).getBillFormId();
        DynamicObject dataEntity = view.getModel().getDataEntity();
        long costAdaptionId = dataEntity.getLong("costadaption.id");
        String costAdaptionName = dataEntity.getString("costadaption.name");
        logger.info("CostCfgImportHelper importCostCfg begin, billFormId: {}, costAdaptionId: {}", billFormId, costAdaptionId);

        CostCfgImportConfig conf = new CostCfgImportConfig();
        // The parameters are built before the header check because the check needs their expected
        // column map.
        CostCfgImportParamEntity paramEntity = buildImportParam(billFormId, costAdaptionId, costAdaptionName);
        conf.setCostCfgImportParamEntity(paramEntity);
        // Header rows go onto the config before validation, so a rejected sheet still returns a
        // config that carries them.
        conf.setDataHead(CostCfgImportSheetHandler.getExcelHeadRows(sheet));

        Map<String, String> costCfgHeaders = paramEntity.getColumnKeyAndColumnNameMap();
        String validateMsg = new CostCfgImportService().validatorImportData(costCfgHeaders, sheet);
        // On a header failure the message is shown and the config returns with zero counts and an
        // empty error list, so no error file is written.
        if (SWCStringUtils.isNotEmpty(validateMsg)) {
            view.showErrorNotification(validateMsg);
            return conf;
        }
        List<Map<Integer, String>> rowDataList = CostCfgImportSheetHandler.getExcelDataRows(sheet);
        // The service fills the counters, the log cache and the error list on conf, and the
        // logging and error file below read those results.
        CostCfgImportService.importCostCfgData(conf, rowDataList);
        logger.info("CostCfgImportHelper importCostCfg end, dealRows: {}, failRows: {}, saveExcelRows: {}",
                conf.getDealRows(), conf.getFailRows(), conf.getSaveExcelRows());
        // The error workbook is produced only when at least one error row was collected.
        if (!conf.getErrorList().isEmpty()) {
            writeErrorFile(view, billFormId, costAdaptionId, costAdaptionName, costCfgHeaders, conf.getErrorList());
        }
        return conf;
    }

    /**
     * 组装导入参数
     *
     * @param billFormId       单据标识
     * @param costAdaptionId   人力成本维度方案Id
     * @param costAdaptionName 人力成本维度方案名称
     * @return 导入参数
     */
    private static CostCfgImportParamEntity buildImportParam(String billFormId, Long costAdaptionId, String costAdaptionName) {
        // costStruId is 0 when the scheme is missing, and the structure queries below then run
        // with that id.
        Long costStruId = CostCfgExportHelper.queryCostStruByAdapter(costAdaptionId);
        Long costCfgTypeId = CostCommonHelper.getCostCfgTypeIdByFormId(billFormId);

        CostCfgImportParamEntity paramEntity = new CostCfgImportParamEntity();
        paramEntity.setBillFormId(billFormId);
        paramEntity.setCostAdaptionId(costAdaptionId);
        paramEntity.setCostAdaptionName(costAdaptionName);
        paramEntity.setCostStruId(costStruId);
        paramEntity.setCostCfgTypeId(costCfgTypeId);
        paramEntity.setColumnKeyAndColumnNameMap(CostCfgExportHelper.getExportColumnMap(billFormId, costAdaptionId));
        paramEntity.setMustInputColumn(CostExportCommonHelper.getMustInputColumnList(billFormId));
        paramEntity.setCostTypeNameMap(CostExportCommonHelper.getCostTypeNameMapByFormId(billFormId));

        // 维度列：segment加存储序号
        Map<String, DynamicObject> columnKeyAndDimensionDyMap = new LinkedHashMap<>(16);
        // This is the same segment map the export columns are built from, so the dimension keys
        // here match the segment columns in the header map.
        Map<String, DynamicObject> segmentMap = CostCommonHelper.queryCostStruSegmentMap(costStruId, billFormId);
        for (Map.Entry<String, DynamicObject> entry : segmentMap.entrySet()) {
            columnKeyAndDimensionDyMap.put("segment" + entry.getKey(), entry.getValue());
        }
        paramEntity.setColumnKeyAndDimensionDyMap(columnKeyAndDimensionDyMap);

        // “成本设置”类型可维护的维度列
        DynamicObjectCollection costStruDims = CostCommonHelper.getCostStruDimById(costStruId);
        // COST keeps only dimensions whose source types include this form's type. For example, a
        // dimension listing types 10 and 20 is kept for type 20 but not for type 30.
        DynamicObjectCollection needShowDims = CostCfgHelper.getNeedShowDimensionColl(costCfgTypeId, "COST", costStruDims);
        Map<String, DynamicObject> needShowColumnKeyAndDimensionDyMap = new LinkedHashMap<>(16);
        List<String> showDimNames = new ArrayList<>(10);
        for (DynamicObject dimensionDy : needShowDims) {
            // Keys are built from storageset.number, the same number
            // getCostStruDimensionIdStorageNumberMap uses for segment columns.
            needShowColumnKeyAndDimensionDyMap.put("segment" + dimensionDy.getString("storageset.number"), dimensionDy);
            showDimNames.add(dimensionDy.getString("costdimension.name"));
        }
        paramEntity.setNeedShowColumnKeyAndDimensionDyMap(needShowColumnKeyAndDimensionDyMap);
        paramEntity.setShowDimName(String.join("、", showDimNames));

        // Computed last because it reads the dimension column map built above.
        paramEntity.setColumnKeyAndQueryMap(getColumnKeyAndQueryMap(billFormId, columnKeyAndDimensionDyMap));
        return paramEntity;
    }

    /**
     * 基础资料列的查询方式，key-列标识，value-实体标识与查询类型（1编码，其他名称）
     *
     * @param billFormId                 单据标识
     * @param columnKeyAndDimensionDyMap 维度列
     * @return 查询方式
     */
    private static Map<String, Map<String, String>> getColumnKeyAndQueryMap(String billFormId,
                                                                           Map<String, DynamicObject> columnKeyAndDimensionDyMap) {
        Map<String, Map<String, String>> columnKeyAndQueryMap = new HashMap<>(16);
        // The organization column is always looked up in bos_org by number.
        columnKeyAndQueryMap.put("orgNumber", getQueryMap("bos_org", QUERY_BY_NUMBER));
        // 成本来源对象的实体取自单据的来源字段
        BasedataProp sourceProp = (BasedataProp) EntityMetadataCache.getDataEntityType(billFormId).getProperty("source");
        columnKeyAndQueryMap.put("costCfgNumber", getQueryMap(sourceProp.getBaseEntityId(), QUERY_BY_NUMBER));
        if ("pcs_costsalaryitemcfg".equals(billFormId)) {
            columnKeyAndQueryMap.put("salaryFileNumber", getQueryMap("hsas_salaryfile", QUERY_BY_NUMBER));
        }
        // 值类型1取维度的取值源，值类型2取辅助资料，按维度的引入属性查询；其他值类型为文本
        for (Map.Entry<String, DynamicObject> entry : columnKeyAndDimensionDyMap.entrySet()) {
            DynamicObject dimensionDy = entry.getValue();
            String valueType = dimensionDy.getString("costdimension.valuetype");
            String importProperty = dimensionDy.getString("costdimension.importproperty");
            // Example: value type "1" with value source number X maps the column to {X:
            // importProperty}, and "2" maps it to {bos_assistantdata_detail: importProperty};
            // other value types get no entry in this map.
            if ("1".equals(valueType)) {
                columnKeyAndQueryMap.put(entry.getKey(), getQueryMap(dimensionDy.getString("costdimension.valuesource.number"), importProperty));
            } else if ("2".equals(valueType)) {
                columnKeyAndQueryMap.put(entry.getKey(), getQueryMap("bos_assistantdata_detail", importProperty));
            }
        }
        return columnKeyAndQueryMap;
    }

    /**
     * Builds a one-entry map from entity id to query type, the shape every value of the query map
     * has.
     */
    private static Map<String, String> getQueryMap(String entityName, String queryType) {
        Map<String, String> queryMap = new HashMap<>(1);
        queryMap.put(entityName, queryType);
        return queryMap;
    }

    /**
     * 将错误数据写入Excel：模板表头加错误信息列
     */
    private static void writeErrorFile(IFormView view, String billFormId, Long costAdaptionId, String costAdaptionName,
                                       Map<String, String> costCfgHeaders, List<Map<String, Object>> errorList) {
        // Copies the headers so the error column can be appended without changing the parameter
        // entity's map; LinkedHashMap keeps the error column last.
        Map<String, String> errorHeaders = new LinkedHashMap<>(costCfgHeaders);
        errorHeaders.put(ERROR_MESSAGE, ResManager.loadKDString("错误信息", "CostCfgImportHelper_0", SWC_PCS_BUSINESS));
        String billName = view.getParentView().getFormShowParameter().getCaption();
        // The parent form caption and the scheme name are passed as the two arguments for the {0}
        // and {1} slots of the file name.
        String fileName = ResManager.loadKDString("{0}导入错误数据_{1}", "CostCfgImportHelper_1", SWC_PCS_BUSINESS,
                billName, costAdaptionName);
        // try-with-resources closes the streaming workbook after the flush or on failure;
        // ROW_ACCESS_WINDOWS_SIZE bounds how many rows SXSSF keeps in memory.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(CostExportConstants.ROW_ACCESS_WINDOWS_SIZE)) {
            String sheetName = ResManager.loadKDString("成本设置", "CostCfgImportHelper_2", SWC_PCS_BUSINESS);
            SXSSFSheet sheet = wb.createSheet(sheetName);
            CostExportCommonHelper.write2ExportCostCfgHead(sheet, errorHeaders, billFormId, costAdaptionId);
            // Content writing begins at row index 2, the third sheet row.
            CostExportCommonHelper.write2ExportContent(sheet, 2, errorList, errorHeaders);
            new CostCfgImportService().flushAll(wb, fileName, view);
        } catch (IOException e) {
            logger.error("CostCfgImportHelper writeErrorFile error", e);
            view.showErrorNotification(ResManager.loadKDString("导出错误数据失败。", "CostCfgImportHelper_3", SWC_PCS_BUSINESS));
        }
    }

    /**
     * 查询当前版本的成本设置
     *
     * @param billFormId       单据标识
     * @param costAdaptionId   人力成本维度方案Id
     * @param sourceIdList     成本来源对象Id
     * @param salaryFileIdList 薪资档案Id（员工薪酬项目成本设置）
     * @return key-来源类型Id_方案Id_来源对象Id，员工薪酬项目成本设置为来源类型Id_方案Id_薪资档案Id_来源对象Id
     */
    public static Map<String, DynamicObject> queryCostCfgDy(String billFormId, Long costAdaptionId, List<Long> sourceIdList, List<Long> salaryFileIdList) {
        Long costCfgTypeId = CostCommonHelper.getCostCfgTypeIdByFormId(billFormId);
        // The salary file item type alone needs the salary file both as a filter and as part of
        // the key.
        boolean isSalaryFileItem = SWCCostConstants.COST_TYPE_SALARYFILEITEM.equals(costCfgTypeId);
        QFilter filter = new QFilter("sourcetype.id", "=", costCfgTypeId);
        filter.and(new QFilter("costadapter.id", "=", costAdaptionId));
        filter.and(new QFilter("source.id", "in", sourceIdList));
        if (isSalaryFileItem) {
            // creatorobj holds the salary file reference for this type.
            filter.and(new QFilter("creatorobj.id", "in", salaryFileIdList));
        }
        // Adds the current-version condition, so historical versions of a setting are left out of
        // the result.
        BaseDataHisHelper.addHisCurrFilter(filter);
        SWCDataServiceHelper helper = new SWCDataServiceHelper(billFormId);
        DynamicObject[] costCfgDys = helper.query(SWCHisBaseDataHelper.getSelectProperties(billFormId), new QFilter[]{filter});
        Map<String, DynamicObject> keyAndCostCfgDyMap = new HashMap<>(costCfgDys.length);
        for (DynamicObject costCfgDy : costCfgDys) {
            StringBuilder sb = new StringBuilder();
            // Example: type 5, scheme 7 and source 9 give "5_7_9"; for the salary file item type
            // with salary file 3 the key is "5_7_3_9".
            sb.append(costCfgTypeId).append('_').append(costAdaptionId).append('_');
            if (isSalaryFileItem) {
                sb.append(costCfgDy.getLong("creatorobj.id")).append('_');
            }
            sb.append(costCfgDy.getLong("source.id"));
            // A later row with the same key replaces the earlier one in the map.
            keyAndCostCfgDyMap.put(sb.toString(), costCfgDy);
        }
        return keyAndCostCfgDyMap;
    }
}
