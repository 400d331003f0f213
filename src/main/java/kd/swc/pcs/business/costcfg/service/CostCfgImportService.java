/*
 * Imports cost-setting rows from a spreadsheet and builds the matching download template. On
 * import, importCostCfgData turns each sheet row into an ImportRowEntity whose JSON is keyed by
 * column key, merges rows that share a unique key, and splits the merged rows into batches. Each
 * batch is validated, converted to base data, matched against stored records, save-validated and
 * saved. Every stage writes row errors into the logCache held by the CostCfgImportConfig, keyed by
 * row index, and filterRightRows drops any row with an entry before the next stage. After the
 * batches, progress counters are updated and logCache is turned into exportable error rows and
 * cleared. The template path writes a header sheet with validations to a streaming workbook,
 * records its URL in the page cache and asks the client to download it.
 */
package kd.swc.pcs.business.costcfg.service;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.pcs.business.extpoint.costcfg.ICostCfgImportExtService;
import kd.sdk.swc.pcs.common.events.CostCfgEvent;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.url.SWCURLHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CostCfgExportHelper;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcfg.CostCfgImportExtService;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportConfig;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportParamEntity;
import kd.swc.pcs.business.costcfg.dataimport.ImportRowEntity;
import kd.swc.pcs.business.costcfg.dataimport.helper.CostCfgImportDataOperate;
import kd.swc.pcs.business.costcfg.dataimport.helper.CostCfgImportHelper;
import kd.swc.pcs.business.costcfg.dataimport.helper.CostCfgImportLoggerHelper;
import kd.swc.pcs.business.costcfg.dataimport.helper.CostCfgImportSheetHandler;
import kd.swc.pcs.business.costcommon.CostCommonHelper;
import kd.swc.pcs.business.costcommon.CostExportCommonHelper;
import kd.swc.pcs.common.constants.CostCfgImportConstants;
import kd.swc.pcs.common.constants.CostExportConstants;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 成本设置导入服务类
 */
public class CostCfgImportService {

    protected final static Log logger = LogFactory.getLog(CostCfgImportService.class);
    /**
     * Resource project passed to every ResManager.loadKDString call in this class, so each message
     * key is looked up within it.
     */
    private static final String SWC_PCS_BUSINESS = "swc-pcs-business";

    /**
     * 下载模版
     */
    public void downLoadTemplate(IFormView view) {
        logger.info("manageSelected begin");
        // A value of 0 means no cost dimension scheme is chosen on the form; the template columns
        // depend on that scheme, so the method stops with a notification instead of building a
        // sheet.
        long costAdaptionId = view.getModel().getDataEntity().getLong("costadaption.id");
        if (costAdaptionId == 0) {
            view.showErrorNotification(ResManager.loadKDString("请先填写“人力成本维度方案”，再下载模板。", "CostCfgImportService_19", SWC_PCS_BUSINESS));
            return;
        }
        // The streaming workbook keeps only ROW_ACCESS_WINDOWS_SIZE rows in memory at a time, and
        // try-with-resources closes it whether the download succeeds or an exception reaches the
        // catch below.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(CostExportConstants.ROW_ACCESS_WINDOWS_SIZE)) {
            // getBillFormId casts the parent view to ListView, so this dialog has to be opened
            // from a list; any other parent throws a ClassCastException, which is caught below and
            // reported as a failed template download.
            String billFormId = getBillFormId(view.getParentView());
            String billName = view.getParentView().getFormShowParameter().getCaption();
            String costAdaptionName = view.getModel().getDataEntity().getString("costadaption.name");
            String exportFileName = ResManager.loadKDString("{0}导入模板_{1}", "CostCfgImportService_33", SWC_PCS_BUSINESS,
                    billName, costAdaptionName);
            // The header map (column key to display name) for this bill form and scheme drives
            // both the header row and the validations, so the template and the import-time header
            // check in validatorImportData read the same source.
            Map<String, String> costCfgHeaders = CostCfgExportHelper.getExportColumnMap(billFormId, costAdaptionId);

            String costCfgSheetName = ResManager.loadKDString("成本设置", "CostCfgImportService_34", SWC_PCS_BUSINESS);
            SXSSFSheet costCfgSheet = createCostCfgSheet(wb, costCfgHeaders, costCfgSheetName, billFormId, costAdaptionId);

            // createValidation takes the headers as a list of maps rather than the single map, so
            // the same headers are converted before it is called.
            List<Map<String, String>> headList = CostExportCommonHelper.headMapToListMap(costCfgHeaders);
            CostExportCommonHelper.createValidation(costCfgSheet, 1, headList, billFormId);

            flushAllAndDownload(wb, exportFileName, view);
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace, and the user sees a
            // generic failure text whatever the cause.
            logger.error("CostCfgImportService downLoadTemplate  error : {}", e.getMessage());
            view.showErrorNotification(ResManager.loadKDString("下载模板失败。", "CostCfgImportService_32", SWC_PCS_BUSINESS));
        }
    }

    /**
     * Writes the workbook to a file, wraps its URL with getSafeUrl scoped to "pcs" and the bill
     * form id, stores it in the page cache, then asks the client to download it.
     */
    private void flushAllAndDownload(SXSSFWorkbook wb, String fileName, final IFormView view) throws IOException {
        logger.info("export data 8-1");
        String url = CostExportCommonHelper.writeFile(wb, fileName);
        String billFormId = getBillFormId(view.getParentView());
        String safeUrl = SWCURLHelper.getSafeUrl("pcs", billFormId, url);
        updateUrl(view, safeUrl);
        logger.info("export data 8-2");

        // An empty safe URL skips the client download action, but the page cache has already been
        // updated with that empty value.
        if (SWCStringUtils.isNotEmpty(safeUrl)) {
            IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", safeUrl);
        }
    }

    /**
     * Same write and page-cache update as flushAllAndDownload, but no download action is sent, so
     * the client gets the file only through the URL stored in the page cache.
     */
    public void flushAll(SXSSFWorkbook wb, String fileName, final IFormView view) throws IOException {
        logger.info("CostCfgImportService flushAll writeFile begin 1-1");
        String url = CostExportCommonHelper.writeFile(wb, fileName);
        String billFormId = getBillFormId(view.getParentView());
        String safeUrl = SWCURLHelper.getSafeUrl("pcs", billFormId, url);
        updateUrl(view, safeUrl);
        logger.info("CostCfgImportService flushAll updateUrl end 1-2");
    }

    private void updateUrl(IFormView view, String url) {
        // The puts only stage values; saveChanges is what persists url, progress and issuccess
        // together in the page cache for this view.
        SWCPageCache pageCache = new SWCPageCache(view);
        pageCache.put("url", url);
        pageCache.put("progress", CostCfgImportConstants.DOUBLE_HUNDRED);
        pageCache.put("issuccess", "false");
        pageCache.saveChanges();
    }

    /**
     * The view has to be a ListView; the cast throws for any other form type.
     */
    private String getBillFormId(IFormView view) {
        ListView listView = (ListView)view;
        return listView.getBillFormId();
    }

    /**
     * 创建成本设置页签并写入表头
     *
     * @param wb
     * @param costCfgHeaders
     * @param sheetName
     * @param billFormId
     * @param costAdaptionId
     * @return
     */
    private SXSSFSheet createCostCfgSheet(SXSSFWorkbook wb, Map<String, String> costCfgHeaders, String sheetName, String billFormId, long costAdaptionId) {
        // The sheet is created before the headers are written, so the header row is row content of
        // this new sheet only.
        SXSSFSheet sheet = wb.createSheet(sheetName);
        CostExportCommonHelper.write2ExportCostCfgHead(sheet, costCfgHeaders, billFormId, costAdaptionId);
        return sheet;
    }

    /**
     * 根据数据导入
     *
     * @param conf   导入配置参数
     * @param rowDataList 每行数据
     */
    public static void importCostCfgData(CostCfgImportConfig conf, List<Map<Integer, String>> rowDataList) {
        // This method can run several times on one config: dealRows, failRows, saveExcelRows and
        // the error list all accumulate on conf, and row numbering continues from the rows already
        // handled.
        logger.info("CostCfgImportService importCostCfgData rowDataList size:{}", rowDataList.size());
        // 将行数据转换为实体类数据
        List<ImportRowEntity> dataRowEntityList = transformDataToRowEntity(conf, rowDataList);
        // 根据唯一标识相同同一行合并
        List<ImportRowEntity> importRowEntityList = getImportRowMergeList(conf, dataRowEntityList);

        // 批量导入
        List<List<ImportRowEntity>> subList = Lists.partition(importRowEntityList, CostCfgImportConstants.IMPORT_BATCH_SIZE);
        // Batches are imported one after another. A failure inside one batch does not stop the
        // later batches; its message is logged against every row of that batch.
        for (int i = 0; i < subList.size(); i++) {
            List<ImportRowEntity> costCfgBatchList = subList.get(i);
            //单个批次实现导入
            String errorMsg = dataImportOneBatch(conf, costCfgBatchList);
            // An empty string means the batch ran to the end; a null exception message also
            // differs from "" and is logged as a failure for every row of the batch.
            if (!"".equals(errorMsg)) {
                costCfgBatchList.forEach(row -> CostCfgImportLoggerHelper.putRowErrors(errorMsg, row, conf.getLogCache()));
            }
        }
        // 设置全局变量progress
        setProgressInfo(conf, dataRowEntityList);
        // 设置导出错误信息
        setErrorList(conf, dataRowEntityList);

    }
    /**
     * 设置导出错误信息，支持导出
     *
     * @param conf
     * @param dataRowEntityList
     */
    private static void setErrorList(CostCfgImportConfig conf, List<ImportRowEntity> dataRowEntityList) {
        // logCache keys are the row indices assigned in getImportRowEntities, which is why the raw
        // cell data is looked up by the same rowIndex.
        Map<Integer, List<String>> logCache = conf.getLogCache();
        // With no logged errors the config's error list is left untouched and the cache is not
        // cleared, since it is already empty.
        if (!CollectionUtils.isEmpty(logCache)) {
            Map<Integer, Map<Integer, String>> indexAndDataMap = getIndexAndDataMap(dataRowEntityList);
            List<Map<String, Object>> errorList = getErrorList(conf, logCache, indexAndDataMap);
            // New error rows are appended to the list already on conf, so errors from earlier
            // calls of importCostCfgData are kept for the export.
            List<Map<String, Object>> existErrorList = conf.getErrorList();
            if (errorList != null) {
                existErrorList.addAll(errorList);
            }
            conf.setErrorList(existErrorList);
            //错误指定输出到excel后清空
            logCache.clear();
        }
    }

    /**
     * Builds one export row per logged row index: each raw cell is put under its column key, then
     * an "errorMessage" entry is added. For cells {0:"A01",1:"50"} with colIndexKeyMap
     * {0:"costCfgNumber",1:"proportion"}, the result is {costCfgNumber:"A01", proportion:"50",
     * errorMessage:...}.
     */
    private static List<Map<String, Object>> getErrorList(CostCfgImportConfig conf, Map<Integer, List<String>> logCache,
                                                          Map<Integer, Map<Integer, String>> indexAndDataMap) {
        List<Map<String, Object>> errorList = new ArrayList<>(10);
        Map<Integer, String> colIndexKeyMap = conf.getCostCfgImportParamEntity().getColIndexKeyMap();
        Iterator<Map.Entry<Integer, List<String>>> iterator = logCache.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, List<String>> next = iterator.next();
            Integer index = next.getKey();
            Map<Integer, String> dataMap = indexAndDataMap.get(index);
            Map<String, Object> costCfgErrorDataMap = new HashMap<>(16);
            // A logged index with no raw data, such as one not produced in this call, still yields
            // an export row holding only the error message.
            if (dataMap != null) {
                Iterator<Map.Entry<Integer, String>> dataIterator = dataMap.entrySet().iterator();
                while (dataIterator.hasNext()) {
                    Map.Entry<Integer, String> dataNext = dataIterator.next();
                    Integer columnIndex = dataNext.getKey();
                    // A header column with no known key maps to null; HashMap accepts a null key,
                    // so several such columns overwrite one another and only the last value stays.
                    String columnKey = colIndexKeyMap.get(columnIndex);
                    String columnValue = dataNext.getValue();
                    costCfgErrorDataMap.put(columnKey, columnValue);
                }
            }
            addErrorColumn(logCache, index, costCfgErrorDataMap);
            errorList.add(costCfgErrorDataMap);
        }
        return errorList;
    }

    /**
     * Joins all non-empty messages of a row without a separator and turns every full-width '。'
     * into ';', so ["A不能为空。","B不能为空。"] becomes "A不能为空;B不能为空;". A row whose messages are all null
     * or empty gets no errorMessage entry at all.
     */
    private static void addErrorColumn(Map<Integer, List<String>> logCache, Integer index, Map<String, Object> costCfgErrorDataMap) {
        if (logCache == null) {
            return;
        }
        List<String> errors = logCache.get(index);
        if (errors != null) {
            errors = errors.stream().filter(error -> error != null && !error.isEmpty()).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(errors)) {
                String allErrorMessage = String.join("", errors);
                if (allErrorMessage.indexOf('。') != -1) {
                    allErrorMessage = allErrorMessage.replace('。', ';');
                }
                costCfgErrorDataMap.put("errorMessage", allErrorMessage);
            }
        }
    }

    /**
     * Maps each entity's JSON rowIndex to its raw cell map; since getImportRowEntities gives each
     * row of one call a distinct index, no entry is overwritten.
     */
    private static Map<Integer, Map<Integer, String>> getIndexAndDataMap(List<ImportRowEntity> dataRowEntityList) {
        Map<Integer, Map<Integer, String>> indexAndDataMap = new HashMap<>(16);
        for (ImportRowEntity importRowEntity : dataRowEntityList) {
            Map<Integer, String> data = importRowEntity.getData();
            JSONObject jsonObjectData = importRowEntity.getJsonObjectData();
            int index = jsonObjectData.getIntValue("rowIndex");
            indexAndDataMap.put(index, data);
        }
        return indexAndDataMap;
    }

    /**
     * 根据唯一标识合并行
     * @param conf
     * @param dataRowEntityList
     * @return
     */
    private static List<ImportRowEntity> getImportRowMergeList(CostCfgImportConfig conf, List<ImportRowEntity> dataRowEntityList) {
        // Merging is keyed by a string built by CostCfgImportDataOperate, and rows that fail
        // during the merge are logged into conf's logCache and removed by getMergeResultList.
        CostCfgImportDataOperate costCfgImportDataOperate = new CostCfgImportDataOperate();
        Map<String, ImportRowEntity> mergerResultMap = costCfgImportDataOperate.mergeCostCfgImportEntity(conf, dataRowEntityList);
        List<ImportRowEntity> importRowEntityList = getMergeResultList(mergerResultMap, conf.getLogCache());
        logger.info("CostCfgImportService importRowEntityList:{}", importRowEntityList.size());
        return importRowEntityList;
    }

    /**
     * 设置进度信息
     *
     * @param conf
     * @param dataRowEntityList
     */
    private static void setProgressInfo(CostCfgImportConfig conf, List<ImportRowEntity> dataRowEntityList) {
        Map<Integer, List<String>> logCache = conf.getLogCache();
        // logCache holds one entry per failed row of this call, so its size is added to the failed
        // rows of earlier calls. This must run before setErrorList, which clears logCache; the other
        // order would never count this call's failures.
        int failed = logCache.size();
        conf.setFailRows(conf.getFailRows() + failed);
        // dealRows grows by the raw sheet row count, not the merged count, and that total is the
        // offset used for row indices on the next call.
        conf.setDealRows(conf.getDealRows() + dataRowEntityList.size());
    }

    /**
     * 获取合并结果list
     *
     * @param mergerResultMap 合并结果
     * @param logCache
     * @return
     */
    private static List<ImportRowEntity> getMergeResultList(Map<String, ImportRowEntity> mergerResultMap, Map<Integer, List<String>> logCache) {
        // Copies the merged entities in the iteration order of the map returned by the merge, then
        // drops any whose index was logged during the merge.
        List<ImportRowEntity> costCfgMergerResultList = new ArrayList<>(10);
        Iterator<Map.Entry<String, ImportRowEntity>> iterator = mergerResultMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ImportRowEntity> next = iterator.next();
            ImportRowEntity importRowEntity = next.getValue();
            costCfgMergerResultList.add(importRowEntity);
        }

        // 合并的时候存在校验不通过，过滤掉合并有问题的行
        costCfgMergerResultList = filterRightRows(costCfgMergerResultList, logCache);
        return costCfgMergerResultList;
    }

    /**
     * 将excle中的数据转换成行实体
     *
     * @param conf
     * @param rowDataList   每一行的数据
     * @return
     */
    private static List<ImportRowEntity> transformDataToRowEntity(CostCfgImportConfig conf,
                                                                  List<Map<Integer, String>> rowDataList) {
        // 获取表头
        CostCfgImportParamEntity costCfgImportParamEntity = conf.getCostCfgImportParamEntity();
        Map<String, String> colKeyAndColumnNameMap = costCfgImportParamEntity.getColumnKeyAndColumnNameMap();
        // Inverts key to display name into display name to key; if two keys share a display name,
        // the later one in iteration order wins.
        Map<String, String> columnNameAndColKeyMap = new HashMap<>(colKeyAndColumnNameMap.size());
        colKeyAndColumnNameMap.forEach((key, value) -> {
            columnNameAndColKeyMap.put(value, key);
        });
        // Only the first header row is used: it maps each sheet column index to the header text as
        // written, possibly with a "* " prefix.
        Map<Integer, String> colIndexAndColumnNameMap = conf.getDataHead().get(0);
        Map<Integer, String> columnIndexAndColKeyMap = getColumnIndexAndColKeyMap(colIndexAndColumnNameMap, columnNameAndColKeyMap);
        // 将必录信息存入到全局变量中
        costCfgImportParamEntity.setColIndexNameMap(colIndexAndColumnNameMap);
        costCfgImportParamEntity.setColKeyNameMap(colKeyAndColumnNameMap);
        costCfgImportParamEntity.setColIndexKeyMap(columnIndexAndColKeyMap);

        return getImportRowEntities(conf, rowDataList, columnNameAndColKeyMap);
    }

    private static List<ImportRowEntity> getImportRowEntities(CostCfgImportConfig conf, List<Map<Integer, String>> rowDataList, Map<String, String> columnNameAndColKeyMap) {

        // Earlier calls' row count is the base for this call's row numbers, which keeps logCache
        // keys unique across calls on the same config.
        int dealRowNum = conf.getDealRows();
        // 获取成本设置分类
        String costCfgType = CostExportCommonHelper.getCostCfgTypeName();
        // 全局变量表单id
        CostCfgImportParamEntity costCfgImportParamEntity = conf.getCostCfgImportParamEntity();
        String billFormId = costCfgImportParamEntity.getBillFormId();
        Map<Integer, String> colIndexKeyMap = costCfgImportParamEntity.getColIndexKeyMap();
        Map<Integer, String> colIndexAndColumnNameMap = costCfgImportParamEntity.getColIndexNameMap();

        List<ImportRowEntity> dataRowEntityList = new ArrayList<>(10);
        // For each sheet row, every mapped header column is read by index; a cell absent from the
        // row map gives a null value under its column key.
        for (int i = 0; i < rowDataList.size(); i++) {
            Map<Integer, String> rowDataMap = rowDataList.get(i);
            Map<String, Object> columnKeyAndValueMap = new HashMap<>(colIndexKeyMap.size());
            Iterator<Map.Entry<Integer, String>> iterator = colIndexKeyMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, String> next = iterator.next();
                Integer colIndex = next.getKey();
                String value = rowDataMap.get(colIndex);
                String columnName = colIndexAndColumnNameMap.get(colIndex);
                // 如果 columnName中含有*号，则去掉
                if (columnName.contains("* ")) {
                    columnName = columnName.replace("* ", "");
                }
                // A header that matches no template column gives a null key, so its value is
                // stored under null in the row map.
                String columnKey = columnNameAndColKeyMap.get(columnName);
                columnKeyAndValueMap.put(columnKey, value);
            }
            // 写入成本分类的信息
            if ("pcs_costsalaryitemcfg".equals(billFormId) || "pcs_costsalaryfilecfg".equals(billFormId) ||
                    "pcs_costpostcfg".equals(billFormId) || "pcs_costempcfg".equals(billFormId)) {
                columnKeyAndValueMap.put("costCfgType", costCfgType);
            }
            // Row indices are one-based and continue across calls: with 200 rows already handled,
            // the first row of this call gets index 201.
            int rowIndex = dealRowNum + i + 1;
            columnKeyAndValueMap.put("rowIndex", rowIndex);
            // 一行数据转换为一个实体对象
            ImportRowEntity importRowEntity = new ImportRowEntity(rowIndex, rowDataMap);
            // The JSON holds column key to cell text plus costCfgType and rowIndex; later stages
            // read and replace values in it.
            importRowEntity.setJsonObjectData(new JSONObject(columnKeyAndValueMap));
            dataRowEntityList.add(importRowEntity);
        }
        return dataRowEntityList;
    }

    /**
     * Same header-to-key matching as getImportRowEntities, including removing the "* " prefix; an
     * unknown header is mapped to null.
     */
    private static Map<Integer, String> getColumnIndexAndColKeyMap(Map<Integer, String> colIndexAndColumnNameMap, Map<String, String> columnNameAndColKeyMap) {
        Map<Integer, String> columnIndexAndColKeyMap = new HashMap<>(16);
        Iterator<Map.Entry<Integer, String>> iterator = colIndexAndColumnNameMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, String> next = iterator.next();
            Integer colIndex = next.getKey();
            String columnName = colIndexAndColumnNameMap.get(colIndex);
            // 如果 columnName中含有*号，则去掉
            if (columnName.contains("* ")) {
                columnName = columnName.replace("* ", "");
            }
            String columnKey = columnNameAndColKeyMap.get(columnName);
            columnIndexAndColKeyMap.put(colIndex, columnKey);
        }
        return columnIndexAndColKeyMap;
    }

    /**
     * 导入数据
     *
     * @param conf   导入相关配置参数
     * @param costCfgBatchList 行实体
     * @return 导入结果
     */
    private static String dataImportOneBatch(CostCfgImportConfig conf, List<ImportRowEntity> costCfgBatchList) {
        // Stages run in a fixed order, and a filterRightRows call follows each stage that logs
        // errors, so a row rejected early never reaches conversion, the database query or saving.
        // Row problems are logged rather than thrown; only an unexpected exception ends the batch
        // early, and errors already logged before it stay in logCache.
        logger.info("CostCfgImportService dataImportOneBatch begin 1-1");
        try {
            Map<Integer, List<String>> logCache = conf.getLogCache();
            CostCfgImportParamEntity costCfgImportParamEntity = conf.getCostCfgImportParamEntity();
            // 1.3 导入数据的校验
            validateImportData(costCfgBatchList, logCache, costCfgImportParamEntity);
            logger.info("CostCfgImportService validateImportData end 1-2");
            // 过滤掉校验失败的行
            List<ImportRowEntity> costCfgDealResultList = filterRightRows(costCfgBatchList, logCache);

            // 1.3.1 字符型转化为其他类型
            Map<String, Map<String, String>> columnKeyAndQueryMap = costCfgImportParamEntity.getColumnKeyAndQueryMap();
            Map<String, String> colKeyAndColNameMap = costCfgImportParamEntity.getColumnKeyAndColumnNameMap();
            String billFormId = costCfgImportParamEntity.getBillFormId();
            CostCfgImportDataOperate costCfgImportDataOperate = new CostCfgImportDataOperate();
            // Receives logCache, so rows whose values it cannot convert are removed by the filter
            // that follows before the database query.
            costCfgImportDataOperate.baseDataColumnConvertToDy(billFormId, costCfgDealResultList, colKeyAndColNameMap,
                    columnKeyAndQueryMap, logCache);
            logger.info("CostCfgImportService baseDataColumnConvertToDy end 1-3");
            // 过滤掉行
            costCfgDealResultList = filterRightRows(costCfgDealResultList, logCache);
            //1.4 获取导入数据人力成本设置维度
            List<Long> sourceIdList = new ArrayList<>(10);
            List<Long> salaryFileIdList = new ArrayList<>(10);
            // Fills both lists in place from the converted rows; salaryFileIdList is filled only
            // for pcs_costsalaryitemcfg.
            initSourceIdList(billFormId, sourceIdList, salaryFileIdList, costCfgDealResultList);
            logger.info("CostCfgImportService initSourceIdList end 1-4");
            Long costAdaptionId = costCfgImportParamEntity.getCostAdaptionId();
            // The result is keyed by row key; a key with no entry means no stored record exists,
            // and later steps treat that row as a new record.
            Map<String, DynamicObject> keyAndCostCfgDyMap = CostCfgImportHelper.queryCostCfgDy(billFormId, costAdaptionId, sourceIdList, salaryFileIdList);
            logger.info("CostCfgImportService initSourceIdList end 1-5");
            // 1.5 实体对象转化为的成本设置
            costCfgDealResultList = costCfgImportDataOperate.importEntityConvertToCostCfgDy(sourceIdList, costCfgDealResultList, keyAndCostCfgDyMap, conf);
            logger.info("CostCfgImportService importEntityConvertToCostCfgDy end 1-6");
            costCfgDealResultList = filterRightRows(costCfgDealResultList, logCache);
            // 1.7 校验成本设置的保存操作
            costCfgDealResultList = validateSaveOp(conf, costCfgDealResultList, keyAndCostCfgDyMap);
            //1.9 数据保存
            batchDealImportUsableData(costCfgDealResultList, keyAndCostCfgDyMap, conf);
            logger.info("CostCfgImportService batchDealImportUsableData  end 1-9");
        } catch (Exception e) {
            logger.error("CostCfgImportService dataImportOneBatch error...", e);
            return e.getMessage();
        }
        return "";
    }


    /**
     * Splits rows by whether a stored record exists for their row key and runs save_validate once
     * for new rows and once for existing rows. The returned list holds new rows before existing
     * rows, so the original order is not kept.
     */
    private static List<ImportRowEntity> validateSaveOp(CostCfgImportConfig conf, List<ImportRowEntity> costCfgDealResultList, Map<String, DynamicObject> keyAndCostCfgDyMap) {
        List<ImportRowEntity> convertImportAddRowList = new ArrayList<>(10);
        List<ImportRowEntity> convertImportUpdateRowList = new ArrayList<>(10);
        for (ImportRowEntity importableRowInfo : costCfgDealResultList) {

            String rowKey = importableRowInfo.getRowKey();
            DynamicObject dbDynamicObj = keyAndCostCfgDyMap.get(rowKey);
            if(dbDynamicObj == null){
                convertImportAddRowList.add(importableRowInfo);
            }else{
                convertImportUpdateRowList.add(importableRowInfo);
            }
        }
        executeOp("save_validate", convertImportAddRowList, conf);
        executeOp("save_validate", convertImportUpdateRowList, conf);
        logger.info("CostCfgImportService executeOp save_validate end 1-7");
        // 过滤掉行
        Map<Integer, List<String>> logCache = conf.getLogCache();
        convertImportAddRowList = filterRightRows(convertImportAddRowList, logCache);
        convertImportUpdateRowList = filterRightRows(convertImportUpdateRowList, logCache);
        List<ImportRowEntity> costCfgImportList = new ArrayList<>(10);
        costCfgImportList.addAll(convertImportAddRowList);
        costCfgImportList.addAll(convertImportUpdateRowList);
        logger.info("CostCfgImportService filterRightRows end 1-8");
        return costCfgImportList;
    }

    /**
     * Routes each row by the stored record: none means a plain save of a new record, status A or B
     * means a save of the existing record, status C means a new history version. Rows with any
     * other status are not written and get no error.
     */
    private static void batchDealImportUsableData(List<ImportRowEntity> costCfgDealResultList, Map<String, DynamicObject> keyAndCostCfgDyMap, CostCfgImportConfig conf) {
        logger.info("CostCfgImportService batchDealImportUsableData  begin 1-1");
        if(CollectionUtils.isEmpty(costCfgDealResultList)){
            return ;
        }
        // An empty set, so the second transfer below is given no keys to skip.
        Set<String> ignoreKeysSet = getIgnoreKeysSet();
        List<ImportRowEntity> needSaveAddList = new ArrayList<>(10);
        List<ImportRowEntity> needSaveUpdateList = new ArrayList<>(10);
        List<DynamicObject> newHisDys = new ArrayList<>(10);
        List<ImportRowEntity> newHisImportRowList = new ArrayList<>(10);
        /*
          成本分段
         */
        CostCfgImportParamEntity costCfgImportParamEntity = conf.getCostCfgImportParamEntity();
        Long costStruId = costCfgImportParamEntity.getCostStruId();
        String billFormId = costCfgImportParamEntity.getBillFormId();
        // Segment store rows from all status-C rows build up in this collection and are saved
        // once, after the history save.
        DynamicObjectCollection costSegTypeStoreDyList = new DynamicObjectCollection();
        SWCDataServiceHelper costSegStoreHelper = new SWCDataServiceHelper("pcs_costsegstore");
        Map<Long, String> costStruDimensionIdMap = CostCfgHelper.getCostStruDimensionIdStorageNumberMap(costStruId);
        String costSourceType = CostCfgHelper.getCostType(billFormId);
        for (ImportRowEntity importableRowInfo : costCfgDealResultList) {
            DynamicObject currEntityDyObj = importableRowInfo.getDyObj();
            String rowKey =  importableRowInfo.getRowKey();
            DynamicObject dbDynamicObj = keyAndCostCfgDyMap.get(rowKey);
            if(dbDynamicObj == null){
                // 创建才写入
                needSaveAddList.add(importableRowInfo);
            }else {
                String status = dbDynamicObj.getString("status");
                if("A".equals(status) || "B".equals(status)){
                    // 修改才写入
                    needSaveUpdateList.add(importableRowInfo);
                }else if("C".equals(status)){
                    // The history object starts from the stored record and is then overlaid with
                    // the imported object, so imported field values replace stored ones where both
                    // are set.
                    SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(dbDynamicObj.getDataEntityType().getName());
                    DynamicObject hisDyn = serviceHelper.generateEmptyDynamicObject();
                    SWCHisBaseDataHelper.transferDynamicObject(dbDynamicObj, hisDyn, null, null);
                    SWCHisBaseDataHelper.transferDynamicObject(currEntityDyObj, hisDyn, ignoreKeysSet, null);
                    hisDyn.set("status", "C");
                    // boid links the new version to the stored record's id, and status is set back
                    // to C after the overlay.
                    hisDyn.set("boid", dbDynamicObj.get("id"));
                    Date firstBsed = currEntityDyObj.getDate("firstbsed");
                    Date bsed = currEntityDyObj.getDate("bsed");
                    // 证明是导入成本更新数据生成的价格禁用后的重新启用， 同时 修改时间比第一次启用时间还要前
                    if(firstBsed != null && bsed != null && SWCDateTimeUtils.dayBefore(bsed, firstBsed)){
                        hisDyn.set("firstbsed", bsed);
                    }
                    // Every history row gets the "costCfg" segment info; item and dept forms also
                    // get the "costCfgType" segment filled from this form's cost source type.
                    CostCfgHelper.fillCostSegmentInfo("costCfg", "1",costSegStoreHelper,hisDyn,costStruDimensionIdMap,costSegTypeStoreDyList);
                    if("pcs_costitemcfg".equals(billFormId) || "pcs_costdeptcfg".equals(billFormId)){
                        CostCfgHelper.fillCostSegmentInfo("costCfgType", costSourceType,costSegStoreHelper,hisDyn,costStruDimensionIdMap,costSegTypeStoreDyList);
                    }
                    newHisDys.add(hisDyn);
                    newHisImportRowList.add(importableRowInfo);
                }
                // 其他状态的数据不写入
            }
        }

        logger.info("CostCfgImportService batchDealImportUsableData executeOp begin 1-2");
        // New and existing records are saved in separate calls, so a failure in one call does not
        // stop the other, and each call maps its errors back to its own rows.
        executeOp("save", needSaveAddList, conf);
        executeOp("save", needSaveUpdateList, conf);
        logger.info("CostCfgImportService batchDealImportUsableData executeOp end 1-2");
        // The history save runs even when newHisDys is empty. The cost segment store is saved
        // after it, and only when it reports no error.
        HisResponse<VersionChangeRespData> response = BaseDataHisHelper.saveNoTimeVersion(newHisDys.toArray(new DynamicObject[newHisDys.size()]), true);
        logger.info("CostCfgImportService batchDealImportUsableData saveNoTimeVersion end 1-3");
        // A null response is treated like a success, so segment rows are saved; any error message
        // from the history save skips them.
        if (response == null || SWCStringUtils.isEmpty(response.getErrorMessage())) {
            costSegStoreHelper.save(costSegTypeStoreDyList);
        }
        setLogInfoByResponse(response, newHisImportRowList, conf.getLogCache());
        logger.info("CostCfgImportService batchDealImportUsableData setLogInfoByResponse end 1-4");
    }

    /**
     * The history response has one message for the whole save, so the same text is logged against
     * every row sent as a history version.
     */
    private static void setLogInfoByResponse(HisResponse<VersionChangeRespData> response, List<ImportRowEntity> newHisImportRowList, Map<Integer, List<String>> logCache) {
        if(response != null && SWCStringUtils.isNotEmpty(response.getErrorMessage())){
            String errorMessage = response.getErrorMessage();
            for(ImportRowEntity importRowEntity: newHisImportRowList){
                // 直接保存
                CostCfgImportLoggerHelper.putRowErrors(errorMessage,importRowEntity,logCache);
            }
        }
    }

    private static Set<String> getIgnoreKeysSet() {
        // A new, empty set each time, sized for six entries.
        return Sets.newHashSetWithExpectedSize(6);
    }

    private static void initSourceIdList(String billFormId, List<Long> sourceIdList, List<Long> salaryFileIdList, List<ImportRowEntity> costCfgDealResultList) {
        for (ImportRowEntity importRowEntity : costCfgDealResultList) {
            // By this stage the conversion step has replaced "costCfgNumber" with a DynamicObject;
            // if it were still text, the cast would throw and dataImportOneBatch would fail the
            // whole batch.
            DynamicObject costCfgDy = (DynamicObject) importRowEntity.getJsonObjectData().get("costCfgNumber");
            long sourceId = costCfgDy.getLong("id");
            sourceIdList.add(sourceId);
            // 此修改生成薪酬项目成本设置单时，需要薪资档案成本设置单的sourceId
            if ("pcs_costsalaryitemcfg".equals(billFormId)) {
                // For the salary item form, each row also adds its salary file id, so the two
                // lists stay index-aligned for that form only.
                DynamicObject salaryFileDy = (DynamicObject) importRowEntity.getJsonObjectData().get("salaryFileNumber");
                long salaryFileId = salaryFileDy.getLong("id");
                salaryFileIdList.add(salaryFileId);
            }
        }
    }

    /**
     * 过滤掉不合正确的行
     *
     * @param costCfgDealResultList
     * @param logCache
     * @return
     */
    private static List<ImportRowEntity> filterRightRows(List<ImportRowEntity> costCfgDealResultList, Map<Integer, List<String>> logCache) {
        // Any entry in logCache for the row's index removes it, whichever stage logged it; a new
        // list is returned and the input list is left as it is.
        return costCfgDealResultList.stream().filter(rowEntity -> !logCache.containsKey(rowEntity.getRowIndex())).collect(Collectors.toList());
    }

    /**
     * 批量数据操作
     *
     * @param opName
     * @param costCfgDealResultList    处理数据list
     * @param conf
     */
    public static void executeOp(String opName, List<ImportRowEntity> costCfgDealResultList, CostCfgImportConfig conf) {
        // Runs one platform operation over all rows' DynamicObjects and maps each result back to
        // the row by object id, so every object needs a distinct id before this call; with a
        // duplicate id the later row wins in the map.
        if(CollectionUtils.isEmpty(costCfgDealResultList)){
            return ;
        }
        // 按照批次提交执行
        List<DynamicObject> waitDys = new ArrayList<>(10);
        Map<Long, ImportRowEntity> costCfgDataMap = new HashMap<>(16);
        for (int i = 0; i < costCfgDealResultList.size(); i++) {
            ImportRowEntity rowEntity = costCfgDealResultList.get(i);
            DynamicObject dy = rowEntity.getDyObj();
            waitDys.add(dy);
            costCfgDataMap.put(dy.getLong("id"), rowEntity);
        }

        // Only "save" goes through the ICostCfgImportExtService extension point; if the event
        // comes back with a non-empty collection, that collection replaces the objects to be
        // saved.
        if ("save".equals(opName)) {
            ICostCfgImportExtService extService = new CostCfgImportExtService();
            CostCfgEvent event = new CostCfgEvent(waitDys);
            HRPluginProxy<ICostCfgImportExtService> hrPluginProxy =
                    HRPlugInProxyFactory.create(extService, ICostCfgImportExtService.class,
                            "kd.sdk.swc.pcs.business.extpoint.costcfg.ICostCfgImportExtService#setCostCfgImportValue",
                                null);
            hrPluginProxy.callReplaceIfPresent(iCostCfgImportExtService -> {
                iCostCfgImportExtService.setCostCfgImportValue(event);
                return null;
            });
            List<DynamicObject> costCfgColl = event.getCostCfgColl();
            if (!CollectionUtils.isEmpty(costCfgColl)) {
                waitDys = costCfgColl;
            }
        }
        // isimport and hasRight are passed as operation variables so the invoked operation can
        // tell it is running from an import.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isimport", "1");
        operateOption.setVariableValue("hasRight", "true");
        OperationServiceImpl opImpl = new OperationServiceImpl();
        // The operation runs locally on all objects at once; results are reported through
        // OperationResult rather than as thrown exceptions.
        OperationResult operationResult = opImpl.localInvokeOperation(opName, waitDys.toArray(new DynamicObject[0]), operateOption);
        dealOperationResult(costCfgDataMap, operationResult, conf, opName);

    }

    /**
     * 处理操作结果
     *
     * @param costCfgDataMap
     * @param operationResult
     * @param  conf
     * @param opName
     */
    private static void dealOperationResult(Map<Long, ImportRowEntity> costCfgDataMap, OperationResult operationResult,
                                            CostCfgImportConfig conf, String opName) {
        // On failure, each error info is mapped back to its row by primary key; on success, only
        // "save" updates the count of saved sheet rows.
        Map<Integer, List<String>> logCache = conf.getLogCache();
        if (!operationResult.isSuccess()) {
            // 失败有错误信息的行提示
            List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo operateInfo : operateInfos) {
                ImportRowEntity importRowEntity = costCfgDataMap.get(Long.parseLong(String.valueOf(operateInfo.getPkValue())));
                CostCfgImportLoggerHelper.putRowErrors(operateInfo.getMessage(), importRowEntity, logCache);
            }

            // 失败无错误信息的行提示
            String msg = operationResult.getMessage();
            // When the operation fails without per-row infos but with a general message, that
            // message is logged against every row of this call.
            if (CollectionUtils.isEmpty(operateInfos) && SWCStringUtils.isNotEmpty(msg)) {
                for (ImportRowEntity importRowEntity : costCfgDataMap.values()) {
                    CostCfgImportLoggerHelper.putRowErrors(msg, importRowEntity, logCache);
                }
            }

        } else {

            // 仅 save 操作成功时统计成功的excel行数
            if ("save".equals(opName)) {
                int excelNum = 0;
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                for (Object idObj : successPkIds) {
                    ImportRowEntity importRowEntity = costCfgDataMap.get(Long.parseLong(String.valueOf(idObj)));
                    List<JSONObject> jsonObjectDataList = importRowEntity.getJsonObjectDataList();
                    excelNum += jsonObjectDataList == null ? 0 : jsonObjectDataList.size();
                }
                conf.setSaveExcelRows(conf.getSaveExcelRows() + excelNum);
            }
        }
    }

    /**
     * 校验导入的文件表头是否与模板预期的表头一致
     *
     * @param costCfgHeaders
     * @param sheetAt
     * @return:
     */
    public String validatorImportData(Map<String, String> costCfgHeaders, Sheet sheetAt) {
        // Compares the sheet's first row with the template header names in the map's iteration
        // order; each cell must equal the name or "* " plus the name. Returns an empty string when
        // all checks pass, or else the first message that fails.
        List<String> excelHeader = CostCfgImportSheetHandler.getExcelHeader(sheetAt);
        if (excelHeader.isEmpty()) {
            return ResManager.loadKDString("解析Excel失败，在第一行没有读取到任何数据。", "CostCfgImportService_22", SWC_PCS_BUSINESS);
        }
        if (excelHeader.size() != costCfgHeaders.size()) {
            return ResManager.loadKDString("表头字段与模板不一致，导入失败。", "CostCfgImportService_23", SWC_PCS_BUSINESS);
        }
        Collection<String> valueCollection = costCfgHeaders.values();
        List<String> valueList = new ArrayList<>(valueCollection);
        for (int i = 0; i < excelHeader.size(); i++) {
            String column = valueList.get(i);
            String excelColumn = excelHeader.get(i);
            if (!(SWCStringUtils.equals(column, excelColumn) || SWCStringUtils.equals("* " + column, excelColumn))) {
                return String.format(Locale.ROOT, ResManager.loadKDString("表头字段与模板不一致，导入失败。", "CostCfgImportService_23", SWC_PCS_BUSINESS),
                        excelColumn);
            }
        }

        // getLastRowNum is zero-based, so a value of 1 still means two rows exist; any sheet whose
        // last row index is 0 or 1 is rejected.
        int lastRowNum = sheetAt.getLastRowNum();
        if (lastRowNum <= 1) {
            return ResManager.loadKDString("解析Excel失败，除了表头没有读取到任何数据。", "CostCfgImportService_35", SWC_PCS_BUSINESS);
        }
        return "";
    }

    /**
     *
     * 校验数据
     *
     * @param costCfgBatchList
     * @param logCache
     * @param costCfgImportParamEntity
     */
    private static void validateImportData(List<ImportRowEntity> costCfgBatchList, Map<Integer,
            List<String>> logCache, CostCfgImportParamEntity costCfgImportParamEntity) {
        // Exceptions here are only logged; rows flagged before the exception keep their errors and
        // the rest continue unflagged.
        try{
            // 1.数据导入是否存在 必录 已经是否具有操作权限
            logger.info("CostCfgImportValidator validateMustInputAndRight begin 1");
            String billFormId = costCfgImportParamEntity.getBillFormId();
            List<String> mustInputColumn = costCfgImportParamEntity.getMustInputColumn();
            Map<String, String> colKeyAndColNameMap = costCfgImportParamEntity.getColumnKeyAndColumnNameMap();
            Map<String, DynamicObject> columnKeyAndDimensionDyMap = costCfgImportParamEntity.getColumnKeyAndDimensionDyMap();
            validateMustInputAndRight(billFormId, costCfgBatchList, mustInputColumn, colKeyAndColNameMap, columnKeyAndDimensionDyMap,logCache);
            logger.info("CostCfgImportValidator validateMustInputAndRight end 2");
        }catch (Exception e){
            logger.error("CostCfgImportValidator validateImportData error: ", e);
        }

    }

    /**
     * 校验数据是否必录
     *
     * @param costCfgDealResultList
     * @param logCache
     */
    private static void validateMustInputAndRight(String billFormId, List<ImportRowEntity> costCfgDealResultList, List<String> mustInputColumn,
                                                  Map<String, String> colKeyAndColNameMap, Map<String, DynamicObject> columnKeyAndDimensionDy,
                                                  Map<Integer, List<String>> logCache) {
        // 成本设置分类
        List<String> costTypeNameList = CostExportCommonHelper.getCostTypeNameList();
        // The full list holds every known type name, while the map holds the type names this bill
        // form accepts; validatorCostCfgEntryType uses both.
        Map<String, String> costTypeNameByFormIdMap = CostExportCommonHelper.getCostTypeNameMapByFormId(billFormId);

        for (ImportRowEntity importRowEntity : costCfgDealResultList) {
              // A merged entity keeps one JSON per sheet row; an entity with none is logged as a
              // whole-row error and its entries are skipped.
              List<JSONObject> jsonObjectDataList = importRowEntity.getJsonObjectDataList();
              if(CollectionUtils.isEmpty(jsonObjectDataList)){
                 String errorMessage = ResManager.loadKDString("请填写“成本设置”。", "CostCfgImportDataOperate_7", SWC_PCS_BUSINESS);
                 int rowIndex = importRowEntity.getRowIndex();
                 CostCfgImportLoggerHelper.putRowError(rowIndex, errorMessage, logCache);
                 continue;
              }
            for(JSONObject jsonData: jsonObjectDataList){
                // 校验必填
                String mustInputError = validatorMustInputColumn(jsonData, mustInputColumn, colKeyAndColNameMap, columnKeyAndDimensionDy);
                String typeError = validatorCostCfgEntryType(billFormId, jsonData, costTypeNameList, costTypeNameByFormIdMap);
                String dateError = validatorDate(jsonData);
                String percentError = validatorProportion(jsonData);
                // Each check returns "" when it passes, so the concatenation is empty only when
                // all four pass, and an entry with several problems gets every message in one
                // string.
                String allErrorMessage = mustInputError + typeError + dateError + percentError;
                if( SWCStringUtils.isNotEmpty(allErrorMessage)){
                    int rowIndex = importRowEntity.getRowIndex();
                    // The entry's own rowIndex is its sheet row, so the message points to the
                    // sheet row while being keyed under the merged entity's row index.
                    int rowEntryIndex = jsonData.getInteger("rowIndex");
                    CostCfgImportLoggerHelper.putRowEntryError(rowIndex, rowEntryIndex, allErrorMessage, logCache);
                }
            }

        }
    }

    /**
     * 必录字段校验
     * @param jsonData
     * @param mustInputColumn
     * @param colKeyAndColNameMap
     * @param columnKeyAndDimensionDy
     * @return
     */
    private static String validatorMustInputColumn(JSONObject jsonData, List<String> mustInputColumn,
                                                   Map<String, String> colKeyAndColNameMap,
                                                   Map<String, DynamicObject> columnKeyAndDimensionDy ){
        // Only required columns present in the JSON are checked, so a required key missing from
        // the row produces no error here.
        StringBuilder sb= new StringBuilder();
        for(String columnKey: mustInputColumn){
            if(jsonData.containsKey(columnKey)){
                String columnValue = jsonData.getString(columnKey);
                if(SWCStringUtils.isEmpty(columnValue)){
                    String columnName = colKeyAndColNameMap.get(columnKey);
                    String errorMessage = ResManager.loadKDString("{0}字段不能为空。", "CostCfgImportService_25", SWC_PCS_BUSINESS, columnName);
                    sb.append(errorMessage);
                }
            }
        }
        String costCfgType = jsonData.getString("costCfgType");
        // Only for the priority and reveal types, each required dimension is checked through the
        // JSON key "segment" plus its storage set number, so storage set 3 reads "segment3".
        if (CostExportCommonHelper.getPriorityTypeName().equals(costCfgType)
                || CostExportCommonHelper.getRevealTypeName().equals(costCfgType)) {
            Iterator<Map.Entry<String, DynamicObject>> iterator = columnKeyAndDimensionDy.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, DynamicObject> next = iterator.next();
                DynamicObject dimensionDy = next.getValue();
                boolean isRequired = dimensionDy.getBoolean("isrequired");
                int storageSetNumber = dimensionDy.getInt("storageset.number");
                if(isRequired){
                    String value = jsonData.getString("segment" + storageSetNumber);
                    if(SWCStringUtils.isEmpty(value)){
                        String costDimensionName = dimensionDy.getString("costdimension.name");
                        String errorMessage = ResManager.loadKDString("{0}字段不能为空。", "CostCfgImportService_25", SWC_PCS_BUSINESS, costDimensionName);
                        sb.append(errorMessage);
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * bsed 校验
     * @param jsonData
     * @return
     */
    private static String validatorDate(JSONObject jsonData) {
        // A missing bsed passes. Otherwise the text must be exactly 10 characters long and parse
        // with yyyy-MM-dd, so a value written without leading zeros fails on length before any
        // parsing is tried.
        Object bsedObj = jsonData.get("bsed");
        String error = "";
        if (bsedObj == null) {
            return error;
        }

        if (String.valueOf(bsedObj).length() != 10) {
            error = String.format(Locale.ROOT, ResManager.loadKDString("生效日期需按“yyyy-mm-dd”格式填写，请调整。", "CostCfgImportService_26", SWC_PCS_BUSINESS), bsedObj);
        } else {
            try {
                SWCDateTimeUtils.parseDate(String.valueOf(bsedObj), "yyyy-MM-dd");
            } catch (ParseException e) {
                error = String.format(Locale.ROOT, ResManager.loadKDString("生效日期需按“yyyy-mm-dd”格式填写，请调整。", "CostCfgImportService_26", SWC_PCS_BUSINESS), bsedObj);
            }
        }
        return error;
    }

    /**
     * 百分比校验
     *
     * @param jsonData
     * @return
     */
    private static String validatorProportion(JSONObject jsonData) {
        // Accepts only numbers in (0,100] with at most two decimals: a missing value passes, 0 and
        // 100.5 are rejected, 100 is accepted. A text like 12.345, if numberRemoveZero returns it
        // as is, fails on its three decimals. A valid value is written back into the JSON as a
        // BigDecimal, and non-numeric text gets the last message through the caught exception.
        Object proportionObj = jsonData.get("proportion");
        String error = "";
        if (proportionObj == null) {
            return error;
        }
        try{
            // 判断百分比的小数位
            String proportionStr = String.valueOf(proportionObj);
            String result =  CostCommonHelper.numberRemoveZero(proportionStr);
            if(result.contains(".")){
                int length = result.length();
                String substring = result.substring(result.indexOf('.')+1, length);
                if(substring.length() > 2){
                    return ResManager.loadKDString("百分比仅支持输入2位小数;", "CostCfgImportService_38", SWC_PCS_BUSINESS);
                }
            }
            BigDecimal proportion = new BigDecimal(proportionStr);
            if(proportion.compareTo(BigDecimal.ZERO) <= 0 || proportion.compareTo(new BigDecimal(100)) > 0){
                error = ResManager.loadKDString("百分比超出数值范围(0,100];", "CostCfgImportService_37", SWC_PCS_BUSINESS);
            }else{
                jsonData.put("proportion", proportion);
            }
        }catch (Exception e){
            error = ResManager.loadKDString("百分比只能输入2位小数的数值;", "CostCfgImportService_39", SWC_PCS_BUSINESS);
        }
        return error;
    }

    /**
     * True only when every character is '0': "000" gives true and "010" false; an empty string
     * gives true because the loop never runs, and null throws.
     */
    public static boolean isAllZero(String str) {
        for(int i = 0; i < str.length(); ++i) {
            if (!"0".equals(str.substring(i, i + 1))) {
                return false;
            }
        }
        return true;
    }
    /**
     * 成本设置分类校验
     *
     * @param billFormId
     * @param jsonData
     * @param costTypeNameList
     * @param costTypeNameByFormIdMap
     * @return
     */
    private static String validatorCostCfgEntryType(String billFormId, JSONObject jsonData,
                                                    List<String> costTypeNameList, Map<String, String> costTypeNameByFormIdMap) {
        // An empty type passes; a name outside the full list is reported as missing. A known type
        // that this form's map lacks is rejected only for the item and dept forms; other forms
        // accept any known type.
        String errorMessage = "";
        String costTypeName = jsonData.getString("costCfgType");
        if(SWCStringUtils.isEmpty(costTypeName)){
            return errorMessage;
        }
        if(costTypeNameList.contains(costTypeName)){
            String costTypeNameValue = costTypeNameByFormIdMap.get(costTypeName);
            if("pcs_costitemcfg".equals(billFormId) && SWCStringUtils.isEmpty(costTypeNameValue)){
                errorMessage =  ResManager.loadKDString("薪酬项目成本设置中只有“成本设置”和“优先成本设置”两种类型。", "CostCfgImportService_29", SWC_PCS_BUSINESS);
            }else if("pcs_costdeptcfg".equals(billFormId) && SWCStringUtils.isEmpty(costTypeNameValue)){
                errorMessage =  ResManager.loadKDString("组织薪酬成本设置中，只有“成本设置”和“兜底成本设置”两种类型。", "CostCfgImportService_30", SWC_PCS_BUSINESS);
            }
        }else{
           errorMessage = ResManager.loadKDString("成本类型不存在。", "CostCfgImportService_31", SWC_PCS_BUSINESS);
        }
        return errorMessage;
    }


}
