/*
 * Filters a batch of cost-configuration records, each given as a field map, and returns the ones
 * that pass every check. getCheckPassData loads the cost-structure dimensions once, takes the
 * lookup maps prepared in the query info, and runs each record through a chain of checks that
 * stops at the first failure. A failing check writes success=false and a localized message into
 * the record itself, so callers read rejections from the input maps, not from the return value.
 * Two sets live for the whole batch, one of add keys and one of updated ids, and ids of added
 * records also go into the query info's existing-id set. Records are therefore checked in list
 * order, and a later duplicate of an accepted record fails.
 */
package kd.swc.pcs.business.costcfg.service;

import com.google.common.primitives.Longs;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcfg.CostCfgInterfaceHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;
import kd.swc.pcs.business.vo.CostCfgInterfaceQueryInfo;

import org.apache.commons.collections.MapUtils;

public class CostCfgInterfaceValidatorService {

    /**
     * Keys that checkMustInput requires to be non-empty, in this order; the order also sets the
     * order of field names in its error message. Each key needs a matching entry in
     * getKeyAndNameMap.
     */
    private static List<String> MUST_INPUT_FIELDS = new ArrayList<>(10);

    static {
        MUST_INPUT_FIELDS.add("operate");
        MUST_INPUT_FIELDS.add("source");
        MUST_INPUT_FIELDS.add("sourcetype");
        MUST_INPUT_FIELDS.add("org");
        MUST_INPUT_FIELDS.add("costadapter");
        MUST_INPUT_FIELDS.add("bsed");
    }

    /**
     * Returns the records that pass, in input order, and leaves the rest marked with an error. The
     * dimension collection is fetched only when a cost structure id is set; otherwise it stays
     * empty, so later dimension checks see no dimensions to maintain. The existing-id set comes
     * straight from queryInfo, so ids that checkIsExist adds to it are still there after this call
     * returns.
     */
    public List<Map<String, Object>> getCheckPassData(List<Map<String, Object>> data, CostCfgInterfaceQueryInfo queryInfo) {
        Long costStruId = queryInfo.getCostStruId();
        DynamicObjectCollection dimensionDyColl = new DynamicObjectCollection();
        if (!SWCObjectUtils.isEmpty(costStruId)) {
            dimensionDyColl = CostCommonHelper.getCostStruDimById(costStruId);
        }
        Map<Long, Map<Long, DynamicObject>> sourceTypeAndCostIdDyMap = queryInfo.getSourceTypeAndCostIdDyMap();
        Map<Long, Set<String>> sourceTypeAndCostCfgAddKeyMap = queryInfo.getSourceTypeAndCostCfgAddKeyMap();
        Set<Long> costCfgExistsIds = queryInfo.getAllCostCfgExistIdSet();
        Map<Long, DynamicObject> orgMap = queryInfo.getOrgMap();
        Map<Long, DynamicObject> costAdapterMap = queryInfo.getCostAdapterMap();
        Map<Long, Map<Long, DynamicObject>> sourceTypeAndActualIdDyMap = queryInfo.getSourceTypeAndActualIdDyMap();
        Map<String, Long> costCfgExistKeyAndIdMap = queryInfo.getCostCfgExistKeyAndIdMap();
        // Fresh for each call, so duplicates are detected only within one batch plus whatever
        // queryInfo already holds.
        Set<String> addCostCfgKeySet = new HashSet<>(16);
        Set<Long> updateExistId = new HashSet<>(16);
        List<Map<String, Object>> successList = new ArrayList<>(data.size());
        Map<Long, Map<Long, DynamicObject>> entryDimDyColumnAndIdDyMap = queryInfo.getEntryDimDyColumnAndIdDyMap();
        // Records are validated one at a time in list order because each accepted record can
        // change the shared sets that the next one is checked against.
        for (Map<String, Object> record : data) {
            if (validator(dimensionDyColl, addCostCfgKeySet, updateExistId, record, sourceTypeAndCostIdDyMap,
                    sourceTypeAndCostCfgAddKeyMap, costCfgExistsIds, orgMap, costAdapterMap, sourceTypeAndActualIdDyMap,
                    costCfgExistKeyAndIdMap, entryDimDyColumnAndIdDyMap)) {
                successList.add(record);
            }
        }
        return successList;
    }

    /**
     * Runs the checks with short-circuit &&, so each record gets at most one error message. The
     * order is needed: required fields come first so later checks can read them, and
     * checkValueLegal makes sure the source type is the department or employee type before the
     * existence checks pick messages for it. checkIsExist records the add key or updated id before
     * the dimension, date and proportion checks run. A record that fails one of those later checks
     * still blocks a later duplicate in the same batch.
     */
    private boolean validator(DynamicObjectCollection dimensionDyColl, Set<String> addCostCfgKeySet,
                              Set<Long> updateExistId, Map<String, Object> record, Map<Long, Map<Long, DynamicObject>> sourceTypeAndCostIdDyMap,
                              Map<Long, Set<String>> sourceTypeAndCostCfgAddKeyMap, Set<Long> costCfgExistsIds, Map<Long, DynamicObject> orgMap,
                              Map<Long, DynamicObject> costAdapterMap, Map<Long, Map<Long, DynamicObject>> sourceTypeAndActualIdDyMap,
                              Map<String, Long> costCfgExistKeyAndIdMap, Map<Long, Map<Long, DynamicObject>> entryDimDyColumnAndIdDyMap) {
        return checkMustInput(record)
                && checkValueLegal(record, orgMap, costAdapterMap, sourceTypeAndActualIdDyMap,
                entryDimDyColumnAndIdDyMap)
                && checkIsExist(addCostCfgKeySet, updateExistId, costCfgExistsIds, record,
                sourceTypeAndCostCfgAddKeyMap, sourceTypeAndCostIdDyMap, costCfgExistKeyAndIdMap)
                && validatorDyMustInputColumn(record, dimensionDyColl)
                && validatorCostCfgEntryType(record)
                && validatorDate(record)
                && validatorProportion(record);
    }


    /**
     * 判断是否新增、已经存在
     */
    private boolean checkIsExist(Set<String> addCostCfgKeySet, Set<Long> updateExistId, Set<Long> costCfgExistsIds,
                                 Map<String, Object> record, Map<Long, Set<String>> sourceTypeAndCostCfgAddKeyMap,
                                 Map<Long, Map<Long, DynamicObject>> sourceTypeAndCostIdDyMap, Map<String, Long> costCfgExistKeyAndIdMap) {
        Long costAdapterId = MapUtils.getLong(record, "costadapter");
        Long sourceTypeId = MapUtils.getLong(record, "sourcetype");
        String operateType = MapUtils.getString(record, "operate");
        Long sourceId = MapUtils.getLong(record, "source");
        Long orgId = MapUtils.getLong(record, "org");
        Long id = MapUtils.getLong(record, "id");
        // An id of 0 is treated the same as a missing id.
        boolean pkIdNonNull = id != null && id != 0;
        String addCostCfgKey = "";
        String errorMessage = "";
        // Operate "1" takes the add path, "2" the update path, and any other value is rejected.
        if ("1".equals(operateType)) {
            Set<String> costCfgAddKeySet = sourceTypeAndCostCfgAddKeyMap.get(sourceTypeId);
            boolean isExistDbFlag = false;
            // Builds the uniqueness key from source type, cost adapter and source. For example,
            // source type 10, adapter 20 and source 30 give "10_20_30", and the same key is used
            // by validatorUpdate.
            addCostCfgKey = sourceTypeId + "_" + costAdapterId + "_" + sourceId;
            // The per-type key set from queryInfo holds the keys already stored; an empty or
            // missing set means none exist for this type.
            if (!CollectionUtils.isEmpty(costCfgAddKeySet) && costCfgAddKeySet.contains(addCostCfgKey)) {
                isExistDbFlag = true;
            }
            // Rejects a key that is already stored or was taken by an earlier record in this
            // batch. The message is chosen by source type, and checkValueLegal has already limited
            // that type to department or employee.
            if (isExistDbFlag || addCostCfgKeySet.contains(addCostCfgKey)) {
                if (SWCCostConstants.COST_TYPE_DEPT.equals(sourceTypeId)) {
                    errorMessage = ResManager.loadKDString("人力成本维度方案下该组织已存在重复数据，无法新增。",
                            "CostCfgInterfaceValidatorService_8", "swc-pcs-business");
                } else if (SWCCostConstants.COST_TYPE_EMP.equals(sourceTypeId)) {
                    errorMessage = ResManager.loadKDString("人力成本维度方案下该人员已存在重复数据，无法新增。",
                            "CostCfgInterfaceValidatorService_18", "swc-pcs-business");
                }
                addErrorMessage(record, errorMessage);
                return false;
            }
            // Checks the existing ids from queryInfo, which also hold ids of records added earlier
            // in this batch.
            if (pkIdNonNull && costCfgExistsIds.contains(id)) {
                errorMessage = ResManager.loadKDString("主键已存在。", "CostCfgInterfaceValidatorService_9", "swc-pcs-business");
                addErrorMessage(record, errorMessage);
                return false;
            }
        } else if ("2".equals(operateType)) {
            if (!validatorUpdate(costAdapterId, sourceTypeId, sourceId, orgId, id, updateExistId, costCfgExistsIds, record,
                    sourceTypeAndCostIdDyMap, costCfgExistKeyAndIdMap)) {
                return false;
            }
        } else {
            errorMessage = ResManager.loadKDString("“操作类型”不正确。", "CostCfgInterfaceValidatorService_11", "swc-pcs-business");
            addErrorMessage(record, errorMessage);
            return false;
        }


        // Reserves the key and id only after every add check has passed, so a later record in the
        // batch with the same key or id is rejected.
        if ("1".equals(operateType)) {
            addCostCfgKeySet.add(addCostCfgKey);
            if (pkIdNonNull) {
                costCfgExistsIds.add(id);
            }
        }
        return true;
    }

    /**
     * 操作更新类型校验
     */
    private boolean validatorUpdate(Long costAdapterId, Long sourceTypeId, Long sourceId, Long orgId, Long id,
                                    Set<Long> updateExistId, Set<Long> costCfgExistsIds, Map<String, Object> record,
                                    Map<Long, Map<Long, DynamicObject>> sourceTypeAndCostIdDyMap, Map<String, Long> costCfgExistKeyAndIdMap) {
        // Default message for the case where no single stored row matches; it is reused by both
        // not-found branches below.
        String errorMessage = "";
        if (SWCCostConstants.COST_TYPE_DEPT.equals(sourceTypeId)) {
            errorMessage = ResManager.loadKDString("根据人力成本维度方案与组织未匹配到唯一一条数据。", "CostCfgInterfaceValidatorService_24", "swc-pcs-business");
        } else if (SWCCostConstants.COST_TYPE_EMP.equals(sourceTypeId)) {
            errorMessage = ResManager.loadKDString("根据人力成本维度方案与人员未匹配到唯一一条数据。", "CostCfgInterfaceValidatorService_25", "swc-pcs-business");
        }
        boolean pkIdNonNull = id != null && id != 0;
        String existCostCfgKey = sourceTypeId + "_" + costAdapterId + "_" + sourceId;
        // With an explicit id, the row must be among the stored rows of the same source type. If
        // the id exists only under another type, the fields are reported as inconsistent;
        // otherwise the id is reported as unknown.
        if (pkIdNonNull) {
            Map<Long, DynamicObject> costCfgIdDyMap = sourceTypeAndCostIdDyMap.get(sourceTypeId);
            DynamicObject dynamicObject = costCfgIdDyMap.get(id);
            if (dynamicObject == null) {
                if (costCfgExistsIds.contains(id)) {
                    errorMessage = ResManager.loadKDString("“成本对象类型”、“人力成本维度方案”、“对象”字段值与根据“主键id”获取数据不一致，无法修改。", "CostCfgInterfaceValidatorService_38",
                            "swc-pcs-business");
                } else {
                    errorMessage = ResManager.loadKDString("主键id不存在。", "CostCfgInterfaceValidatorService_39", "swc-pcs-business");
                }
                addErrorMessage(record, errorMessage);
                return false;
            }
        } else {
            // Without an id, the stored row is found through its source type, adapter and source
            // key, and the resolved id is written back into the record so the caller gets the
            // target id.
            id = costCfgExistKeyAndIdMap.get(existCostCfgKey);
            if (SWCObjectUtils.isEmpty(id)) {
                addErrorMessage(record, errorMessage);
                return false;
            }
            record.put("id", id);
        }
        // 校验成本类型是否变更
        Map<Long, DynamicObject> costCfgIdDyMap = sourceTypeAndCostIdDyMap.get(sourceTypeId);
        // Runs for both paths, so an id resolved from the key is also checked against the stored
        // row.
        DynamicObject costCfgDy = costCfgIdDyMap.get(id);
        if (costCfgDy == null) {
            addErrorMessage(record, errorMessage);
            return false;
        }
        long dbCostAdapterId = costCfgDy.getLong("costadapter.id");
        long dbSourceId = costCfgDy.getLong("source.id");
        long dbSourceTypeId = costCfgDy.getLong("sourcetype.id");
        // Rebuilds the key from the stored row and compares it with the input. Stored "10_20_30"
        // against input "10_21_30" fails, because type, adapter and source cannot change on
        // update.
        String dbExistCostCfgKey = dbSourceTypeId + "_" + dbCostAdapterId + "_" + dbSourceId;
        if (!SWCStringUtils.equals(dbExistCostCfgKey, existCostCfgKey)) {
            errorMessage = ResManager.loadKDString("“成本对象类型”、“人力成本维度方案”、“对象”字段值与根据“主键id”获取数据不一致，无法修改。",
                    "CostCfgInterfaceValidatorService_38", "swc-pcs-business");
            addErrorMessage(record, errorMessage);
            return false;
        }
        // The organization given on update must equal the stored creating organization.
        Long dbOrgId = costCfgDy.getLong("createorg.id");
        if (!dbOrgId.equals(orgId)) {
            errorMessage = ResManager.loadKDString("人力成本管理组织不允许修改。", "CostCfgInterfaceValidatorService_19", "swc-pcs-business");
            addErrorMessage(record, errorMessage);
            return false;
        }
        // The same stored row may be updated only once per batch; the second record targeting that
        // id fails.
        if (updateExistId.contains(id)) {
            errorMessage = ResManager.loadKDString("人力成本维度方案下该组织存在重复数据，无法更新。",
                    "CostCfgInterfaceValidatorService_26", "swc-pcs-business");
            addErrorMessage(record, errorMessage);
            return false;
        }
        updateExistId.add(id);
        return true;
    }

    /**
     * 必填参数校验
     */
    private boolean checkMustInput(Map<String, Object> record) {
        // Collects every empty required field before failing, so one message names them all. For
        // example, missing org and bsed give "“人力成本管理组织”、“生效日期”入参不能为空。", because the names are
        // joined with ”、“ inside the template's outer quotes.
        Map<String, String> keyAndNameMap = getKeyAndNameMap();
        List<String> notPassFields = new ArrayList<>(10);
        boolean isPass = true;
        for (String field : MUST_INPUT_FIELDS) {
            if (SWCObjectUtils.isEmpty(record.get(field))) {
                isPass = false;
                String fieldName = keyAndNameMap.get(field);
                notPassFields.add(fieldName);
            }
        }
        if (!isPass) {
            String message = MessageFormat.format(
                    ResManager.loadKDString("“{0}”入参不能为空。", "CostCfgInterfaceValidatorService_2",
                            "swc-pcs-business"),
                    notPassFields.stream().collect(Collectors.joining("”、“")));
            addErrorMessage(record, message);
        }

        return isPass;
    }

    /**
     * Maps each required key to its localized display name for the missing-field message; the map
     * is rebuilt on every call.
     */
    private Map<String, String> getKeyAndNameMap() {
        Map<String, String> keyAndNameMap = new HashMap<>(16);
        String operateName = ResManager.loadKDString("操作类型", "CostCfgInterfaceValidatorService_32", "swc-pcs-business");
        keyAndNameMap.put("operate", operateName);
        String sourceName = ResManager.loadKDString("成本对象数据源", "CostCfgInterfaceValidatorService_33", "swc-pcs-business");
        keyAndNameMap.put("source", sourceName);
        String sourceTypeName = ResManager.loadKDString("成本对象", "CostCfgInterfaceValidatorService_34", "swc-pcs-business");
        keyAndNameMap.put("sourcetype", sourceTypeName);
        String orgName = ResManager.loadKDString("人力成本管理组织", "CostCfgInterfaceValidatorService_35", "swc-pcs-business");
        keyAndNameMap.put("org", orgName);
        String costAdapterName = ResManager.loadKDString("成本维度方案", "CostCfgInterfaceValidatorService_36", "swc-pcs-business");
        keyAndNameMap.put("costadapter", costAdapterName);
        String bsedName = ResManager.loadKDString("生效日期", "CostCfgInterfaceValidatorService_37", "swc-pcs-business");
        keyAndNameMap.put("bsed", bsedName);
        return keyAndNameMap;
    }

    /**
     * 必填参数值校验
     */
    private boolean checkValueLegal(Map<String, Object> record, Map<Long, DynamicObject> orgMap, Map<Long, DynamicObject> costAdapterMap,
                                    Map<Long, Map<Long, DynamicObject>> sourceTypeAndActualIdDyMap, Map<Long, Map<Long, DynamicObject>> entryDimDyColumnAndIdDyMap) {
        // Checks that the record's values point at known data, in this order: a supported source
        // type, an organization and cost adapter found in the query info maps, a source found in
        // that type's map, and a well-formed id. Only after these are the entry dimension values
        // checked.
        Long orgId = MapUtils.getLong(record, "org");
        Long costAdapterId = MapUtils.getLong(record, "costadapter");
        Long sourceTypeId = MapUtils.getLong(record, "sourcetype");
        Long sourceId = MapUtils.getLong(record, "source");
        String idStr = MapUtils.getString(record, "id");
        String errorMessage = "";
        if (!SWCCostConstants.COST_TYPE_DEPT.equals(sourceTypeId) && !SWCCostConstants.COST_TYPE_EMP.equals(sourceTypeId)) {
            errorMessage = ResManager.loadKDString("“成本对象”字段值不可用。", "CostCfgInterfaceValidatorService_4", "swc-pcs-business");
            addErrorMessage(record, errorMessage);
            return false;
        }

        if (!orgMap.containsKey(orgId)) {
            errorMessage = ResManager.loadKDString("“人力成本管理组织”字段值不存在。", "CostCfgInterfaceValidatorService_6", "swc-pcs-business");
            addErrorMessage(record, errorMessage);
            return false;
        }
        if (!costAdapterMap.containsKey(costAdapterId)) {
            errorMessage = ResManager.loadKDString("“人力成本维度方案”字段值不存在。", "CostCfgInterfaceValidatorService_7", "swc-pcs-business");
            addErrorMessage(record, errorMessage);
            return false;
        }
        // Source ids are looked up per source type, so a source id that exists under the other
        // type still fails.
        Map<Long, DynamicObject> sourceTypeDbMap = sourceTypeAndActualIdDyMap.get(sourceTypeId);
        if (sourceNotExist(sourceId, sourceTypeDbMap)) {
            errorMessage = ResManager.loadKDString("“成本对象数据源”字段值不存在。", "CostCfgInterfaceValidatorService_5", "swc-pcs-business");
            addErrorMessage(record, errorMessage);
            return false;
        }

        if (!CostCommonHelper.isNumber(idStr)) {
            errorMessage = ResManager.loadKDString("入参“主键id”格式错误，请输入长整型。", "CostCfgInterfaceValidatorService_27", "swc-pcs-business");
            addErrorMessage(record, errorMessage);
            return false;
        }

        // More than 19 characters is rejected; 19 is the digit count of Long.MAX_VALUE.
        if (SWCStringUtils.isNotEmpty(idStr) && idStr.length() > 19) {
            errorMessage = ResManager.loadKDString("“主键id”字段长度超过上限，请调整。", "CostCfgInterfaceValidatorService_30", "swc-pcs-business");
            addErrorMessage(record, errorMessage);
            return false;
        }

        if (!checkEntryColumnDy(record, entryDimDyColumnAndIdDyMap)) {
            return false;
        }
        if (!checkEntryTypeColumnDy(record, entryDimDyColumnAndIdDyMap)) {
            return false;
        }
        return true;
    }

    /**
     * 校验成本设置分录列表人力成本维度内容
     */
    private boolean checkEntryColumnDy(Map<String, Object> record, Map<Long, Map<Long, DynamicObject>> entryDimDyColumnAndIdDyMap) {

        // Every cost entry's dimension-value map is checked in mode "1"; a record with no cost
        // entries passes this step.
        List<Map<String, Object>> costCfgEntryList = CostCfgInterfaceHelper.getCostCfgEntryList(record);
        if (CollectionUtils.isEmpty(costCfgEntryList)) {
            return true;
        }

        for (Map<String, Object> costCfgEntryMap : costCfgEntryList) {
            Map<String, Object> costStruCfgValue = CostCfgInterfaceHelper.getCostStruCfgValue(costCfgEntryMap);
            if (!checkEntryDyIsExist("1", costStruCfgValue, record, entryDimDyColumnAndIdDyMap)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 校验兜底成本设置分录人力成本维度内容
     */
    private boolean checkEntryTypeColumnDy(Map<String, Object> record, Map<Long, Map<Long, DynamicObject>> entryDimDyColumnAndIdDyMap) {
        // Only department records have their fallback entries checked, in mode "2". Records of
        // other types pass this step unchanged.
        Long sourceTypeId = MapUtils.getLong(record, "sourcetype");
        if (SWCCostConstants.COST_TYPE_DEPT.equals(sourceTypeId)) {
            List<Map<String, Object>> costCfgTypeEntryList = CostCfgInterfaceHelper.getCostCfgTypeEntryList(record);
            if (CollectionUtils.isEmpty(costCfgTypeEntryList)) {
                return true;
            }
            for (Map<String, Object> costCfgTypeEntryMap : costCfgTypeEntryList) {
                Map<String, Object> costStruCfgValue = CostCfgInterfaceHelper.getCostStruTypeCfgValue(costCfgTypeEntryMap);
                if (!checkEntryDyIsExist("2", costStruCfgValue, record, entryDimDyColumnAndIdDyMap)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Each map key is a dimension id and each value an id of a value of that dimension; null
     * values are skipped. When the dimension has known values, the value must parse to one of
     * their ids. For example, {"101":"5001"} passes only if the values for dimension 101 include
     * id 5001. When the dimension has no known values, any non-empty value fails. The mode only
     * changes which message is used; the message includes the offending value.
     */
    private boolean checkEntryDyIsExist(String type, Map<String, Object> costStruCfgValue, Map<String, Object> record,
                                        Map<Long, Map<Long, DynamicObject>> entryDimDyColumnAndIdDyMap) {
        if (costStruCfgValue != null && costStruCfgValue.size() > 0) {
            for (Iterator<Map.Entry<String, Object>> iterator = costStruCfgValue.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Object> next = iterator.next();
                String dimId = next.getKey();
                Object valueObj = next.getValue();
                if (valueObj == null) {
                    continue;
                }
                String errorMessage = "";
                if ("1".equals(type)) {
                    errorMessage = ResManager.loadKDString("“成本维度组合值”字段值“{0}”不存在。", "CostCfgInterfaceValidatorService_28",
                            "swc-pcs-business", valueObj);
                } else {
                    errorMessage = ResManager.loadKDString("“兜底成本维度组合值”字段值“{0}”不存在。", "CostCfgInterfaceValidatorService_29",
                            "swc-pcs-business", valueObj);
                }
                String valueStr = String.valueOf(valueObj);
                Map<Long, DynamicObject> entryDimIdAndDyMap = entryDimDyColumnAndIdDyMap.get(Longs.tryParse(dimId));
                if (!CollectionUtils.isEmpty(entryDimIdAndDyMap)) {
                    DynamicObject dynamicObject = entryDimIdAndDyMap.get(Longs.tryParse(valueStr));
                    if (dynamicObject == null) {
                        addErrorMessage(record, errorMessage);
                        return false;
                    }
                } else {
                    if (SWCStringUtils.isNotEmpty(valueStr)) {
                        addErrorMessage(record, errorMessage);
                        return false;
                    }
                }
            }
        } else {
            Long sourceTypeId = MapUtils.getLong(record, "sourcetype");
            if (SWCCostConstants.COST_TYPE_EMP.equals(sourceTypeId)) {
                String errorMessage = ResManager.loadKDString("“成本维度组合值”入参不能为空。", "CostCfgInterfaceValidatorService_31",
                        "swc-pcs-business");
                addErrorMessage(record, errorMessage);
                return false;
            }
        }
        return true;
    }

    /**
     * 返回 true 表示成本对象数据源在库中不存在
     */
    private boolean sourceNotExist(Long sourceId, Map<Long, DynamicObject> sourceTypeDbMap) {
        // A missing or empty map means the source type has no loaded sources, so every source id
        // counts as absent.
        if (CollectionUtils.isEmpty(sourceTypeDbMap) || !sourceTypeDbMap.containsKey(sourceId)) {
            return true;
        }

        return false;
    }

    /**
     * 人力设置维度列表信息必填校验
     */
    private boolean validatorDyMustInputColumn(Map<String, Object> record, DynamicObjectCollection dimensionDyColl) {
        // Checks cost entries against the dimensions shown for "COST". Employee records need at
        // least one such dimension. Department records need one only when they have cost entries.
        List<Map<String, Object>> entryList = CostCfgInterfaceHelper.getCostCfgEntryList(record);
        Long sourceTypeId = MapUtils.getLong(record, "sourcetype");
        DynamicObjectCollection needShowDimensionColl = CostCfgHelper.getNeedShowDimensionColl(sourceTypeId, "COST", dimensionDyColl);
        if (SWCCostConstants.COST_TYPE_EMP.equals(sourceTypeId)) {
            if (CollectionUtils.isEmpty(needShowDimensionColl)) {
                String errorMessage = ResManager.loadKDString("没有可维护的维度。", "CostCfgInterfaceValidatorService_22", "swc-pcs-business");
                addErrorMessage(record, errorMessage);
                return false;
            }
        } else if (SWCCostConstants.COST_TYPE_DEPT.equals(sourceTypeId)) {
            if (CollectionUtils.isEmpty(needShowDimensionColl) && !CollectionUtils.isEmpty(entryList)) {
                String errorMessage = ResManager.loadKDString("没有可维护的维度。", "CostCfgInterfaceValidatorService_22", "swc-pcs-business");
                addErrorMessage(record, errorMessage);
                return false;
            }
        }
        // Each cost entry must fill at least one shown dimension. With shown dimensions 101 and
        // 102, an entry holding only {"103":"x"} fails.
        for (Map<String, Object> entryMap : entryList) {
            Map<String, Object> costStruCfgValue = CostCfgInterfaceHelper.getCostStruCfgValue(entryMap);
            boolean isFillValueFlag = false;
            for (DynamicObject needShowDimensionDy : needShowDimensionColl) {
                long dimId = needShowDimensionDy.getLong("costdimension.id");
                Object dimValueObj = costStruCfgValue.get(String.valueOf(dimId));
                if (!SWCObjectUtils.isEmpty(dimValueObj)) {
                    isFillValueFlag = true;
                    break;
                }
            }
            if (!isFillValueFlag) {
                String errorMessage = ResManager.loadKDString("请至少填写一个人力成本维度值。", "CostCfgInterfaceValidatorService_23", "swc-pcs-business");
                addErrorMessage(record, errorMessage);
                return false;
            }
        }
        // Department records also have their fallback entries checked against the "PRIORITY"
        // dimensions marked required. Every fallback entry must hold a non-empty value for each of
        // them, and the message names the missing dimension by its id.
        if (SWCCostConstants.COST_TYPE_DEPT.equals(sourceTypeId)) {
            DynamicObjectCollection needShowDimensionTypeColl =
                    CostCfgHelper.getNeedShowDimensionColl(sourceTypeId, "PRIORITY", dimensionDyColl);
            List<Long> requiredInputDimIdList = new ArrayList<>(10);
            for (DynamicObject dimensionDy : needShowDimensionTypeColl) {
                boolean isRequired = dimensionDy.getBoolean("isrequired");
                long dimId = dimensionDy.getLong("costdimension.id");
                if (isRequired) {
                    requiredInputDimIdList.add(dimId);
                }
            }
            // With no required dimensions the fallback entries are not examined.
            if (CollectionUtils.isEmpty(requiredInputDimIdList)) {
                return true;
            }
            List<Map<String, Object>> costCfgTypeEntryList = CostCfgInterfaceHelper.getCostCfgTypeEntryList(record);
            for (Map<String, Object> entryMap : costCfgTypeEntryList) {
                Map<String, Object> costStruCfgValue = CostCfgInterfaceHelper.getCostStruTypeCfgValue(entryMap);
                for (Long dimId : requiredInputDimIdList) {
                    String dimIdStr = String.valueOf(dimId);
                    Object dimValueObj = costStruCfgValue.get(dimIdStr);
                    if (SWCObjectUtils.isEmpty(dimValueObj)) {
                        String errorMessage = ResManager.loadKDString("维度“{0}”不能为空。", "CostCfgInterfaceValidatorService_12",
                                "swc-pcs-business", dimIdStr);
                        addErrorMessage(record, errorMessage);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 校验成本设置信息
     */
    private boolean validatorCostCfgEntryType(Map<String, Object> record) {
        // Employee records must carry at least one cost entry; department records may have none.
        Long sourceType = MapUtils.getLong(record, "sourcetype");
        if (SWCCostConstants.COST_TYPE_EMP.equals(sourceType)) {
            List<Map<String, Object>> costCfgEntryList = CostCfgInterfaceHelper.getCostCfgEntryList(record);
            if (CollectionUtils.isEmpty(costCfgEntryList)) {
                String errorMessage = ResManager.loadKDString("请填写成本设置。", "CostCfgInterfaceValidatorService_21", "swc-pcs-business");
                addErrorMessage(record, errorMessage);
                return false;
            }
        }
        return true;
    }

    /**
     * A Date or Long effective date is accepted as is. A String must parse with the pattern
     * yyyy-MM-dd. Any other type, including null, fails with the format message.
     */
    private boolean validatorDate(Map<String, Object> record) {
        Object bsedObj = MapUtils.getObject(record, "bsed");
        if (bsedObj instanceof Date || bsedObj instanceof Long) {
            return true;
        }
        String errorMessage = ResManager.loadKDString("生效日期格式为yyyy-mm-dd，请确认调整。", "CostCfgInterfaceValidatorService_14", "swc-pcs-business");
        if (!(bsedObj instanceof String)) {
            addErrorMessage(record, errorMessage);
            return false;
        }
        String bsedStr = String.valueOf(bsedObj);
        try {
            SWCDateTimeUtils.parseDate(bsedStr, "yyyy-MM-dd");
        } catch (ParseException e) {
            addErrorMessage(record, errorMessage);
            return false;
        }
        return true;
    }

    /**
     * 校验百分比
     */
    private boolean validatorProportion(Map<String, Object> record) {
        // Each cost entry needs a calcostproportion value with at most two decimal places, inside
        // (0, 100]. Any exception in this block, such as a NumberFormatException from a
        // non-numeric string, is reported with the general number message.
        List<Map<String, Object>> entryList = CostCfgInterfaceHelper.getCostCfgEntryList(record);
        for (Map<String, Object> entryMap : entryList) {
            try {
                Object proportionObj = entryMap.get("calcostproportion");
                if (proportionObj == null) {
                    String message = ResManager.loadKDString("“成本设置百分比”入参不能为空。",
                            "CostCfgInterfaceValidatorService_20", "swc-pcs-business");
                    addErrorMessage(record, message);
                    return false;
                }
                String proportionStr = String.valueOf(proportionObj);
                // Decimal places are counted on the string returned by
                // CostCommonHelper.numberRemoveZero. If that result is "12.345", the three digits
                // after the point fail the check.
                String result = CostCommonHelper.numberRemoveZero(proportionStr);
                if (result.contains(".")) {
                    int length = result.length();
                    String substring = result.substring(result.indexOf('.') + 1, length);
                    if (substring.length() > 2) {
                        String errorMessage =
                                ResManager.loadKDString("百分比仅支持输入2位小数。", "CostCfgInterfaceValidatorService_42", "swc-pcs-business");
                        addErrorMessage(record, errorMessage);
                        return false;
                    }
                }
                BigDecimal proportion = new BigDecimal(proportionStr);
                // Zero and negatives fail and 100 passes. For example, 0.5 and 100 are accepted,
                // while 0 and 100.01 are rejected.
                if (proportion.compareTo(BigDecimal.ZERO) > 0 && proportion.compareTo(new BigDecimal(100)) <= 0) {
                    // Moves on to the next entry; only a value outside the range reaches the error
                    // below.
                    continue;
                }
                String errorMessage =
                        ResManager.loadKDString("百分比超出数值范围(0,100]。", "CostCfgInterfaceValidatorService_41", "swc-pcs-business");
                addErrorMessage(record, errorMessage);
                return false;
            } catch (Exception e) {
                String errorMessage = ResManager.loadKDString("百分比只能输入2位小数的数值。",
                        "CostCfgInterfaceValidatorService_40", "swc-pcs-business");
                addErrorMessage(record, errorMessage);
                return false;
            }
        }
        return true;
    }


    /**
     * Overwrites any earlier message. Passing records never get a success flag from this class;
     * only failures are marked.
     */
    private void addErrorMessage(Map<String, Object> record, String message) {
        record.put("success", Boolean.FALSE);
        record.put("message", message);
    }
}
