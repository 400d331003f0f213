/*
 * Turns imported cost-configuration spreadsheet rows into saved-ready cost configuration objects
 * in three stages that share the same ImportRowEntity list and the same error cache keyed by
 * spreadsheet row. mergeCostCfgImportEntity groups rows by a text business key built from the raw
 * cell values and gives each kept entity a list of its JSON rows. baseDataColumnConvertToDy then
 * queries each referenced base-data entity once per column and replaces matching cell text in
 * those lists with the found DynamicObject. importEntityConvertToCostCfgDy runs last: it rebuilds
 * the key from the resolved object ids, reuses an existing record for that key or creates one,
 * then fills its header fields and one entry per merged JSON row. The last stage casts cells to
 * DynamicObject, so it depends on the earlier conversion having succeeded.
 */
package kd.swc.pcs.business.costcfg.dataimport.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDateUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CostCfgExportHelper;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportConfig;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportParamEntity;
import kd.swc.pcs.business.costcfg.dataimport.ImportRowEntity;

/**
 * Holds no instance state, only the static logger, so one instance can serve several batches;
 * every failure is reported by adding a message to the caller's logCache instead of throwing.
 */
public class CostCfgImportDataOperate {

    private static final Log LOGGER = LogFactory.getLog(CostCfgImportDataOperate.class);

    /**
     * 将基础资料的列转换为动态对象列
     *
     * @param billFormId            表单Id
     * @param costCfgDealResultList 人力成本信息列表
     * @param colKeyAndColNameMap   列索引和列名称的映射
     * @param columnKeyAndQueryMap  列索引对应的显示模型和查询方式
     * @param logCache              日志
     */
    public void baseDataColumnConvertToDy(String billFormId, List<ImportRowEntity> costCfgDealResultList,
                                          Map<String, String> colKeyAndColNameMap,
                                          Map<String, Map<String, String>> columnKeyAndQueryMap,
                                          Map<Integer, List<String>> logCache) {
        // 列索引和基础资料对象即指定字段值的映射关系
        Map<String, Map<String, List<DynamicObject>>> columnKeyAndBaseDataMap = loadBaseDataByValue(costCfgDealResultList, colKeyAndColNameMap, columnKeyAndQueryMap);
        // The lookup maps must be built while cells still hold their original text, because the
        // conversion step overwrites matched cells with DynamicObjects; collecting values after
        // conversion would read objects instead of codes.
        LOGGER.info("CostCfgImportDataOperate baseDataColumnConvertToDy end 1-1");
        // 通过查询的基础资料数据，将列中指定的列值转换为动态对象值
        convertToDyByQueryDbResult(billFormId, costCfgDealResultList, colKeyAndColNameMap, columnKeyAndQueryMap, columnKeyAndBaseDataMap, logCache);
        LOGGER.info("CostCfgImportDataOperate convertToDyByQueryDbResult end 1-2");
    }

    /**
     * 加载基础资料实体列值对应的数据
     *
     * @param costCfgDealResultList 人力成本信息列表
     * @param colKeyAndColNameMap   列索引和列名称的映射
     * @param columnKeyAndQueryMap  列索引对应的查询方式
     */
    private Map<String, Map<String, List<DynamicObject>>> loadBaseDataByValue(List<ImportRowEntity> costCfgDealResultList, Map<String, String> colKeyAndColNameMap, Map<String, Map<String, String>> columnKeyAndQueryMap) {
        // 列索引和基础资料对象即指定字段值的映射关系
        Map<String, Map<String, List<DynamicObject>>> columnKeyAndBaseDataMap = new HashMap<>(colKeyAndColNameMap.size());
        // 通过列索引和查询方式查询所属的动态对象值
        for (Map.Entry<String, String> entry : colKeyAndColNameMap.entrySet()) {
            // 列索引
            String columnKey = entry.getKey();
            // 查询方式
            Map<String, String> queryBillNameAndTypeMap = columnKeyAndQueryMap.get(columnKey);
            // Columns with no query configuration are plain value columns; they get no entry in
            // the result, and convertToDy skips them as well because it checks
            // columnKeyAndQueryMap first.
            if (CollectionUtils.isEmpty(queryBillNameAndTypeMap)){
                continue;
            }
            // 实体名称
            String billName = "";
            // 查询的类型(1代表编码查询,其他代表名称查询)
            String queryType = "";
            // 获取实体与查询类型
            Iterator<Map.Entry<String, String>> iterator = queryBillNameAndTypeMap.entrySet().iterator();
            // Only the last entry survives the loop, so the map is expected to hold a single
            // entity-to-query-type pair; with more entries, whichever the iteration order yields
            // last is used.
            while (iterator.hasNext()){
                Map.Entry<String, String> next = iterator.next();
                billName = next.getKey();
                queryType = next.getValue();
            }
            // 获取列索引中所有的数据值
            Set<String> values = getColumnValues(costCfgDealResultList, columnKey);
            // 实体名称为空或者值为空时放入空结果并跳过此次循环
            if (StringUtils.isEmpty(billName) || values.isEmpty()) {
                // An empty map, rather than no entry, lets convertToDy read this column without
                // getting null back; any non-null cell in it then finds no match and is reported
                // as not found.
                columnKeyAndBaseDataMap.put(columnKey, new HashMap<>(1));
                continue;
            }
            // 1代表编码查询,其他代表名称查询
            String displayPropKey = "1".equals(queryType) ? "number" : "name";
            if ("hrpi_employee".equals(billName)) {
                displayPropKey = "1".equals(queryType) ? "empnumber" : "person.name";
            }
            // One IN query per column covers all distinct values of the batch, so the database is
            // hit once per base-data column instead of once per cell.
            QFilter[] allFilter = {new QFilter(displayPropKey, "in", values)};
            // 实体存在版本字段时,只查询当前版本
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billName);
            // Versioned entities can hold several rows per number; restricting to the current
            // version keeps older versions from making a value look ambiguous.
            if (dataEntityType.getProperty("iscurrentversion") != null) {
                allFilter = (QFilter[]) ArrayUtils.addAll(allFilter, new QFilter[]{new QFilter("iscurrentversion", "=", true)});
            }
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(billName);
            // 查询字段
            String props = SWCHisBaseDataHelper.getSelectProperties(billName);
            // 存在可用状态字段和数据状态字段时增加对应的过滤条件
            if(props.contains(",enable,") || props.startsWith("enable,") || props.endsWith(",enable")){
                // Only enabled records (enable "1") and records in status "C" can be matched, so
                // disabled or non-"C" data falls into the not-found message.
                allFilter = (QFilter[]) ArrayUtils.addAll(allFilter, new QFilter[]{new QFilter("enable", "=", "1")});
            }
            if(props.contains(",status,") || props.startsWith("status,") || props.endsWith(",status")){
                allFilter = (QFilter[]) ArrayUtils.addAll(allFilter, new QFilter[]{new QFilter("status", "=", "C")});
            }
            DynamicObject[] queryResults = serviceHelper.query(props, allFilter);
            // 列值和查询结果的映射关系
            Map<String, List<DynamicObject>> colValueAndQueryDbResultMap = new HashMap<>(16);
            // Results are grouped by the displayed number or name. Several records sharing one
            // value end up in one list, and convertToDy treats a list longer than one as
            // ambiguous, except for the employee case.
            for (DynamicObject queryResultDy : queryResults) {
                // 展示字段编码或者名称
                String propKey = queryResultDy.getString(displayPropKey);
                // 存放列索引值和查询的数据
                List<DynamicObject> queryDataList = colValueAndQueryDbResultMap.get(propKey);
                // 集合为空,先初始化一个
                if (CollectionUtils.isEmpty(queryDataList)) {
                    // A stored list always has at least one element, so only a missing key reaches
                    // this branch.
                    queryDataList = new ArrayList<>(10);
                }
                // 添加查询的数据
                queryDataList.add(queryResultDy);
                // 列索引值和查询结果的映射关系
                colValueAndQueryDbResultMap.put(propKey, queryDataList);
            }
            // 列索引和查询的结果映射,查询的数据是根据查询方式获取对应的名称或者编码
            columnKeyAndBaseDataMap.putIfAbsent(columnKey, colValueAndQueryDbResultMap);
        }
        return columnKeyAndBaseDataMap;
    }

    /**
     * 获取列索引中所有的数据值
     *
     * @param costCfgDealResultList 人力成本信息列表
     * @param columnKey             列索引
     */
    private Set<String> getColumnValues(List<ImportRowEntity> costCfgDealResultList, String columnKey) {
        // 相同列的数据
        Set<String> values = new HashSet<>(16);
        // Gathers the distinct non-empty texts of one column across every merged JSON row of every
        // entity; the set removes duplicates, so each code is queried only once.
        for (ImportRowEntity importRowEntity : costCfgDealResultList) {
            List<JSONObject> jsonObjectDataList = importRowEntity.getJsonObjectDataList();
            // Entities whose merge list was never set contribute no values instead of failing.
            if (jsonObjectDataList == null) {
                continue;
            }
            for (JSONObject jsonData : jsonObjectDataList) {
                String columnValue = jsonData.getString(columnKey);
                if (SWCStringUtils.isNotEmpty(columnValue)) {
                    values.add(columnValue);
                }
            }
        }
        return values;
    }

    /**
     * 通过查询的基础资料数据，将列索引中指定的值转换为动态对象值
     *
     * @param billFormId            表单Id
     * @param costCfgBatchList      人力成本信息列表
     * @param colKeyAndColNameMap   列索引和列名称的映射
     * @param columnKeyAndQueryMap  列索引对应的显示模型和查询方式
     * @param columnKeyAndBaseDataMap 列索引对应的基础资料
     * @param logCache              日志
     */
    private void convertToDyByQueryDbResult(String billFormId, List<ImportRowEntity> costCfgBatchList, Map<String, String> colKeyAndColNameMap,
                                            Map<String, Map<String, String>> columnKeyAndQueryMap,
                                            Map<String, Map<String, List<DynamicObject>>> columnKeyAndBaseDataMap,
                                            Map<Integer, List<String>> logCache) {
        // The three message templates are loaded once per batch and passed down instead of being
        // loaded again for every cell.
        String msgNotUnique = ResManager.loadKDString("“{0}”“{1}”匹配到多条数据。", "CostCfgImportDataOperate_8", "swc-pcs-business");
        String msgNumberNotMatch = ResManager.loadKDString("基础资料({0})数据不存在或者不符合字段筛选条件：编码“{1}”;", "CostCfgImportDataOperate_9", "swc-pcs-business");
        String msgNameNotMatch = ResManager.loadKDString("基础资料({0})数据不存在或者不符合字段筛选条件：名称“{1}”;", "CostCfgImportDataOperate_15", "swc-pcs-business");
        // 通过查询的基础资料数据，将列中指定的值转换为动态对象值
        for (ImportRowEntity cellRowEntity : costCfgBatchList) {
            // This loop assumes the JSON list is set on every entity, which
            // mergeCostCfgImportEntity does for each entity it keeps.
            List<JSONObject> jsonObjectDataList = cellRowEntity.getJsonObjectDataList();
            for (JSONObject jsonData : jsonObjectDataList) {
                // rowIndex is the spreadsheet row of the merged entity; each JSON row carries its
                // own "rowIndex", which convertToDy reads so that errors point at the exact entry
                // line.
                int rowIndex = cellRowEntity.getRowIndex();
                convertToDy(billFormId, msgNotUnique, msgNumberNotMatch, msgNameNotMatch, rowIndex, jsonData,
                        colKeyAndColNameMap, columnKeyAndQueryMap, columnKeyAndBaseDataMap, logCache);
            }
        }
    }

    /**
     * 通过查询的基础资料数据，将列索引中指定的值转换为动态对象值
     *
     * @param billFormId            单据Id
     * @param msgNotUnique          匹配到多条数据
     * @param msgNumberNotMatch     编码不匹配基础资料
     * @param msgNameNotMatch       名称不匹配基础资料
     * @param rowIndex              行索引
     * @param jsonData              行数据
     * @param colKeyAndColNameMap   列索引和列名称的映射
     * @param columnKeyAndQueryMap  列索引对应的显示模型和查询方式
     * @param columnKeyAndBaseDataMap 列索引对应的基础资料
     * @param logCache              日志
     */
    private void convertToDy(String billFormId, String msgNotUnique, String msgNumberNotMatch, String msgNameNotMatch, int rowIndex, JSONObject jsonData,
                             Map<String, String> colKeyAndColNameMap, Map<String, Map<String, String>> columnKeyAndQueryMap,
                             Map<String, Map<String, List<DynamicObject>>> columnKeyAndBaseDataMap,
                             Map<Integer, List<String>> logCache) {
        // 处理每一行的每一个数据
        for (Map.Entry<String, String> keyIndexEntry : colKeyAndColNameMap.entrySet()) {
            // 列索引
            String columnKey = keyIndexEntry.getKey();
            // 列值
            Object cellValue = jsonData.get(columnKey);
            // 列值为空跳过此次循环
            if (null == cellValue) {
                // Missing cells are left alone; an empty-string cell is not null and therefore
                // still goes through the lookup.
                continue;
            }
            // 根据列索引获取对应的列名称，如果当前是基础资料类的字段，用于日志记录
            String columnName = colKeyAndColNameMap.get(columnKey);
            // 查询当前列索引所对应的基础资料数据集合
            if (columnKeyAndQueryMap.containsKey(columnKey)) {
                // Every configured column has an entry here because loadBaseDataByValue stores
                // either the query result or an empty map for it.
                Map<String, List<DynamicObject>> queryDbResultMap = columnKeyAndBaseDataMap.get(columnKey);
                // 通过列值获取查询的结果集
                List<DynamicObject> dynamicObjects = queryDbResultMap.get(String.valueOf(cellValue));
                // 如果没有查询到数据,记录日志跳过此次循环
                if (CollectionUtils.isEmpty(dynamicObjects)) {
                    // On a miss the cell keeps its original text and only the message is recorded;
                    // the message names number or name according to the column's query type.
                    String errorMessage = getErrorMessage(msgNumberNotMatch, msgNameNotMatch, columnKeyAndQueryMap, columnKey, cellValue, columnName);
                    int rowEntryIndex = jsonData.getIntValue("rowIndex");
                    CostCfgImportLoggerHelper.putRowEntryError(rowIndex, rowEntryIndex, errorMessage, logCache);
                    continue;
                }
                // 如果只有一条数据则将列值转换为动态对象值
                if (dynamicObjects.size() == 1) {
                    // The match replaces the text in place, which is why later steps such as
                    // getRowKey and validateCreateOrg can cast these cells to DynamicObject.
                    Object cellObject = dynamicObjects.get(0);
                    jsonData.put(columnKey, cellObject);
                    continue;
                }
                // 通过列值查询到多条数据进行特殊处理
                if ("pcs_costempcfg".equals(billFormId) && "costCfgNumber".equals(columnKey)) {
                    setEmpValue(rowIndex, jsonData, logCache, dynamicObjects);
                } else {
                    // Any other ambiguous match is reported and the cell keeps its text, so no
                    // record is picked arbitrarily.
                    String errorMessage = MessageFormat.format(msgNotUnique, columnName, cellValue);
                    int rowEntryIndex = jsonData.getIntValue("rowIndex");
                    CostCfgImportLoggerHelper.putRowEntryError(rowIndex, rowEntryIndex, errorMessage, logCache);
                }
            }

        }
    }

    /**
     * 工号匹配到多条人员数据时，按生效日期选取有效的人员
     *
     * @param rowIndex        行索引
     * @param jsonData        行数据
     * @param logCache        日志缓存
     * @param dynamicObjects  实体数据
     */
    private void setEmpValue(int rowIndex, JSONObject jsonData, Map<Integer, List<String>> logCache, List<DynamicObject> dynamicObjects) {
        boolean isMatch = false;
        // The row's effective date decides which of the employee records with the same number is
        // valid.
        Date date = jsonData.getDate("bsed");
        // The first record whose start and end dates enclose the effective date wins and the loop
        // stops, so when ranges overlap the result depends on the order the query returned.
        for (DynamicObject dynamicObject : dynamicObjects) {
            Date startDate = dynamicObject.getDate("startdate");
            Date endDate = dynamicObject.getDate("enddate");
            if (checkBsedDate(date, startDate, endDate)) {
                jsonData.put("costCfgNumber", dynamicObject);
                isMatch = true;
                break;
            }
        }
        // When no range encloses the date, or any date is missing, the cell keeps its job number
        // text and the error shows the number and the date formatted as yyyy-MM-dd.
        if (!isMatch) {
            String empNumber = jsonData.getString("costCfgNumber");
            String empBsedNotMatch = ResManager.loadKDString("工号{0}在生效日期{1}内，未匹配到有效的人员信息。", "CostCfgImportDataOperate_17", "swc-pcs-business");
            String formatDate = SWCDateTimeUtils.format(date, "yyyy-MM-dd");
            String errorMessage = MessageFormat.format(empBsedNotMatch, empNumber, formatDate);
            int rowEntryIndex = jsonData.getIntValue("rowIndex");
            CostCfgImportLoggerHelper.putRowEntryError(rowIndex, rowEntryIndex, errorMessage, logCache);
        }
    }

    /**
     * 判断日期是否在开始日期和结束日期之间
     * @param date    生效日期
     * @param startDate    开始日期
     * @param endDate     结束日期
     * @return 日期判断结果
     */
    private boolean checkBsedDate(Date date, Date startDate, Date endDate) {
        // Both bounds are inclusive: an effective date equal to the start or the end date counts
        // as inside. Any null date gives false, so a record with an open-ended range (no end date)
        // never matches.
        return startDate!=null && endDate!=null && date!=null && (SWCDateUtils.isEqual(date, endDate) || date.getTime()<=endDate.getTime()) && (SWCDateUtils.isEqual(date, startDate) || date.getTime()>=startDate.getTime());
    }

    /**
     * 获取错误数据信息
     *
     * @param msgNumberNotMatch    编码不匹配基础资料
     * @param msgNameNotMatch      名称不匹配基础资料
     * @param columnKeyAndQueryMap 列索引对应的显示模型和查询方式
     * @param columnKey            列索引
     * @param cellValue            列值
     * @param columnName           列名称
     * @return 错误数据信息
     */
    private String getErrorMessage(String msgNumberNotMatch, String msgNameNotMatch, Map<String, Map<String, String>> columnKeyAndQueryMap, String columnKey, Object cellValue, String columnName) {
        // 错误信息
        String errorMessage = "";
        // 获取查询的对象名称和方式 1代表编码查询,其他代表名称查询
        Map<String, String> queryMap = columnKeyAndQueryMap.get(columnKey);
        // A column without query configuration yields an empty message instead of failing.
        if (CollectionUtils.isEmpty(queryMap)) {
            return errorMessage;
        }
        Collection<String> queryTypes = queryMap.values();
        List<String> queryTypeList = new ArrayList<>(queryTypes);
        if (CollectionUtils.isEmpty(queryTypeList)) {
            return errorMessage;
        }
        // Takes the first query type. With the single-entry maps that loadBaseDataByValue expects,
        // this is the same type that was used for the lookup, so the message names the field that
        // was actually searched.
        String queryType = queryTypeList.get(0);
        if ("1".equals(queryType)) {
            errorMessage = MessageFormat.format(msgNumberNotMatch, columnName, cellValue);
        } else {
            errorMessage = MessageFormat.format(msgNameNotMatch, columnName, cellValue);
        }
        return errorMessage;
    }

    /**
     * 将人力成本导入信息合并
     *
     * @param conf                  导入参数
     * @param costCfgDealResultList 人力成本导入信息列表
     */
    public Map<String, ImportRowEntity> mergeCostCfgImportEntity(CostCfgImportConfig conf, List<ImportRowEntity> costCfgDealResultList) {
        // 获取封装后的导入参数
        CostCfgImportParamEntity costCfgImportParamEntity = conf.getCostCfgImportParamEntity();
        // 单据Id
        String billFormId = costCfgImportParamEntity.getBillFormId();
        // 成本维度方案名称
        String costAdaptionName = costCfgImportParamEntity.getCostAdaptionName();
        // 成本维度方案Id
        Long costAdaptionId = costCfgImportParamEntity.getCostAdaptionId();
        // 成本设置类型
        Long costCfgTypeId = costCfgImportParamEntity.getCostCfgTypeId();
        // 错误日志缓存
        Map<Integer, List<String>> logCache = conf.getLogCache();
        // A LinkedHashMap keeps the merged entities in the order their keys first appear in the
        // file.
        Map<String, ImportRowEntity> mergerResultMap = new LinkedHashMap<>(16);
        // 按行业务标志合并导入的数据
        for (ImportRowEntity importRowEntity : costCfgDealResultList) {
            // 行业务标志，成本设置类型_成本维度方案Id_编码
            StringBuilder sb = new StringBuilder();
            JSONObject jsonData = importRowEntity.getJsonObjectData();
            String costCfgNumber = jsonData.getString("costCfgNumber");
            if ("pcs_costsalaryitemcfg".equals(billFormId)) {
                // 成本薪酬项目设置以类型_成本维度方案Id_薪资档案编码_编码
                String salaryFileNumber = jsonData.getString("salaryFileNumber");
                // Salary item settings also include the salary file number, so the same item under
                // different salary files stays in separate records, e.g. "3_100_SF01_E01".
                sb.append(costCfgTypeId).append('_').append(costAdaptionId).append('_').append(salaryFileNumber).append('_').append(costCfgNumber);
            } else {
                sb.append(costCfgTypeId).append('_').append(costAdaptionId).append('_').append(costCfgNumber);
            }
            String rowKey = sb.toString();
            // 设置行业务标志
            importRowEntity.setRowKey(rowKey);
            ImportRowEntity importRowEntityExist = mergerResultMap.get(rowKey);
            // The first row with a key becomes the merge target and starts a list that holds only
            // its own data.
            if (importRowEntityExist == null) {
                // 该行业务标志首次出现,则初始化一个集合
                List<JSONObject> jsonObjectDataList = new ArrayList<>(1);
                jsonObjectDataList.add(importRowEntity.getJsonObjectData());
                importRowEntity.setJsonObjectDataList(jsonObjectDataList);
            } else {
                // Later rows with the same key are appended to the first row's list, or null is
                // returned when they conflict with it.
                importRowEntity = getMergeImportData(costAdaptionName, logCache, importRowEntity, importRowEntityExist);
            }
            // A conflicting row is dropped after its error is logged, and the existing entry for
            // the key stays unchanged in the map.
            if (importRowEntity != null) {
                // 记录合并结果
                mergerResultMap.put(rowKey, importRowEntity);
            }
        }
        return mergerResultMap;
    }

    /**
     * 将导入信息进行合并
     *
     * @param costAdaptionName      成本维度方案名称
     * @param logCache              日志信息
     * @param importRowEntity       导入信息
     * @param importRowEntityExist  合并的导入信息
     * @return 合并后的导入信息，合并失败时返回null
     */
    private ImportRowEntity getMergeImportData(String costAdaptionName, Map<Integer, List<String>> logCache,
                                               ImportRowEntity importRowEntity, ImportRowEntity importRowEntityExist) {
        // 判断用工承担生效日期是否有值并且不相同,有值且不相同则记录错误日志
        String bsedExist = importRowEntityExist.getJsonObjectData().getString("bsed");
        // Only the first row's own data is compared, not the rows already merged into it; a
        // conflict needs both dates filled and different, so a blank date on either side merges.
        String bsed = importRowEntity.getJsonObjectData().getString("bsed");
        if (isNotEmptyAndIsNotEquals(bsedExist, bsed)) {
            String errorMessage = String.format(Locale.ROOT, ResManager.loadKDString("人力成本维度方案[%s]下已有成本设置，导入失败。", "CostCfgImportDataOperate_6", "swc-pcs-business"), costAdaptionName);
            // The error is recorded against the whole spreadsheet row, not an entry line, because
            // the row is rejected as a unit.
            CostCfgImportLoggerHelper.putRowError(importRowEntity.getRowIndex(), errorMessage, logCache);
            return null;
        }
        // 判断管理组织是否有值并且不相同,有值且不相同则记录错误日志
        String orgNumberExist = importRowEntityExist.getJsonObjectData().getString("orgNumber");
        String orgNumber = importRowEntity.getJsonObjectData().getString("orgNumber");
        // The organization is checked the same way: a blank value on either side does not block
        // the merge.
        if (isNotEmptyAndIsNotEquals(orgNumberExist, orgNumber)) {
            String errorMessage = String.format(Locale.ROOT, ResManager.loadKDString("人力成本维度方案[%s]下已有成本设置，导入失败。", "CostCfgImportDataOperate_6", "swc-pcs-business"), costAdaptionName);
            CostCfgImportLoggerHelper.putRowError(importRowEntity.getRowIndex(), errorMessage, logCache);
            return null;
        }
        // 将导入的多条信息放在同一个导入信息的集合里面
        List<JSONObject> jsonObjectDataList = importRowEntityExist.getJsonObjectDataList();
        // The first occurrence normally already holds a one-element list; this guard covers an
        // existing entity whose list was never set.
        if (CollectionUtils.isEmpty(jsonObjectDataList)) {
            // 如果是空,则新分配一个
            jsonObjectDataList = new ArrayList<>(1);
        }
        // The appended JSON object is the same instance as the row's data, so the later conversion
        // works on it through this list.
        jsonObjectDataList.add(importRowEntity.getJsonObjectData());
        // 重新赋值集合
        importRowEntityExist.setJsonObjectDataList(jsonObjectDataList);
        return importRowEntityExist;
    }

    /**
     * 判断字符串不为空并且不相等
     *
     * @param existValue    导入信息1
     * @param value         导入信息2
     */
    private boolean isNotEmptyAndIsNotEquals(String existValue, String value) {
        // True only when both strings are non-empty and differ: ("A","B") gives true, while
        // ("A","") and ("A","A") give false.
        return SWCStringUtils.isNotEmpty(existValue) && SWCStringUtils.isNotEmpty(value) && !SWCStringUtils.equals(existValue, value);
    }

    /**
     * 人力成本导入批次数据转换为动态对象
     *
     * @param sourceIdList          成本来源对象Id
     * @param costCfgDealResultList 人力成本导入信息
     * @param keyAndCostCfgDyMap    查询到数据库中的人力成本信息
     * @param conf                  人力成本导入参数
     */
    public List<ImportRowEntity> importEntityConvertToCostCfgDy(List<Long> sourceIdList, List<ImportRowEntity> costCfgDealResultList, Map<String, DynamicObject> keyAndCostCfgDyMap, CostCfgImportConfig conf) {
        // 获取导入封装参数
        CostCfgImportParamEntity costCfgImportParamEntity = conf.getCostCfgImportParamEntity();
        // 成本维度方案Id
        Long costAdaptionId = costCfgImportParamEntity.getCostAdaptionId();
        // 成本设置类型Id
        Long costCfgTypeId = costCfgImportParamEntity.getCostCfgTypeId();
        // 成本树Id
        Long costStruId = costCfgImportParamEntity.getCostStruId();
        // 单据Id
        String billFormId = costCfgImportParamEntity.getBillFormId();
        // Maps each employee id to its organization work relation id; fillCostCfgMainInfo reads it
        // only for employee settings.
        Map<Long, Long> empIdAndRelMap = CostCfgExportHelper.getEmpAndPosOrgRelMap(sourceIdList, costCfgTypeId);
        SWCDataServiceHelper helper = new SWCDataServiceHelper(billFormId);
        // 生成人力成本所需的ID
        long[] genLongIds = ORM.create().genLongIds(billFormId, costCfgDealResultList.size());
        List<ImportRowEntity> convertImportRowList = new ArrayList<>(10);
        // 成本维度方案动态对象缓存
        DynamicObject costAdapterDy = BusinessDataServiceHelper.loadSingleFromCache(costAdaptionId, "lcs_costadaption");
        // 成本树
        DynamicObject costStruDy = BusinessDataServiceHelper.loadSingleFromCache(costStruId, "lcs_coststru");
        // 导出的所有的列索引与列名称
        Map<String, String> costCfgHeaders = CostCfgExportHelper.getExportColumnMap(billFormId, costAdaptionId);
        // 导入的列索引与列名称
        Map<String, String> newCostCfgHeaders = costCfgImportParamEntity.getColumnKeyAndColumnNameMap();
        // 新增字段的列索引
        List<String> newAddKeyList = getAddKeyList(costCfgHeaders, newCostCfgHeaders);
        for (int i = 0; i < costCfgDealResultList.size(); i++) {
            ImportRowEntity importRowEntity = costCfgDealResultList.get(i);
            // 设置并获取行业务标志
            String rowKey = getRowKey(costCfgTypeId, costAdaptionId, importRowEntity);
            // The organization is only applied to newly created records; for existing ones
            // validateCreateOrg just reports a mismatch.
            Object orgDyObj = importRowEntity.getJsonObjectData().get("orgNumber");
            // 获取或生成成本设置动态对象
            DynamicObject dynamicObject = fillCostCfgDyId(billFormId, rowKey, helper, i, genLongIds, keyAndCostCfgDyMap, orgDyObj);
            // 赋值成本主信息
            fillCostCfgMainInfo(costCfgTypeId, dynamicObject, costAdapterDy, costStruDy, importRowEntity, empIdAndRelMap);
            // 从json数据中将新列的值同步给动态对象
            addNewKeyValue(importRowEntity.getJsonObjectData(), newAddKeyList, dynamicObject);
            // 赋值成本主信息明细
            fillCostCfgEntryInfo(importRowEntity, helper, dynamicObject, conf, keyAndCostCfgDyMap, newAddKeyList);
            // The built object is attached to the row entity; every row passed in is returned,
            // including rows that logged errors during filling.
            importRowEntity.setDyObj(dynamicObject);
            convertImportRowList.add(importRowEntity);
        }
        return convertImportRowList;
    }

    /**
     * 获取新增字段的列索引
     *
     * @param costCfgHeaders    导出的所有的列索引与列名称
     * @param newCostCfgHeaders 导入的列索引与列名称
     */
    private List<String> getAddKeyList(Map<String, String> costCfgHeaders, Map<String, String> newCostCfgHeaders) {
        List<String> newAddKeyList = new ArrayList<>(10);
        // A null or empty import header map gives no new columns. For example, export columns
        // {a,b} and import columns {a,b,c} give [c].
        if (!CollectionUtils.isEmpty(newCostCfgHeaders)) {
            for (Iterator<Map.Entry<String, String>> iterator = newCostCfgHeaders.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, String> next = iterator.next();
                String key = next.getKey();
                if (!costCfgHeaders.containsKey(key)) {
                    newAddKeyList.add(key);
                }
            }
        }
        return newAddKeyList;
    }

    /**
     * 获取业务标志
     *
     * @param costCfgTypeId    成本设置类型Id
     * @param costAdapterId    成本维度方案Id
     * @param importRowEntity  导入信息类
     */
    private String getRowKey(Long costCfgTypeId, Long costAdapterId, ImportRowEntity importRowEntity) {
        StringBuilder sb = new StringBuilder();
        JSONObject jsonData = importRowEntity.getJsonObjectData();
        // The cast requires the earlier conversion to have replaced this cell with a
        // DynamicObject; a cell still holding text throws ClassCastException here.
        DynamicObject costCfgDy = (DynamicObject) jsonData.get("costCfgNumber");
        long costCfgId = costCfgDy.getLong("id");
        // The branch is chosen by cost type constant, while the merge key was chosen by form id.
        // Salary file item keys carry the file id, e.g. type 3, scheme 100, file 55 and item 77
        // give "3_100_55_77".
        if (SWCCostConstants.COST_TYPE_SALARYFILEITEM.equals(costCfgTypeId)) {
            // 成本薪酬项目设置,以类型_成本维度方案Id_薪资档案Id_来源对象Id
            DynamicObject salaryFileDy = (DynamicObject) jsonData.get("salaryFileNumber");
            long salaryFileId = salaryFileDy.getLong("id");
            sb.append(costCfgTypeId).append('_').append(costAdapterId).append('_').append(salaryFileId).append('_').append(costCfgId);
        } else {
            // 其他情况,以类型_成本维度方案Id_来源对象Id
            sb.append(costCfgTypeId).append('_').append(costAdapterId).append('_').append(costCfgId);
        }
        // Storing the id-based key on the entity lets fillCostCfgEntryInfo look up the same
        // database record for the organization check.
        importRowEntity.setRowKey(sb.toString());
        return sb.toString();
    }

    /**
     * 赋值成本主信息明细
     *
     * @param importRowEntity     导入信息类
     * @param helper              数据库查询辅助类
     * @param dynamicObject       成本设置动态对象
     * @param conf                导入参数
     * @param newAddKeyList       新的列索引
     * @param keyAndCostCfgDyMap  查询到数据库中的人力成本信息
     */
    private static void fillCostCfgEntryInfo(ImportRowEntity importRowEntity, SWCDataServiceHelper helper,
                                             DynamicObject dynamicObject, CostCfgImportConfig conf,
                                             Map<String, DynamicObject> keyAndCostCfgDyMap, List<String> newAddKeyList) {
        // 导入封装参数
        CostCfgImportParamEntity costCfgImportParamEntity = conf.getCostCfgImportParamEntity();
        // 单据Id
        String billFormId = costCfgImportParamEntity.getBillFormId();
        // Only the department and item forms have a type entry collection; for other forms it
        // stays null and setEntryValue then skips rows whose type is not "1".
        DynamicObjectCollection entryTypeEntityColl = null;
        // 组织成本设置和薪酬项目成本设置存在类型分录
        if ("pcs_costdeptcfg".equals(billFormId) || "pcs_costitemcfg".equals(billFormId)) {
            entryTypeEntityColl = dynamicObject.getDynamicObjectCollection("costcfgtypeentryentity");
        }
        int rowIndex = importRowEntity.getRowIndex();
        String rowKey = importRowEntity.getRowKey();
        Map<Integer, List<String>> logCache = conf.getLogCache();
        Map<String, String> costTypeNameMap = costCfgImportParamEntity.getCostTypeNameMap();
        // 成本设置明细
        DynamicObjectCollection entryEntityColl = dynamicObject.getDynamicObjectCollection("costcfgentryentity");
        List<JSONObject> jsonObjectDataList = importRowEntity.getJsonObjectDataList();
        // Each merged JSON row becomes one entry. Its seq is its position in the merge list, so
        // rows of types 1, 2, 1 give seq 1 and 3 in the cost entry and seq 2 in the type entry.
        for (int i = 0; i < jsonObjectDataList.size(); i++) {
            JSONObject jsonObject = jsonObjectDataList.get(i);
            // 行数据的导入信息需和要更新的创建组织保持一致
            validateCreateOrg(logCache, keyAndCostCfgDyMap, rowIndex, rowKey, jsonObject);
            // 成本维度值拼接
            StringBuilder sb = new StringBuilder();
            // 隐藏字段值
            Map<String, Object> hideKeyAndValueMap = new HashMap<>(16);
            fillCostCfgEntryValue(rowIndex, sb, jsonObject, hideKeyAndValueMap, costTypeNameMap, conf);
            String costTypeName = jsonObject.getString("costCfgType");
            String costType = costTypeNameMap.get(costTypeName);
            // Type value "1" from the type-name map selects the main cost entry; any other value,
            // including an unmapped name, goes to the type entry.
            if ("1".equals(costType)) {
                // 赋值人力成本设置明细
                setEntryValue(i + 1, sb, "costcfgentryentity", helper, hideKeyAndValueMap, jsonObject, entryEntityColl, newAddKeyList, dynamicObject);
            } else {
                // 赋值人力成本设置类型明细
                setEntryValue(i + 1, sb, "costcfgtypeentryentity", helper, hideKeyAndValueMap, jsonObject, entryTypeEntityColl, newAddKeyList, dynamicObject);
            }
        }
    }

    /**
     * 判断行数据的导入信息中创建组织和系统数据保持一致
     *
     * @param logCache           日志缓存对象
     * @param keyAndCostCfgDyMap 数据库数据
     * @param rowIndex           行索引
     * @param rowKey             行业务标识
     * @param jsonObject         行数据信息
     */
    private static void validateCreateOrg(Map<Integer, List<String>> logCache,
                                          Map<String, DynamicObject> keyAndCostCfgDyMap, int rowIndex,
                                          String rowKey, JSONObject jsonObject) {
        // The organization cell must already be a DynamicObject; the cast and the id read fail on
        // text or a missing value.
        DynamicObject orgDyObj = (DynamicObject) jsonObject.get("orgNumber");
        long importCreateOrgId = orgDyObj.getLong("id");
        // 获取要更新的数据
        DynamicObject dbDynamicObject = keyAndCostCfgDyMap.get(rowKey);
        // New records have nothing to compare against, and other checks report missing data, so
        // this check stays silent.
        if (dbDynamicObject == null) {
            // 如果未获取到要更新的数据，需兼容其他异常数据校验，这里不抛异常
            return;
        }
        long dbExistCreateOrgId = dbDynamicObject.getLong("createorg.id");
        // The import cannot move an existing record to another organization; a differing id is
        // reported against the entry line.
        if (importCreateOrgId != dbExistCreateOrgId) {
            int rowEntryIndex = jsonObject.getIntValue("rowIndex");
            String errorMessage = ResManager.loadKDString("人力成本管理组织不允许修改，请确认导入更新的已有数据人力成本管理组织与系统数据是否一致。", "CostCfgImportDataOperate_11", "swc-pcs-business");
            CostCfgImportLoggerHelper.putRowEntryError(rowIndex, rowEntryIndex, errorMessage, logCache);
        }
    }

    /**
     * 填充明细值
     *
     * @param seq                分录序号
     * @param sb                 成本维度值拼接
     * @param entryEntityKey     分录标识
     * @param helper             数据库查询辅助类
     * @param hideKeyAndValueMap 隐藏字段值
     * @param jsonObject         行值
     * @param entryEntityColl    单据体
     * @param newAddKeyList      新的列索引
     * @param dynamicObject      动态对象
     */
    private static void setEntryValue(int seq, StringBuilder sb, String entryEntityKey, SWCDataServiceHelper helper,
                                      Map<String, Object> hideKeyAndValueMap, JSONObject jsonObject,
                                      DynamicObjectCollection entryEntityColl,
                                      List<String> newAddKeyList, DynamicObject dynamicObject) {
        // A null collection means the form has no such entry, so the row adds nothing.
        if (null == entryEntityColl) {
            return;
        }
        // The main cost entry and the type entry store the same data under different field names,
        // which are chosen here from the entry key.
        boolean isCostCfg = "costcfgentryentity".equals(entryEntityKey);
        String proportionKey = isCostCfg ? "calcostproportion" : "costcfgtypeproportion";
        String costStruCfgValueKey = isCostCfg ? "coststrucfgvalue" : "coststrutypecfgvalue";
        String hideKey = isCostCfg ? "hidekeyandvalue" : "hidetypekeyandvalue";
        // The entry is created from the header object's metadata for the given entry key, then
        // filled and added at the end.
        DynamicObject costCfgEntryEntity = helper.generateEmptyEntryDynamicObject(dynamicObject, entryEntityKey);
        // 从json数据中将新列的值同步给动态对象
        addNewKeyValue(jsonObject, newAddKeyList, costCfgEntryEntity);
        String proportionStr = jsonObject.getString("proportion");
        // A blank proportion leaves the field unset; text that is not a valid decimal makes the
        // BigDecimal constructor throw NumberFormatException.
        if (SWCStringUtils.isNotEmpty(proportionStr)) {
            // 比例系数
            BigDecimal proportion = new BigDecimal(proportionStr);
            costCfgEntryEntity.set(proportionKey, proportion);
        }
        // 成本维度值，去掉末尾的分隔符
        String costStruCfgValue = sb.toString();
        if (SWCStringUtils.isNotEmpty(costStruCfgValue)) {
            // Every dimension adds a trailing '.', so only the last one is removed: "D01. .X." is
            // stored as "D01. .X".
            costCfgEntryEntity.set(costStruCfgValueKey, costStruCfgValue.substring(0, costStruCfgValue.length() - 1));
        }
        // 隐藏字段值
        if (!CollectionUtils.isEmpty(hideKeyAndValueMap)) {
            // The hidden map is keyed by dimension id and is stored as a JSON object; an empty map
            // leaves the field unset.
            costCfgEntryEntity.set(hideKey, new JSONObject(hideKeyAndValueMap));
        }
        // 分录序号
        costCfgEntryEntity.set("seq", seq);
        entryEntityColl.add(costCfgEntryEntity);
    }

    /**
     * 从json数据中将新列的值同步给动态对象
     *
     * @param jsonObject        行数据
     * @param newAddKeyList     新的列
     * @param costCfgEntryEntity 动态对象
     */
    private static void addNewKeyValue(JSONObject jsonObject, List<String> newAddKeyList, DynamicObject costCfgEntryEntity) {
        // The same new-column list is applied to the header and to each entry; a column is written
        // wherever the target type declares it, possibly both, and a missing cell writes null.
        if (!CollectionUtils.isEmpty(newAddKeyList)) {
            DataEntityPropertyCollection properties = costCfgEntryEntity.getDataEntityType().getProperties();
            for (String key : newAddKeyList) {
                // 必须存在实体对象的字段才保存
                if (properties.containsKey(key)) {
                    Object value = jsonObject.get(key);
                    costCfgEntryEntity.set(key, value);
                }
            }
        }
    }

    /**
     * 赋值隐藏字段信息
     *
     * @param rowIndex           行索引
     * @param sb                 成本维度值拼接
     * @param jsonObject         行值
     * @param hideKeyAndValueMap 隐藏字段
     * @param costTypeNameMap    成本设置类型名称与类型值的映射
     * @param conf               导入参数
     */
    private static void fillCostCfgEntryValue(int rowIndex, StringBuilder sb, JSONObject jsonObject,
                                              Map<String, Object> hideKeyAndValueMap,
                                              Map<String, String> costTypeNameMap, CostCfgImportConfig conf) {
        // 会话中存放的错误日志
        Map<Integer, List<String>> logCache = conf.getLogCache();
        // 导入参数
        CostCfgImportParamEntity costCfgImportParamEntity = conf.getCostCfgImportParamEntity();
        // 成本维度显示字段对象列索引Map
        Map<String, DynamicObject> needShowColumnKeyAndDimDyMap = costCfgImportParamEntity.getNeedShowColumnKeyAndDimensionDyMap();
        // 单据Id
        String billFormId = costCfgImportParamEntity.getBillFormId();
        // 成本维度方案名称
        String costAdaptionName = costCfgImportParamEntity.getCostAdaptionName();
        // 行数据成本类型名称
        String costTypeName = jsonObject.getString("costCfgType");
        // 行数据映射的成本设置类型值
        String costType = costTypeNameMap.get(costTypeName);
        // 成本设置类型为“成本设置”时，需判断成本维度显示字段是否有设置
        if ("1".equals(costType) && CollectionUtils.isEmpty(needShowColumnKeyAndDimDyMap)) {
            int rowEntryIndex = jsonObject.getIntValue("rowIndex");
            if ("pcs_costitemcfg".equals(billFormId)) {
                String errorMessage = ResManager.loadKDString("{0}：未启用薪酬项目成本设置，仅可进行优先成本设置，请确认调整。", "CostCfgImportDataOperate_12", "swc-pcs-business", costAdaptionName);
                CostCfgImportLoggerHelper.putRowEntryError(rowIndex, rowEntryIndex, errorMessage, logCache);
            } else if ("pcs_costdeptcfg".equals(billFormId)) {
                String errorMessage = ResManager.loadKDString("{0}：未启用组织薪酬成本设置，仅可进行兜底成本设置，请确认调整。", "CostCfgImportDataOperate_13", "swc-pcs-business", costAdaptionName);
                CostCfgImportLoggerHelper.putRowEntryError(rowIndex, rowEntryIndex, errorMessage, logCache);
            }
            return;
        }
        // Validates the dimension cells and fills the dimension text and the hidden-value map in
        // one pass.
        initHideKeyAndValueMap(rowIndex, costType, sb, jsonObject, hideKeyAndValueMap, logCache,
                needShowColumnKeyAndDimDyMap, costCfgImportParamEntity);
    }

    /**
     * 根据维度列拼接成本维度值并填充隐藏字段
     *
     * @param rowIndex                     行索引
     * @param costType                     成本设置类型值
     * @param sb                           成本维度值拼接
     * @param jsonObject                   行值
     * @param hideKeyAndValueMap           隐藏字段
     * @param logCache                     错误日志
     * @param needShowColumnKeyAndDimDyMap 成本维度显示字段对象列索引Map
     * @param costCfgImportParamEntity     导入参数
     */
    private static void initHideKeyAndValueMap(int rowIndex, String costType, StringBuilder sb, JSONObject jsonObject,
                                               Map<String, Object> hideKeyAndValueMap, Map<Integer, List<String>> logCache,
                                               Map<String, DynamicObject> needShowColumnKeyAndDimDyMap,
                                               CostCfgImportParamEntity costCfgImportParamEntity) {
        String showDimName = costCfgImportParamEntity.getShowDimName();
        // 列索引和维度对象
        Map<String, DynamicObject> columnKeyAndDimensionDy = costCfgImportParamEntity.getColumnKeyAndDimensionDyMap();
        // 列索引和列名称
        Map<String, String> colKeyNameMap = costCfgImportParamEntity.getColKeyNameMap();
        // Dimension text follows the order of this column map, and each dimension column adds
        // exactly one segment.
        Iterator<Map.Entry<String, String>> iterator = colKeyNameMap.entrySet().iterator();
        // 是否填写了维度值
        boolean hasDimensionValue = false;
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String key = next.getKey();
            // 当前处理的是维度列
            if (key.contains("segment")) {
                DynamicObject dimensionDy = columnKeyAndDimensionDy.get(key);
                // 未匹配到维度对象,跳过此次循环
                if (dimensionDy == null) {
                    // A dimension column with no configured dimension object adds no segment, so
                    // it does not shift the dot positions of the others.
                    continue;
                }
                // For type "1", a value in a dimension not set for display ends the method at
                // once: later columns are not processed, the text is partial, and the
                // at-least-one-value message is not logged.
                if ("1".equals(costType) && !needShowColumnKeyAndDimDyMap.containsKey(key)
                        && SWCStringUtils.isNotEmpty(jsonObject.getString(key))) {
                    int rowEntryIndex = jsonObject.getIntValue("rowIndex");
                    String errorMessage = ResManager.loadKDString("当“成本设置类型”为“成本设置”时，仅可维护{0}。", "CostCfgImportDataOperate_14", "swc-pcs-business", showDimName);
                    CostCfgImportLoggerHelper.putRowEntryError(rowIndex, rowEntryIndex, errorMessage, logCache);
                    return;
                }
                String value;
                // 值类型为1或2时列值为基础资料对象
                String valueType = dimensionDy.getString("costdimension.valuetype");
                long costDimensionId = dimensionDy.getLong("costdimension.id");
                String costDimensionStr = String.valueOf(costDimensionId);
                if ("1".equals(valueType) || "2".equals(valueType)) {
                    String displayProperty = dimensionDy.getString("costdimension.displayproperty");
                    DynamicObject dy = (DynamicObject) jsonObject.get(key);
                    // An empty dimension writes " ." so each dimension keeps its position;
                    // dimensions D01, empty and X give "D01. .X.".
                    if (dy == null) {
                        sb.append(' ').append('.');
                    } else {
                        // 显示属性字段(1编码)
                        if ("1".equals(displayProperty)) {
                            value = dy.getString("number");
                        } else {
                            value = dy.getString("name");
                        }
                        sb.append(value).append('.');
                        String id = dy.getString("id");
                        // 隐藏字段设置对象动态属性id与值
                        if (SWCStringUtils.isNotEmpty(value)) {
                            hasDimensionValue = true;
                            // The hidden value pairs the record id with its shown text, e.g. id
                            // 900 and number D01 under dimension 12 give key "12" and value
                            // "900||D01".
                            hideKeyAndValueMap.put(costDimensionStr, id + "||" + value);
                        }
                    }
                } else {
                    // 其他类型的维度值直接取文本值
                    String columnValue = jsonObject.getString(key);
                    if (SWCStringUtils.isEmpty(columnValue)) {
                        sb.append(' ').append('.');
                    } else {
                        sb.append(columnValue).append('.');
                    }
                    // Text dimensions keep only the text, with no id part, in the hidden map.
                    if (SWCStringUtils.isNotEmpty(columnValue)) {
                        hasDimensionValue = true;
                        hideKeyAndValueMap.put(costDimensionStr, columnValue);
                    }
                }
            }
        }
        // At least one dimension must have a value; a row with only blank dimensions still gets
        // its entry but is reported.
        if (!hasDimensionValue) {
            int rowEntryIndex = jsonObject.getIntValue("rowIndex");
            String errorMessage = ResManager.loadKDString("请至少填写一个人力成本维度值。", "CostCfgImportDataOperate_16", "swc-pcs-business");
            CostCfgImportLoggerHelper.putRowEntryError(rowIndex, rowEntryIndex, errorMessage, logCache);
        }
    }

    /**
     * 赋值成本主信息
     *
     * @param costCfgTypeId                成本对象类型
     * @param dynamicObject                动态对象
     * @param costAdapterDy                成本维度方案数据
     * @param costStruDy                   成本树数据
     * @param importRowEntity              导入信息类
     * @param empIdAndRelMap               员工Id与组织工作关系Id的映射
     */
    private static void fillCostCfgMainInfo(Long costCfgTypeId, DynamicObject dynamicObject,
                                            DynamicObject costAdapterDy, DynamicObject costStruDy,
                                            ImportRowEntity importRowEntity, Map<Long, Long> empIdAndRelMap) {
        // The source cell must already be the resolved object; it is stored as the record's source
        // and read for the employee relation lookup.
        Object sourceDyObj = importRowEntity.getJsonObjectData().get("costCfgNumber");
        Date bsed = importRowEntity.getJsonObjectData().getDate("bsed");
        // The creator is set to the current user for new and updated records alike, so an update
        // replaces the stored creator.
        long userId = RequestContext.get().getCurrUserId();
        // 赋值创建人
        dynamicObject.set("creator", userId);
        // 设置来源类型
        dynamicObject.set("sourcetype", costCfgTypeId);
        // 设置来源对象
        dynamicObject.set("source", sourceDyObj);
        // 成本维度方案
        dynamicObject.set("costadapter", costAdapterDy);
        // 生效日期
        dynamicObject.set("bsed", bsed);
        // 成本树
        dynamicObject.set("coststru", costStruDy);
        // For employee settings the relation id comes from the map built from the source ids; an
        // employee missing from that map gets null.
        if (SWCCostConstants.COST_TYPE_EMP.longValue() == costCfgTypeId.longValue()) {
            // 员工成本设置设置组织工作关系
            DynamicObject sourceDy = (DynamicObject) sourceDyObj;
            Long empPosOrgRelId = empIdAndRelMap.get(sourceDy.getLong("id"));
            dynamicObject.set("empposorgrel", empPosOrgRelId);
        }
        // For salary file item settings the resolved salary file object is stored in creatorobj.
        if (SWCCostConstants.COST_TYPE_SALARYFILEITEM.longValue() == costCfgTypeId.longValue()) {
            // 成本项目设置设置员工薪资档案
            dynamicObject.set("creatorobj", importRowEntity.getJsonObjectData().get("salaryFileNumber"));
        }
    }

    /**
     * 获取已保存的成本设置对象，不存在时生成新对象并赋值提前生成的id
     *
     * @param billFormId         单据编号
     * @param rowKey             行业务标志
     * @param helper             数据查询辅助类
     * @param i                  行值
     * @param genLongIds         提前生成的id
     * @param keyAndCostCfgDyMap 已保存的单据动态对象
     * @param orgDyObj           导入的创建组织
     */
    private static DynamicObject fillCostCfgDyId(String billFormId, String rowKey, SWCDataServiceHelper helper,
                                                 int i, long[] genLongIds, Map<String, DynamicObject> keyAndCostCfgDyMap,
                                                 Object orgDyObj) {
        // 已保存的单据
        DynamicObject dynamicObject = keyAndCostCfgDyMap.get(rowKey);
        // No saved record for the key: a blank object gets the pre-reserved id at this row's index
        // and the imported organization.
        if (dynamicObject == null) {
            // 如果未获取到要更新的单据,生成一个空的单据
            dynamicObject = helper.generateEmptyDynamicObject();
            dynamicObject.set("id", genLongIds[i]);
            dynamicObject.set("createorg", orgDyObj);
        } else {
            // 单据存在,明细信息需重置（明细不一定一一相同）
            DynamicObjectCollection costCfgEntryList = dynamicObject.getDynamicObjectCollection("costcfgentryentity");
            // Entries are rebuilt from the import, so the old ones are removed first; otherwise
            // re-importing would stack duplicate lines.
            costCfgEntryList.clear();
            // Type entries are cleared only for the department and item forms, the same forms for
            // which fillCostCfgEntryInfo fills them.
            if ("pcs_costdeptcfg".equals(billFormId) || "pcs_costitemcfg".equals(billFormId)) {
                DynamicObjectCollection costCfgTypeEntryList = dynamicObject.getDynamicObjectCollection("costcfgtypeentryentity");
                costCfgTypeEntryList.clear();
            }
        }
        return dynamicObject;
    }
}
