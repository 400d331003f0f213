/*
 * Takes a batch of cost configuration records as maps, checks them, turns them into department or
 * employee cost configuration entities and saves them, then writes a success flag and message into
 * each record and into the request map. saveCostCfg drives the flow. getQueryInfo loads, in a
 * single pass over the batch, the organisations, adapter, existing configurations, source
 * documents and dimension values the records refer to. The validator picks the records that pass,
 * and doSave groups them by operate code and source type, running the add group before the update
 * group. Each group is built into dynamic objects, run through save_validate, then split by stored
 * status into plain saves and history-version saves. Failures collect in errorMessageMap keyed by
 * configuration id, which is why generated ids are written back into the records before
 * setDealMessage reads them at the end.
 */
package kd.swc.pcs.business.costcfg;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.service.CostCfgInterfaceValidatorService;
import kd.swc.pcs.business.costcommon.CostCommonHelper;
import kd.swc.pcs.business.vo.CostCfgInterfaceQueryInfo;

import org.apache.commons.collections.MapUtils;

public class CostCfgInterfaceHelper {
    private static final Log LOG = LogFactory.getLog(CostCfgInterfaceHelper.class);

    /**
     * Failure messages keyed by cost configuration id, filled by dealOperationResult and
     * setMessageByResponse and read by the filter in saveOrUpdateCostCfgByType and by
     * setDealMessage. The map is never cleared, so messages from an earlier call on the same
     * instance stay in it.
     */
    private Map<Long, String> errorMessageMap = new HashMap<>();

    /**
     * Returns null for a null request. Otherwise it changes and returns the same map: success
     * starts as TRUE and is switched to FALSE with a message by any early exit. The early exits
     * are empty data, more than 10000 records, and records that name more than one cost adapter,
     * which is the case where getQueryInfo returns null. The outcome for each record is written
     * into that record of the data list, so the caller reads per-record results from the list it
     * passed in.
     */
    public Map<String, Object> saveCostCfg(Map<String, Object> param) {
        if (null == param) {
            return null;
        }
        param.put("success", Boolean.TRUE);
        List<Map<String, Object>> data = (List<Map<String, Object>>) param.get("data");

        if (CollectionUtils.isEmpty(data)) {
            addErrorMessage(param, "data is empty!");
            return param;
        }
        // The limit is inclusive: exactly 10000 records are processed, and 10001 are rejected
        // without any query.
        if (data.size() > 10000) {
            addErrorMessage(param, "data size over 10000");
            return param;
        }
        List<Map<String, Object>> successList = null;
        try {
            LOG.info("CostCfgInterfaceHelper saveCostCfg getQueryMap begin");
            CostCfgInterfaceQueryInfo queryInfo = getQueryInfo(data);
            if (queryInfo == null) {
                String message = ResManager.loadKDString("每次仅支持处理一个人力成本维度方案的数据，请检查确认。",
                        "CostCfgInterfaceHelper_1", "swc-pcs-business");
                addErrorMessage(param, message);
                return param;
            }
            LOG.info("CostCfgInterfaceHelper saveCostCfg getCheckPassData begin");
            CostCfgInterfaceValidatorService service = new CostCfgInterfaceValidatorService();
            // Only the records in the returned list go on to doSave. Every later step, including
            // the final success marking, works on this list and not on the full data.
            successList = service.getCheckPassData(data, queryInfo);
            LOG.info("CostCfgInterfaceHelper saveCostCfg doSave begin");
            doSave(successList, queryInfo);
        } catch (Exception exp) {
            LOG.error("CostCfgInterfaceHelper error", exp);
            if (!CollectionUtils.isEmpty(successList)) {
                for (Map<String, Object> record : successList) {
                    addErrorMessage(record, "Execution failure!");
                }
            }
            addErrorMessage(param, "Execution failure!" + exp.getMessage());
            return param;
        }
        LOG.info("CostCfgInterfaceHelper saveCostCfg doSave end");
        return param;
    }

    /**
     * 数据保存
     *
     * @param successList
     */
    private void doSave(List<Map<String, Object>> successList, CostCfgInterfaceQueryInfo queryInfo) {
        if (CollectionUtils.isEmpty(successList)) {
            return;
        }
        Map<Long, List<Map<String, Object>>> waitSaveDataMap = new HashMap<>(16);
        Map<Long, List<Map<String, Object>>> waitUpdateDataMap = new HashMap<>(16);
        LOG.info("CostCfgInterfaceHelper doSave sortDataBySourceType begin");
        sortDataBySourceType(successList, waitSaveDataMap, waitUpdateDataMap);
        LOG.info("CostCfgInterfaceHelper doSave saveOrUpdateCostCfgByType begin");
        // 先新增数据
        saveOrUpdateCostCfgByType(queryInfo, waitSaveDataMap);
        // 后更新数据
        saveOrUpdateCostCfgByType(queryInfo, waitUpdateDataMap);
        LOG.info("CostCfgInterfaceHelper doSave saveOrUpdateCostCfgByType end");
        // Must run last. The ids it looks up are those fillCostCfgDyId wrote into the records
        // during conversion.
        setDealMessage(successList);
    }

    /**
     * 处理信息，设置最终的结果
     */
    private void setDealMessage(List<Map<String, Object>> successList) {
        for (Map<String, Object> record : successList) {
            Long id = MapUtils.getLong(record, "id");
            String errorMessage = errorMessageMap.get(id);
            if (SWCStringUtils.isEmpty(errorMessage)) {
                record.put("success", Boolean.TRUE);
                continue;
            }
            addErrorMessage(record, errorMessage);
        }
    }

    /**
     * 构造数据进行保存
     *
     * @param queryInfo
     * @param waitDataMap
     */
    private void saveOrUpdateCostCfgByType(CostCfgInterfaceQueryInfo queryInfo,
                                           Map<Long, List<Map<String, Object>>> waitDataMap) {
        if (CollectionUtils.isEmpty(waitDataMap)) {
            return;
        }
        Long costStruId = queryInfo.getCostStruId();
        Map<Long, Map<Long, DynamicObject>> sourceTypeAndCostIdDyMap = queryInfo.getSourceTypeAndCostIdDyMap();
        Iterator<Map.Entry<Long, List<Map<String, Object>>>> iterator = waitDataMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, List<Map<String, Object>>> next = iterator.next();
            Long sourceTypeId = next.getKey();
            List<Map<String, Object>> valueList = next.getValue();
            // 转换成动态对象
            List<DynamicObject> dynamicObjects = dataConvertToCostCfgDy(sourceTypeId, valueList, queryInfo);
            // 进行数据校验
            executeOp("save_validate", dynamicObjects);
            // Objects that failed the check are dropped, so none of them is saved below.
            dynamicObjects = dynamicObjects.stream()
                    .filter(dy -> SWCStringUtils.isEmpty(errorMessageMap.get(dy.getLong("id")))).collect(Collectors.toList());
            // Gives pcs_costdeptcfg or pcs_costempcfg. For any other source type it gives an empty
            // string.
            String billFormId = getCostCfgFormIdByType(sourceTypeId);
            // 根据类型来区分执行保存还是更新
            Map<Long, DynamicObject> keyAndCostCfgDyMap = sourceTypeAndCostIdDyMap.get(sourceTypeId);
            batchDealData(dynamicObjects, keyAndCostCfgDyMap, billFormId, costStruId);
        }
    }

    /**
     * 按单据类型来区分
     *
     * @param successList
     * @param waitSaveDataMap
     * @param waitUpdateDataMap
     */
    private void sortDataBySourceType(List<Map<String, Object>> successList,
                                      Map<Long, List<Map<String, Object>>> waitSaveDataMap,
                                      Map<Long, List<Map<String, Object>>> waitUpdateDataMap) {
        for (Map<String, Object> record : successList) {
            // 操作类型
            String operateType = MapUtils.getString(record, "operate");
            // 单据类型
            Long sourceTypeId = MapUtils.getLong(record, "sourcetype");
            if ("1".equals(operateType)) {
                mergeData(sourceTypeId, record, waitSaveDataMap);
            } else if ("2".equals(operateType)) {
                mergeData(sourceTypeId, record, waitUpdateDataMap);
            }
        }
    }

    /**
     * Appends the record to the list for its source type, creating the list on first use. The put
     * stores the same list again when one already existed.
     */
    private void mergeData(Long sourceTypeId, Map<String, Object> record,
                           Map<Long, List<Map<String, Object>>> waitDataMap) {
        List<Map<String, Object>> dataList = waitDataMap.get(sourceTypeId);
        if (CollectionUtils.isEmpty(dataList)) {
            dataList = new ArrayList<>();
        }
        dataList.add(record);
        waitDataMap.put(sourceTypeId, dataList);
    }

    /**
     * 获取员工和主职职位信息的关系
     *
     * @param sourceTypeAndActualIdDyMap
     * @return
     */
    private Map<Long, Long> getEmpAndPosOrgRelMap(Map<Long, Map<Long, DynamicObject>> sourceTypeAndActualIdDyMap) {
        Map<Long, Long> empIdAndRelMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(sourceTypeAndActualIdDyMap)) {
            return empIdAndRelMap;
        }
        Map<Long, DynamicObject> costTypeEmpSourceIdMap = sourceTypeAndActualIdDyMap.get(SWCCostConstants.COST_TYPE_EMP);
        if (CollectionUtils.isEmpty(costTypeEmpSourceIdMap)) {
            return empIdAndRelMap;
        }
        Set<Long> sourceIds = costTypeEmpSourceIdMap.keySet();
        // 获取主职在职的关系
        return CostCfgExportHelper.getEmpAndPosOrgRelMap(new ArrayList<>(sourceIds), SWCCostConstants.COST_TYPE_EMP);
    }

    /**
     * 数据转换成动态对象
     *
     * @param sourceTypeId
     * @param valueList
     * @param queryInfo
     */
    private List<DynamicObject> dataConvertToCostCfgDy(Long sourceTypeId, List<Map<String, Object>> valueList,
                                                       CostCfgInterfaceQueryInfo queryInfo) {
        Map<Long, Map<Long, DynamicObject>> sourceTypeAndActualIdDyMap = queryInfo.getSourceTypeAndActualIdDyMap();
        // This reads the employee-type sources whatever sourceTypeId is, so the relation lookup
        // also runs for the department group, where fillCostCfgMainInfo does not use it.
        Map<Long, Long> empIdAndRelMap = getEmpAndPosOrgRelMap(sourceTypeAndActualIdDyMap);
        Map<Long, DynamicObject> orgMap = queryInfo.getOrgMap();
        Map<Long, Map<Long, DynamicObject>> sourceTypeAndCostIdDyMap = queryInfo.getSourceTypeAndCostIdDyMap();
        Map<Long, Map<Long, DynamicObject>> entryDimDyColumnAndIdDyMap = queryInfo.getEntryDimDyColumnAndIdDyMap();
        Long costStruId = queryInfo.getCostStruId();
        // 查询成本要素表
        DynamicObjectCollection dimensionDyColl = CostCommonHelper.getCostStruDimById(costStruId);
        Map<Long, DynamicObject> sourceIdAndDyMap = sourceTypeAndActualIdDyMap.get(sourceTypeId);
        Map<Long, DynamicObject> keyAndCostCfgDyMap = sourceTypeAndCostIdDyMap.get(sourceTypeId);
        DynamicObject costAdapterDy = queryInfo.getCostAdapterDy();
        DynamicObject costStruDy = queryInfo.getCostStruDy();
        String billFormId = getCostCfgFormIdByType(sourceTypeId);

        // 批量生成成本配置id
        long[] genLongIds = ORM.create().genLongIds(billFormId, valueList.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper(billFormId);
        List<DynamicObject> costCfgDyList = new ArrayList<>(10);

        for (int i = 0; i < valueList.size(); i++) {
            // The index i must match the record's position so that fillCostCfgDyId takes the id
            // reserved for this record.
            Map<String, Object> record = valueList.get(i);
            // 组织
            Long orgId = MapUtils.getLong(record, "org");
            DynamicObject orgDy = orgMap.get(orgId);
            // 成本配置ID
            Long id = MapUtils.getLong(record, "id");
            DynamicObject dynamicObject = fillCostCfgDyId(billFormId, helper, i, genLongIds,
                    keyAndCostCfgDyMap, orgDy, id, record);
            // 新任职时间
            Date bsed = getDate(record);
            Long sourceId = MapUtils.getLong(record, "source");
            // 单据
            DynamicObject sourceDy = sourceIdAndDyMap.get(sourceId);
            // 成本配置主信息
            fillCostCfgMainInfo(sourceTypeId, dynamicObject, costAdapterDy, costStruDy, empIdAndRelMap, bsed, sourceDy);
            // 成本配置entry
            fillCostCfgEntryInfo(sourceTypeId, helper, dynamicObject, dimensionDyColl, record,
                    entryDimDyColumnAndIdDyMap);
            costCfgDyList.add(dynamicObject);
        }
        return costCfgDyList;
    }

    /**
     * 获取新任职开始时间
     *
     * @param record
     * @return
     */
    private Date getDate(Map<String, Object> record) {
        Object bsedObj = MapUtils.getObject(record, "bsed");
        Date bsedDate = null;
        if (bsedObj instanceof Date) {
            bsedDate = (Date) bsedObj;
        } else if (bsedObj instanceof Long) {
            Long bsedDateL = (Long) bsedObj;
            bsedDate = new Date(bsedDateL);
        } else if (bsedObj instanceof String) {
            String bsedStr = String.valueOf(bsedObj);
            try {
                bsedDate = SWCDateTimeUtils.parseDate(bsedStr, "yyyy-MM-dd");
            } catch (ParseException e) {
                LOG.error("CostCfgInterfaceHelper getDate parseDate error", e.getMessage());
            }
        }
        // 只保留年月日
        try {
            String dateStr = SWCDateTimeUtils.format(bsedDate, "yyyy-MM-dd");
            bsedDate = SWCDateTimeUtils.parseDate(dateStr);
        } catch (ParseException e) {
            LOG.error("CostCfgInterfaceHelper format parseDate error", e.getMessage());
        }
        return bsedDate;
    }

    /**
     * 成本配置entity
     *
     * @param sourceTypeId           成本配置类型
     * @param helper                 单据动态对象服务
     * @param dynamicObject          成本配置动态
     * @param dimensionDyColl        成本要素结构
     * @param record                 导入数据
     * @param entryDimDyColumnAndIdDyMap
     */
    private void fillCostCfgEntryInfo(Long sourceTypeId, SWCDataServiceHelper helper, DynamicObject dynamicObject,
                                      DynamicObjectCollection dimensionDyColl, Map<String, Object> record,
                                      Map<Long, Map<Long, DynamicObject>> entryDimDyColumnAndIdDyMap) {
        // 成本配置
        DynamicObjectCollection entryEntityColl = dynamicObject.getDynamicObjectCollection("costcfgentryentity");
        // 需要显示的成本要素结构
        DynamicObjectCollection needShowDimensionColl
                = CostCfgHelper.getNeedShowDimensionColl(sourceTypeId, "COST", dimensionDyColl);
        // 获取成本要素分配打平数据
        List<Map<String, Object>> costCfgEntryList = getCostCfgEntryList(record);
        for (int i = 0; i < costCfgEntryList.size(); i++) {
            Map<String, Object> entryRecord = costCfgEntryList.get(i);
            // 组装显示数据
            StringBuilder sb = new StringBuilder();
            Map<String, Object> hideKeyAndValueMap = new HashMap<>(16);
            // "1" makes initHideKeyAndValueMap read the record's coststrucfgvalue map; the type
            // entry passes "3", which selects coststrutypecfgvalue.
            initHideKeyAndValueMap(sb, entryRecord, hideKeyAndValueMap, entryDimDyColumnAndIdDyMap,
                    needShowDimensionColl, "1");
            // 填充值
            setEntryValue(i + 1, "costcfgentryentity", sb, helper, hideKeyAndValueMap,
                    entryRecord, entryEntityColl);
        }
        // 类型为部门
        if (SWCCostConstants.COST_TYPE_DEPT.equals(sourceTypeId)) {
            // 成本配置
            DynamicObjectCollection entryTypeEntityColl = dynamicObject.getDynamicObjectCollection("costcfgtypeentryentity");
            // 需要显示的成本要素结构
            DynamicObjectCollection typeNeedShowDimensionColl
                    = CostCfgHelper.getNeedShowDimensionColl(sourceTypeId, "DEFAULT", dimensionDyColl);
            List<Map<String, Object>> costCfgTypeEntryList = getCostCfgTypeEntryList(record);
            for (int i = 0; i < costCfgTypeEntryList.size(); i++) {
                Map<String, Object> entryRecord = costCfgTypeEntryList.get(i);
                // 组装显示数据
                StringBuilder sb = new StringBuilder();
                Map<String, Object> hideKeyAndValueMap = new HashMap<>(16);
                initHideKeyAndValueMap(sb, entryRecord, hideKeyAndValueMap, entryDimDyColumnAndIdDyMap,
                        typeNeedShowDimensionColl, "3");
                setEntryValue(i + 1, "costcfgtypeentryentity", sb, helper, hideKeyAndValueMap,
                        entryRecord, entryTypeEntityColl);
            }
        }
    }

    /**
     * 填充一条数据到entry中
     *
     * @param seq              序号
     * @param entryEntityKey   entry分录字段标识
     * @param sb               成本结构维度的值
     * @param helper           单据动态对象服务
     * @param hideKeyAndValueMap 需要存入隐藏
     * @param record           打平数据
     * @param entryEntityColl  成本配置分录
     */
    private void setEntryValue(int seq, String entryEntityKey, StringBuilder sb, SWCDataServiceHelper helper,
                               Map<String, Object> hideKeyAndValueMap, Map<String, Object> record,
                               DynamicObjectCollection entryEntityColl) {
        if (entryEntityColl == null) {
            return;
        }
        boolean isCostCfg = "costcfgentryentity".equals(entryEntityKey);
        //key,hidekeyandvalue分录隐藏存储字段 ,成本要素结构的值
        String proportionKey = isCostCfg ? "calcostproportion" : "costcfgtypeproportion";
        String costStruCfgValueKey = isCostCfg ? "coststrucfgvalue" : "coststrutypecfgvalue";
        String hideKey = isCostCfg ? "hidekeyandvalue" : "hidetypekeyandvalue";

        //产生一个分录单据
        DynamicObject costCfgEntryEntity = helper.generateEmptyEntryDynamicObject(entryEntityKey);
        //分摊比例
        String proportionStr = MapUtils.getString(record, "calcostproportion");
        String entityName = helper.getEntityName();
        //部门归集默认存100
        if (!isCostCfg && "pcs_costdeptcfg".equals(entityName)) {
            proportionStr = "100";
        }
        if (SWCStringUtils.isNotEmpty(proportionStr)) {
            BigDecimal proportion = new BigDecimal(proportionStr);
            costCfgEntryEntity.set(proportionKey, proportion);
        }

        //成本结构维度的显示值
        String costStruCfgValue = sb.toString();
        if (SWCStringUtils.isNotEmpty(costStruCfgValue)) {
            // Every dimension value is followed by '.', so the last character is cut off: "A.B."
            // is stored as "A.B".
            costCfgEntryEntity.set(costStruCfgValueKey, costStruCfgValue.substring(0, costStruCfgValue.length() - 1));
        }
        //成本结构维度ID||值
        if (!CollectionUtils.isEmpty(hideKeyAndValueMap)) {
            // Stored as a JSON object mapping dimension id to "valueId||displayValue", as built by
            // initHideKeyAndValueMap.
            costCfgEntryEntity.set(hideKey, new JSONObject(hideKeyAndValueMap));
        }
        //序号
        costCfgEntryEntity.set("seq", seq);
        entryEntityColl.add(costCfgEntryEntity);
    }

    /**
     * 初始化成本要素结构显示值
     *
     * @param sb
     * @param entryRecord
     * @param hideKeyAndValueMap
     * @param entryDimDyColumnAndIdDyMap
     * @param dimensionDyColl
     * @param costType
     */
    private void initHideKeyAndValueMap(StringBuilder sb, Map<String, Object> entryRecord,
                                        Map<String, Object> hideKeyAndValueMap,
                                        Map<Long, Map<Long, DynamicObject>> entryDimDyColumnAndIdDyMap,
                                        DynamicObjectCollection dimensionDyColl, String costType) {
        for (DynamicObject dimensionDy : dimensionDyColl) {
            //成本要素结构对应的维度ID
            long dimId = dimensionDy.getLong("costdimension.id");
            Map<String, Object> costStruCfgValueMap;
            if ("1".equals(costType)) {
                // The same map is fetched again for each dimension. It depends only on entryRecord
                // and costType, not on the loop variable.
                costStruCfgValueMap = getCostStruCfgValue(entryRecord);
            } else {
                costStruCfgValueMap = getCostStruTypeCfgValue(entryRecord);
            }
            Object dimValueObj = costStruCfgValueMap.get(String.valueOf(dimId));
            if (dimValueObj == null) {
                continue;
            }
            //维度ID取出的值
            String dimValue = String.valueOf(dimValueObj);
            //维度的数据集合
            Map<Long, DynamicObject> dimIdValueAndDyMap = entryDimDyColumnAndIdDyMap.get(dimId);
            if (CollectionUtils.isEmpty(dimIdValueAndDyMap)) {
                continue;
            }
            // Long.valueOf throws NumberFormatException on a non-numeric value. The validator has
            // already failed every record with such a value, so none reaches this parse.
            DynamicObject dynamicObject = dimIdValueAndDyMap.get(Long.valueOf(dimValue));
            //维度的属性信息
            String valueType = dimensionDy.getString("costdimension.valuetype");
            String costDimensionStr = String.valueOf(dimId);
            // Only base-data and assistant-data dimensions add to the display string. These are
            // the same two value types for which getDimIdAndBillNumberMap preloads data.
            if ("1".equals(valueType) || "2".equals(valueType)) {
                //数据源类型是基础资料时
                //没有找到
                if (dynamicObject == null) {
                    sb.append(' ').append('.');
                } else {
                    String displayProperty = dimensionDy.getString("costdimension.displayproperty");
                    String value;
                    //名称属性为编码，显示值取编码字段；为名称时，显示名称字段
                    if ("1".equals(displayProperty)) {
                        value = dynamicObject.getString("number");
                    } else {
                        value = dynamicObject.getString("name");
                    }
                    sb.append(value).append('.');
                    String id = dynamicObject.getString("id");
                    // An id whose display field is empty still gets a '.' in the display string
                    // but no hidden entry.
                    if (SWCStringUtils.isNotEmpty(value)) {
                        hideKeyAndValueMap.put(costDimensionStr, id + "||" + value);
                    }
                }
            }
        }
    }

    /**
     * 成本结果维度的值
     *
     * @param entryRecord
     * @return
     */
    public static Map<String, Object> getCostStruCfgValue(Map<String, Object> entryRecord) {
        return getCostStruCfgByType(entryRecord, "coststrucfgvalue");
    }

    /**
     * 成本结果类型维度的值
     *
     * @param entryRecord
     * @return
     */
    public static Map<String, Object> getCostStruTypeCfgValue(Map<String, Object> entryRecord) {
        return getCostStruCfgByType(entryRecord, "coststrutypecfgvalue");
    }

    /**
     * Only a HashMap instance is accepted; LinkedHashMap passes because it extends HashMap. Any
     * other Map type, such as a TreeMap, is treated as absent and gives a new empty map. An
     * accepted map is returned as the record's own instance, not a copy.
     */
    private static Map<String, Object> getCostStruCfgByType(Map<String, Object> entryRecord, String costStruCfgValueKey) {
        // 维度值
        Object costStruCfgValueObj = entryRecord.get(costStruCfgValueKey);
        Map<String, Object> costStruCfgValueMap = new HashMap<>(16);
        if (costStruCfgValueObj instanceof HashMap) {
            costStruCfgValueMap = (HashMap) costStruCfgValueObj;
        }
        return costStruCfgValueMap;
    }

    /**
     * 组装成本配置主信息
     *
     * @param costCfgTypeId 成本配置类型
     * @param dynamicObject 成本配置动态对象
     * @param costAdapterDy 成本适配器动态对象
     * @param costStruDy    成本结构动态对象
     * @param empIdAndRelMap    员工关联单据动态
     * @param bsed          新任职开始时间
     * @param sourceDy      关联单据
     */
    private void fillCostCfgMainInfo(Long costCfgTypeId, DynamicObject dynamicObject, DynamicObject costAdapterDy,
                                     DynamicObject costStruDy, Map<Long, Long> empIdAndRelMap,
                                     Date bsed, DynamicObject sourceDy) {
        // 创建人
        long userId = RequestContext.get().getCurrUserId();
        dynamicObject.set("creator", userId);
        // 成本配置类型
        dynamicObject.set("sourcetype", costCfgTypeId);
        // 关联单据
        dynamicObject.set("source", sourceDy);
        //成本适配器
        dynamicObject.set("costadapter", costAdapterDy);
        //新任职开始时间
        dynamicObject.set("bsed", bsed);
        //成本结构
        dynamicObject.set("coststru", costStruDy);
        // 类型为员工，填充员工和主职职位信息的关系
        if (SWCCostConstants.COST_TYPE_EMP.equals(costCfgTypeId)) {
            Long empPosOrgRelId = empIdAndRelMap.get(sourceDy.getLong("id"));
            dynamicObject.set("empposorgrel", empPosOrgRelId);
        }
    }

    /**
     * 填充成本配置ID
     *
     * @param helper         单据动态对象服务
     * @param i              序号
     * @param genLongIds     成本配置ID
     * @param keyAndCostCfgDyMap 原单据
     * @param orgDyObj       取出的组织数据
     * @param id             导入的成本ID
     * @param record         打平导入
     * @return
     */
    private DynamicObject fillCostCfgDyId(String billFormId, SWCDataServiceHelper helper, int i, long[] genLongIds,
                                          Map<Long, DynamicObject> keyAndCostCfgDyMap,
                                          DynamicObject orgDyObj, Long id, Map<String, Object> record) {
        // 没有ID,生成新ID
        if (SWCObjectUtils.isEmpty(id)) {
            id = genLongIds[i];
            // 将ID放到导入数据中，用于校验
            record.put("id", id);
        }
        // 原单据
        DynamicObject dynamicObject = keyAndCostCfgDyMap.get(id);
        // 没有权限的，包括没有权限以及不存在
        if (dynamicObject == null) {
            dynamicObject = helper.generateEmptyDynamicObject();
            dynamicObject.set("id", id);
            // 创建组织
            dynamicObject.set("createorg", orgDyObj);
        } else {
            // 成本配置分录
            DynamicObjectCollection costCfgEntryList = dynamicObject.getDynamicObjectCollection("costcfgentryentity");
            // The loaded instance is changed in place. batchDealData later reads the status from
            // this same instance through keyAndCostCfgDyMap.
            costCfgEntryList.clear();
            if ("pcs_costdeptcfg".equals(billFormId)) {
                // 成本配置分录
                DynamicObjectCollection costCfgTypeEntryList
                        = dynamicObject.getDynamicObjectCollection("costcfgtypeentryentity");
                costCfgTypeEntryList.clear();
            }
        }
        return dynamicObject;
    }

    /**
     * 执行操作
     *
     * @param opName                执行的操作
     * @param costCfgDealResultList 待处理数据
     */
    private void executeOp(String opName, List<DynamicObject> costCfgDealResultList) {
        if (CollectionUtils.isEmpty(costCfgDealResultList)) {
            return;
        }
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isimport", "2");
        operateOption.setVariableValue("hasRight", "true");
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperationResult operationResult = opImpl.localInvokeOperation(opName,
                costCfgDealResultList.toArray(new DynamicObject[]{}), operateOption);
        dealOperationResult(costCfgDealResultList, operationResult);
    }

    /**
     * 处理操作结果
     *
     * @param costCfgDealResultList
     * @param operationResult
     */
    private void dealOperationResult(List<DynamicObject> costCfgDealResultList, OperationResult operationResult) {
        //执行失败则通过Map记录失败的内容，后面用于校验
        if (!operationResult.isSuccess()) {
            List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo operateInfo : operateInfos) {
                long id = Long.parseLong(String.valueOf(operateInfo.getPkValue()));
                errorMessageMap.put(id, operateInfo.getMessage());
            }
            //外层捕获异常兜底
            String msg = operationResult.getMessage();
            if (CollectionUtils.isEmpty(operateInfos) && SWCStringUtils.isNotEmpty(msg)) {
                for (DynamicObject costCfgDy : costCfgDealResultList) {
                    long id = costCfgDy.getLong("id");
                    errorMessageMap.put(id, msg);
                }
            }
        }
    }

    /**
     * 历史版本保存/保存
     * 批量保存数据
     */
    private void batchDealData(List<DynamicObject> costCfgDealResultList, Map<Long, DynamicObject> keyAndCostCfgDyMap,
                               String billFormId, Long costStruId) {
        if (CollectionUtils.isEmpty(costCfgDealResultList)) {
            return;
        }
        // 忽略字段
        Set<String> ignoreKeysSet = getIgnoreKeysSet();
        List<DynamicObject> needSaveAddList = new ArrayList<>(10);
        List<DynamicObject> needSaveUpdateList = new ArrayList<>(10);
        List<DynamicObject> newHisDys = new ArrayList<>(10);
        List<DynamicObject> newHisCostCfgDys = new ArrayList<>(10);
        // 成本分段表
        DynamicObjectCollection costSegTypeStoreDyList = new DynamicObjectCollection();
        SWCDataServiceHelper costSegStoreHelper = new SWCDataServiceHelper("pcs_costsegstore");
        // 成本结构维度ID-key bos_entryentity 对应的编码
        Map<Long, String> costStruDimensionIdMap = CostCfgHelper.getCostStruDimensionIdStorageNumberMap(costStruId);
        String costSourceType = CostCfgHelper.getCostType(billFormId);
        for (DynamicObject currEntityDyObj : costCfgDealResultList) {
            long id = currEntityDyObj.getLong("id");
            // For an existing configuration this is the same instance as currEntityDyObj, because
            // fillCostCfgDyId reused the loaded object.
            DynamicObject dbDynamicObj = keyAndCostCfgDyMap.get(id);
            // 执行新增
            if (dbDynamicObj == null) {
                // 执行新增成本配置
                needSaveAddList.add(currEntityDyObj);
                continue;
            }

            String status = dbDynamicObj.getString("status");
            // 已保存和重新分配
            if ("A".equals(status) || "B".equals(status)) {
                needSaveUpdateList.add(currEntityDyObj);
                // 历史版本状态
            } else if ("C".equals(status)) {
                // 创建一个单据
                SWCDataServiceHelper serviceHelper
                        = new SWCDataServiceHelper(dbDynamicObj.getDataEntityType().getName());
                DynamicObject hisDyn = serviceHelper.generateEmptyDynamicObject();
                // srcDynamicObj补全公共、必填字段
                SWCHisBaseDataHelper.transferDynamicObject(dbDynamicObj, hisDyn, null, null);
                // 根据Key补全
                SWCHisBaseDataHelper.transferDynamicObject(currEntityDyObj, hisDyn, ignoreKeysSet, null);
                // 新单状态改为历史态
                hisDyn.set("status", "C");
                // 新单标识指向老单的id(老单id不会改变)
                hisDyn.set("boid", dbDynamicObj.get("id"));
                Date firstBsed = currEntityDyObj.getDate("firstbsed");
                Date bsed = currEntityDyObj.getDate("bsed");
                //如果数据库的firstbsed比'历史版本默认生效日期bsed'时间小,历史版本firstbsed取bsed
                if (firstBsed != null && bsed != null && SWCDateTimeUtils.dayBefore(bsed, firstBsed)) {
                    hisDyn.set("firstbsed", bsed);
                }
                // Segment rows are collected only for history versions, and saved together after
                // the history save when it reports no error.
                CostCfgHelper.fillCostSegmentInfo("costCfg", "1", costSegStoreHelper,
                        hisDyn, costStruDimensionIdMap, costSegTypeStoreDyList);
                // Only the department form also has type-entry segment rows, which are built with
                // the cost type of the form.
                if ("pcs_costdeptcfg".equals(billFormId)) {
                    // 保存维度类型维度对应的信息
                    CostCfgHelper.fillCostSegmentInfo("costCfgType",
                            costSourceType, costSegStoreHelper, hisDyn,
                            costStruDimensionIdMap, costSegTypeStoreDyList);
                }
                newHisDys.add(hisDyn);
                newHisCostCfgDys.add(currEntityDyObj);
            }
        }
        // 执行新增
        executeOp("save", needSaveAddList);
        // 执行保存
        executeOp("save", needSaveUpdateList);
        // 保存历史版本
        HisResponse<VersionChangeRespData> response = BaseDataHisHelper.saveNoTimeVersion(
                newHisDys.toArray(new DynamicObject[newHisDys.size()]), true);
        // 保存成本段表
        if (response == null || SWCStringUtils.isEmpty(response.getErrorMessage())) {
            costSegStoreHelper.save(costSegTypeStoreDyList);
        }
        // 处理历史版本结果
        setMessageByResponse(response, newHisCostCfgDys);
    }

    /**
     * A history-save error message is given to every object that took the history path in this
     * group. Objects saved through executeOp are left untouched, and a null response records
     * nothing.
     */
    private void setMessageByResponse(HisResponse<VersionChangeRespData> response,
                                      List<DynamicObject> newHisCostCfgDys) {
        if (response != null && SWCStringUtils.isNotEmpty(response.getErrorMessage())) {
            String errorMessage = response.getErrorMessage();
            for (DynamicObject costCfgDy : newHisCostCfgDys) {
                long id = costCfgDy.getLong("id");
                errorMessageMap.put(id, errorMessage);
            }
        }
    }

    /**
     * 获取忽略字段
     *
     * @return
     */
    private Set<String> getIgnoreKeysSet() {
        return Sets.newHashSetWithExpectedSize(6);
    }

    /**
     * 获取相关数据
     *
     * @param data
     * @return
     */
    private CostCfgInterfaceQueryInfo getQueryInfo(List<Map<String, Object>> data) {
        //组织
        Set<Long> orgIdSet = new HashSet<>(16);
        //成本配置
        List<Long> costCfgIds = new ArrayList<>(data.size());
        //成本适配器
        Set<Long> costAdapterIdSet = new HashSet<>(data.size());
        //单据类型对应的单据ID
        Map<Long, List<Long>> sourceTypeAndSourceIdMap = new HashMap<>(16);
        //成本要素设置对应的维度和维度值的ID
        Map<Long, Set<Long>> entryDimAndDimValueIdMap = new HashMap<>(16);
        for (Map<String, Object> record : data) {
            // 获取组织
            Long orgId = MapUtils.getLong(record, "org");
            if (!SWCObjectUtils.isEmpty(orgId)) {
                orgIdSet.add(orgId);
            }
            // 用于判断成本配置是否存在
            Long costCfgId = MapUtils.getLong(record, "id");
            // Given ids are gathered so that existing configurations can be loaded by id, even
            // when their source or adapter is not among the batch values.
            if (!SWCObjectUtils.isEmpty(costCfgId)) {
                costCfgIds.add(costCfgId);
            }
            // 查询成本结构、成本适配器
            Long costAdapterId = MapUtils.getLong(record, "costadapter");
            if (!SWCObjectUtils.isEmpty(costAdapterId)) {
                costAdapterIdSet.add(costAdapterId);
            }

            // 处理单据信息
            Long sourceType = MapUtils.getLong(record, "sourcetype");
            // A record with a type but no source still makes an entry for its type, possibly with
            // an empty source list.
            if (!SWCObjectUtils.isEmpty(sourceType)) {
                List<Long> sourceIds = sourceTypeAndSourceIdMap.get(sourceType);
                if (CollectionUtils.isEmpty(sourceIds)) {
                    sourceIds = new ArrayList<>();
                }
                // 获取单据ID
                Long sourceId = MapUtils.getLong(record, "source");
                if (!SWCObjectUtils.isEmpty(sourceId)) {
                    sourceIds.add(sourceId);
                }
                sourceTypeAndSourceIdMap.put(sourceType, sourceIds);
            }

            // 获取成本要素设置entry
            List<Map<String, Object>> costCfgEntryList = getCostCfgEntryList(record);
            initEntryDimAndDimValueIdMap(entryDimAndDimValueIdMap, costCfgEntryList, "1");
            // 类型维度设置entry
            List<Map<String, Object>> costCfgTypeEntryList = getCostCfgTypeEntryList(record);
            initEntryDimAndDimValueIdMap(entryDimAndDimValueIdMap, costCfgTypeEntryList, "3");
        }
        LOG.info("CostCfgInterfaceHelper getQueryInfo init query date end");
        // 相同成本结构的数据
        if (costAdapterIdSet.size() > 1) {
            return null;
        }

        if (costAdapterIdSet.isEmpty()) {
            return new CostCfgInterfaceQueryInfo();
        }
        List<Long> costAdapterIdList = new ArrayList<>(costAdapterIdSet);
        Long costAdapterId = costAdapterIdList.get(0);
        // 获取成本结构ID
        Long costStruId = queryCostStruByAdapter(costAdapterId);
        //查出数据
        DynamicObject costStruDy = BusinessDataServiceHelper.loadSingleFromCache(costStruId, "lcs_coststru");
        DynamicObject costAdapterDy = BusinessDataServiceHelper.loadSingleFromCache(costAdapterId, "lcs_costadaption");
        // 查询成本要素表
        DynamicObjectCollection dimensionDyColl = CostCommonHelper.getCostStruDimById(costStruId);
        // key: 成本结构维度id  value: 维度的源和实体
        // 构建维度id与维度源的对应关系Map
        Map<Long, String> dimIdAndBillNumberMap = getDimIdAndBillNumberMap(dimensionDyColl);
        // 获取组织数据
        Map<Long, DynamicObject> orgMap = getOrgMap(orgIdSet);
        // 获取成本适配器数据
        Map<Long, DynamicObject> costAdapterMap = getCostAdapterMap(costAdapterIdSet);
        // 获取所有成本配置
        Set<Long> allCostCfgIdSet = getAllCostCfgIdSet(costCfgIds);
        // 类型和入参ID对应的成本配置
        Map<Long, Map<Long, DynamicObject>> sourceTypeAndCostIdDyMap = new HashMap<>(16);
        // 类型和实际ID对应的实际数据
        Map<Long, Map<Long, DynamicObject>> sourceTypeAndActualIdDyMap =
                getSourceTypeAndActualIdDyMap(costAdapterId, costCfgIds, sourceTypeAndSourceIdMap,
                        sourceTypeAndCostIdDyMap);
        // 存在的数据
        Map<String, Long> costCfgExistKeyAndIdMap = new HashMap<>(16);
        // 类型和成本配置新增key
        Map<Long, Set<String>> sourceTypeAndCostCfgAddKeyMap
                = getSourceTypeAndCostCfgAddKeyMap(sourceTypeAndCostIdDyMap, costCfgExistKeyAndIdMap);
        // 用于EntryEntity中的数据映射
        Map<Long, Map<Long, DynamicObject>> entryDimDyColumnAndIdDyMap
                = getEntryDimDyColumnAndIdDyMap(entryDimAndDimValueIdMap, dimIdAndBillNumberMap);
        CostCfgInterfaceQueryInfo costCfgInterfaceQueryInfo
                = new CostCfgInterfaceQueryInfo(costStruId, costAdapterId, costStruDy,
                costAdapterDy, orgMap, costAdapterMap, sourceTypeAndCostIdDyMap,
                sourceTypeAndActualIdDyMap, entryDimDyColumnAndIdDyMap,
                sourceTypeAndCostCfgAddKeyMap, costCfgExistKeyAndIdMap, allCostCfgIdSet);
        return costCfgInterfaceQueryInfo;
    }

    /**
     * 获取所有的成本配置
     *
     * @param costCfgIds
     * @return
     */
    private Set<Long> getAllCostCfgIdSet(List<Long> costCfgIds) {
        Set<Long> allCostCfgIdSet = new HashSet<>(16);
        if (!CollectionUtils.isEmpty(costCfgIds)) {
            QFilter filter = new QFilter("id", QCP.in, costCfgIds);
            SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costcfg");
            DynamicObject[] queryResultByIdArray = helper.query("id", new QFilter[]{filter});
            for (DynamicObject costCfgDy : queryResultByIdArray) {
                long id = costCfgDy.getLong("id");
                allCostCfgIdSet.add(id);
            }
        }
        return allCostCfgIdSet;
    }

    /**
     * 类型和成本配置新增key
     *
     * @param sourceTypeAndCostIdDyMap
     * @param costCfgExistKeyAndIdMap
     * @return
     */
    private Map<Long, Set<String>> getSourceTypeAndCostCfgAddKeyMap(
            Map<Long, Map<Long, DynamicObject>> sourceTypeAndCostIdDyMap, Map<String, Long> costCfgExistKeyAndIdMap) {
        Iterator<Map.Entry<Long, Map<Long, DynamicObject>>> iterator
                = sourceTypeAndCostIdDyMap.entrySet().iterator();
        Map<Long, Set<String>> sourceTypeAndCostCfgAddKeyMap = new HashMap<>(16);
        while (iterator.hasNext()) {
            Map.Entry<Long, Map<Long, DynamicObject>> next = iterator.next();
            Long sourceTypeId = next.getKey();
            Map<Long, DynamicObject> valueMap = next.getValue();
            Iterator<Map.Entry<Long, DynamicObject>> valueIterator = valueMap.entrySet().iterator();
            Set<String> costCfgAddKeySet = new HashSet<>(16);
            while (valueIterator.hasNext()) {
                Map.Entry<Long, DynamicObject> valueNext = valueIterator.next();
                DynamicObject costCfgDy = valueNext.getValue();
                long costCfgId = costCfgDy.getLong("id");
                long costAdapterId = costCfgDy.getLong("costadapter.id");
                long sourceId = costCfgDy.getLong("source.id");
                String existKey = sourceTypeId + "_" + costAdapterId + "_" + sourceId;
                costCfgAddKeySet.add(existKey);
                costCfgExistKeyAndIdMap.put(existKey, costCfgId);
            }
            sourceTypeAndCostCfgAddKeyMap.put(sourceTypeId, costCfgAddKeySet);
        }
        return sourceTypeAndCostCfgAddKeyMap;
    }

    /**
     * 获取类型和实际ID对应的实际数据
     *
     * @param costAdapterId            成本适配器ID
     * @param costCfgIds               导入数据
     * @param sourceTypeAndSourceIdMap key: 成本配置类型  value:  source
     * @param sourceTypeAndCostIdDyMap key: 成本配置类型  value:  成本配置数据
     * @return
     */
    private Map<Long, Map<Long, DynamicObject>> getSourceTypeAndActualIdDyMap(Long costAdapterId,
                                                                              List<Long> costCfgIds,
                                                                              Map<Long, List<Long>> sourceTypeAndSourceIdMap,
                                                                              Map<Long, Map<Long, DynamicObject>> sourceTypeAndCostIdDyMap) {

        Map<Long, Map<Long, DynamicObject>> sourceTypeAndActualIdDyMap = new HashMap<>(16);
        Iterator<Map.Entry<Long, List<Long>>> iterator
                = sourceTypeAndSourceIdMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, List<Long>> next = iterator.next();
            Long sourceTypeId = next.getKey();
            // 根据类型获取成本配置单据标识
            String billFormId = getCostCfgFormIdByType(sourceTypeId);
            if (SWCStringUtils.isEmpty(billFormId)) {
                continue;
            }
            List<Long> sourceIds = next.getValue();
            // 根据sourceIds获取成本配置
            Map<Long, DynamicObject> costCfgMap = getCostCfgMap(billFormId, sourceTypeId, costAdapterId,
                    sourceIds, costCfgIds);
            sourceTypeAndCostIdDyMap.put(sourceTypeId, costCfgMap);

            // 根据类型获取source实体
            String actualNumber = getActualNumberByType(billFormId);
            if (SWCStringUtils.isEmpty(actualNumber)) {
                continue;
            }
            Map<Long, DynamicObject> actualMap = getActualMap(actualNumber, sourceIds);
            sourceTypeAndActualIdDyMap.put(sourceTypeId, actualMap);
        }
        return sourceTypeAndActualIdDyMap;
    }

    /**
     * 成本要素设置对应的维度的source数据
     *
     * @param entryDimAndDimValueIdMap
     * @param dimIdAndBillNumberMap
     * @return
     */
    private Map<Long, Map<Long, DynamicObject>> getEntryDimDyColumnAndIdDyMap(
            Map<Long, Set<Long>> entryDimAndDimValueIdMap, Map<Long, String> dimIdAndBillNumberMap) {
        Map<Long, Map<Long, DynamicObject>> entryDyColumnAndIdDyMap = new HashMap<>(16);
        Iterator<Map.Entry<Long, String>> iterator
                = dimIdAndBillNumberMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, String> next = iterator.next();
            Long dimId = next.getKey();
            String billNumber = next.getValue();
            if (SWCStringUtils.isEmpty(billNumber)) {
                continue;
            }
            Set<Long> dimValueSet = entryDimAndDimValueIdMap.get(dimId);
            if (!CollectionUtils.isEmpty(dimValueSet)) {
                Map<Long, DynamicObject> entryDyColumnMap = getActualMap(billNumber, new ArrayList<>(dimValueSet));
                entryDyColumnAndIdDyMap.put(dimId, entryDyColumnMap);
            }
        }
        return entryDyColumnAndIdDyMap;
    }

    /**
     * 构建维度id与维度源的对应关系Map
     *
     * @param dimensionDyColl
     * @return
     */
    private Map<Long, String> getDimIdAndBillNumberMap(DynamicObjectCollection dimensionDyColl) {
        Map<Long, String> dimIdAndBillNumberMap = new HashMap<>(16);
        for (DynamicObject dimensionDy : dimensionDyColl) {
            long dimId = dimensionDy.getLong("costdimension.id");
            String valueType = dimensionDy.getString("costdimension.valuetype");
            String number = "";
            //1-基础资料 2-辅助资料
            if ("1".equals(valueType)) {
                number = dimensionDy.getString("costdimension.valuesource.id");
            } else if ("2".equals(valueType)) {
                number = "bos_assistantdata_detail";
            }
            if (SWCStringUtils.isNotEmpty(number)) {
                dimIdAndBillNumberMap.put(dimId, number);
            }
        }
        return dimIdAndBillNumberMap;
    }

    /**
     * 初始化成本要素设置对应的 维度和维度值的ID
     *
     * @param entryDimAndDimValueIdMap
     * @param entryList                分录
     */
    private void initEntryDimAndDimValueIdMap(Map<Long, Set<Long>> entryDimAndDimValueIdMap,
                                              List<Map<String, Object>> entryList, String costType) {
        if (CollectionUtils.isEmpty(entryList)) {
            return;
        }
        for (Map<String, Object> entryMap : entryList) {
            // 维度值
            Map<String, Object> costStruCfgValueMap;
            if ("1".equals(costType)) {
                costStruCfgValueMap = getCostStruCfgValue(entryMap);
            } else {
                costStruCfgValueMap = getCostStruTypeCfgValue(entryMap);
            }
            Iterator<Map.Entry<String, Object>> iterator = costStruCfgValueMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> next = iterator.next();
                //维度
                String dimIdStr = next.getKey();
                //维度值
                Object dimValueObj = costStruCfgValueMap.get(dimIdStr);
                if (dimValueObj == null) {
                    continue;
                }
                String dimValueStr = String.valueOf(dimValueObj);
                // A key or value that is not a numeric id is skipped here; the validator then
                // fails that record as a value that does not exist.
                Long dimId = Longs.tryParse(dimIdStr);
                Set<Long> dimValueSet = entryDimAndDimValueIdMap.get(dimId);
                // A set is created for each key, but it is stored only when both the key and the
                // value parse, so no empty set is ever stored.
                if (CollectionUtils.isEmpty(dimValueSet)) {
                    dimValueSet = new HashSet<>();
                }
                Long dimValue = Longs.tryParse(dimValueStr);
                if (dimId != null && dimValue != null) {
                    dimValueSet.add(dimValue);
                    entryDimAndDimValueIdMap.put(dimId, dimValueSet);
                }
            }
        }
    }

    /**
     * 获取分摊数据
     *
     * @param record  导入数据
     * @return        分摊数据
     */
    public static List<Map<String, Object>> getCostCfgEntryList(Map<String, Object> record) {
        return getEntryListByType(record, "costcfgentryentity");
    }

    /**
     * 获取类型分摊数据
     *
     * @param record
     * @return
     */
    public static List<Map<String, Object>> getCostCfgTypeEntryList(Map<String, Object> record) {
        return getEntryListByType(record, "costcfgtypeentryentity");
    }

    /**
     * A List value is returned as the record's own instance and is not checked further. Its
     * elements are assumed to be maps.
     */
    public static List<Map<String, Object>> getEntryListByType(Map<String, Object> record, String entityKey) {
        Object entryListObj = MapUtils.getObject(record, entityKey);
        List<Map<String, Object>> entryList = new ArrayList<>(10);
        if (entryListObj instanceof List) {
            entryList = (List<Map<String, Object>>) entryListObj;
        }
        return entryList;
    }

    /**
     * 获取单据类型
     *
     * @param sourceTypeId 成本配置类型
     * @return 单据编码
     */
    private String getCostCfgFormIdByType(Long sourceTypeId) {
        String billNumber = "";
        if (SWCCostConstants.COST_TYPE_DEPT.equals(sourceTypeId)) {
            billNumber = "pcs_costdeptcfg";
        } else if (SWCCostConstants.COST_TYPE_EMP.equals(sourceTypeId)) {
            billNumber = "pcs_costempcfg";
        }
        return billNumber;
    }

    /**
     * 根据成本适配器查询成本结构
     *
     * @param costAdapterId 成本适配器ID
     * @return
     */
    private Long queryCostStruByAdapter(Long costAdapterId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_costadaption");
        QFilter idFilter = new QFilter("id", QCP.equals, costAdapterId);
        DynamicObject costAdaptionDy = serviceHelper.queryOne("id,coststru", new QFilter[]{idFilter});
        return costAdaptionDy == null ? 0 : costAdaptionDy.getLong("coststru.id");
    }

    /**
     * 通过单据类型获取实体的source
     *
     * @param billFormId 单据类型
     * @return
     */
    private String getActualNumberByType(String billFormId) {
        String actualBillNumber = "";
        if ("pcs_costdeptcfg".equals(billFormId)) {
            actualBillNumber = "haos_adminorghr";
        } else if ("pcs_costempcfg".equals(billFormId)) {
            actualBillNumber = "hrpi_employee";
        }
        return actualBillNumber;
    }

    /**
     * 增加成本配置失败信息
     *
     * @param record  导入数据
     * @param message 失败信息
     */
    private void addErrorMessage(Map<String, Object> record, String message) {
        record.put("success", Boolean.FALSE);
        record.put("message", message);
    }

    /**
     * Loads only organisations that are enabled and have status C. A record whose organisation is
     * not in the result gets a null creating organisation in fillCostCfgDyId.
     */
    private Map<Long, DynamicObject> getOrgMap(Set<Long> orgIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_org");
        QFilter filter = new QFilter("id", QCP.in, orgIds);
        filter.and(new QFilter("enable", QCP.equals, "1"));
        filter.and(new QFilter("status", QCP.equals, "C"));
        DynamicObject[] orgArr = helper.query("id,number,name", new QFilter[]{filter});
        Map<Long, DynamicObject> orgMap = Arrays.stream(orgArr)
                .collect(Collectors.toMap(org -> org.getLong("id"), org -> org, (k1, k2) -> k1));
        return orgMap;
    }

    /**
     * Uses the same enable and status filter as getOrgMap. Duplicate ids keep the first row.
     */
    private Map<Long, DynamicObject> getCostAdapterMap(Set<Long> costAdapterIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("lcs_costadaption");
        QFilter filter = new QFilter("id", QCP.in, costAdapterIdSet);
        filter.and(new QFilter("enable", QCP.equals, "1"));
        filter.and(new QFilter("status", QCP.equals, "C"));
        DynamicObject[] costAdaptionArr
                = helper.query("id,number,name", new QFilter[]{filter});
        Map<Long, DynamicObject> costAdaptionMap = Arrays.stream(costAdaptionArr)
                .collect(Collectors.toMap(adapter -> adapter.getLong("id"), adapter -> adapter, (k1, k2) -> k1));
        return costAdaptionMap;
    }

    /**
     * Loads configurations of one form that match the batch sources, the adapter and the source
     * type, with an id-in condition on all ids given in the batch attached through or. The history
     * current-version filter is added last. Rows are keyed by id, keeping the first of any
     * duplicates.
     */
    private Map<Long, DynamicObject> getCostCfgMap(String billNumber, Long sourceTypeId,
                                                   Long costAdapterId, List<Long> sourceIds, List<Long> costCfgIds) {
        QFilter filter = new QFilter("source", QCP.in, sourceIds);
        filter.and(new QFilter("costadapter.id", QCP.equals, costAdapterId));
        filter.and(new QFilter("sourcetype", QCP.equals, sourceTypeId));
        if (!CollectionUtils.isEmpty(costCfgIds)) {
            filter.or("id", QCP.in, costCfgIds);
        }
        BaseDataHisHelper.addHisCurrFilter(filter);
        QFilter[] filters = new QFilter[]{filter};
        SWCDataServiceHelper helper = new SWCDataServiceHelper(billNumber);
        String props = SWCHisBaseDataHelper.getSelectProperties(billNumber);
        DynamicObject[] costCfgQueryDys = helper.query(props, filters);
        Map<Long, DynamicObject> costCfgMap = Arrays.stream(costCfgQueryDys)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));
        return costCfgMap;
    }

    /**
     * Loads the entities with the given ids. It adds a current-version filter only when the entity
     * has iscurrentversion. It adds enable and status filters only when the select list names
     * those fields as whole comma-separated items: "id,enable,name" matches, but "id,enabledate"
     * does not. Rows are keyed by id, keeping the first of any duplicates.
     */
    private Map<Long, DynamicObject> getActualMap(String billNumber, List<Long> sourceIds) {
        String props = SWCHisBaseDataHelper.getSelectProperties(billNumber);
        QFilter[] allFilter = new QFilter[]{new QFilter("id", QCP.in, sourceIds)};
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);
        if (dataEntityType.getProperty("iscurrentversion") != null) {
            allFilter = (QFilter[]) ArrayUtils.addAll(allFilter,
                    new QFilter[]{new QFilter("iscurrentversion", QCP.equals, Boolean.TRUE)});
        }
        if (props.contains(",enable,") || props.startsWith("enable,")
                || props.endsWith(",enable")) {
            allFilter = (QFilter[]) ArrayUtils.addAll(allFilter, new QFilter[]{new QFilter("enable", QCP.equals, "1")});
        }
        if (props.contains(",status,") || props.startsWith("status,")
                || props.endsWith(",status")) {
            allFilter = (QFilter[]) ArrayUtils.addAll(allFilter, new QFilter[]{new QFilter("status", QCP.equals, "C")});
        }
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(billNumber);
        DynamicObject[] queryResults = serviceHelper.query(props, allFilter);
        Map<Long, DynamicObject> actualMap = Arrays.stream(queryResults)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));
        return actualMap;
    }
}
