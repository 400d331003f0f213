/*
 * Helpers used when cost settings are built or saved. They pick which cost structure dimensions
 * apply to a source type, map dimension ids to storage numbers, derive the setting type from the
 * form id, and turn each entry row's hidden dimension values into a new cost segment store object.
 * fillCostSegmentInfo needs the map from getCostStruDimensionIdStorageNumberMap to translate
 * hidden JSON keys into segment columns. It leaves saving the generated objects to its caller.
 */
package kd.swc.pcs.business.costcfg;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * 成本设置公共方法
 */
public class CostCfgHelper {

    /**
     * 获取需要显示的成本结构维度
     *
     * @param sourceTypeId 成本对象类型id
     * @param type         COST：成本设置，只取适用该成本对象类型的维度；DEFAULT（兜底）、PRIORITY（优先）：全部维度
     * @param dims         成本结构维度分录
     * @return 需要显示的维度分录
     */
    public static DynamicObjectCollection getNeedShowDimensionColl(Long sourceTypeId, String type,
                                                                   DynamicObjectCollection dims) {
        DynamicObjectCollection needShowDimensionColl = new DynamicObjectCollection();
        // Any type other than COST, DEFAULT or PRIORITY, null included, returns an empty
        // collection.
        if ("COST".equals(type)) {
            for (DynamicObject dimensionDy : dims) {
                DynamicObjectCollection sourceTypes = dimensionDy.getDynamicObjectCollection("sourcetypes");
                for (DynamicObject sourceTypeDy : sourceTypes) {
                    // The comparison is by value through Long.equals, so a null sourceTypeId never
                    // matches and COST then yields an empty collection.
                    if (Long.valueOf(sourceTypeDy.getLong("fbasedataid_id")).equals(sourceTypeId)) {
                        needShowDimensionColl.add(dimensionDy);
                        // break stops at the first matching source type, so a dimension is added
                        // once even when its source type list repeats the id.
                        break;
                    }
                }
            }
        } else if ("DEFAULT".equals(type) || "PRIORITY".equals(type)) {
            needShowDimensionColl.addAll(dims);
        }
        return needShowDimensionColl;
    }

    /**
     * 成本结构维度id -> 存储设置编码
     *
     * @param costStruId 成本结构id
     * @return 维度id -> 存储设置编码
     */
    public static Map<Long, String> getCostStruDimensionIdStorageNumberMap(Long costStruId) {
        DynamicObjectCollection dimensionDyColl = CostCommonHelper.getCostStruDimById(costStruId);
        Map<Long, String> dimIdStorageNumberMap = new HashMap<>(16);
        for (DynamicObject dimensionDy : dimensionDyColl) {
            // A repeated dimension id keeps the storage number of the later entry.
            dimIdStorageNumberMap.put(dimensionDy.getLong("costdimension.id"), dimensionDy.getString("storageset.number"));
        }
        return dimIdStorageNumberMap;
    }

    /**
     * 获取单据类型分录的成本设置类型：薪酬项目成本设置为优先成本设置"2"，组织薪酬成本设置为兜底成本设置"3"，其余为成本设置"1"
     *
     * @param billFormId 单据标识
     * @return 成本设置类型
     */
    public static String getCostType(String billFormId) {
        // Example: pcs_costitemcfg gives "2", pcs_costdeptcfg gives "3", and pcs_costempcfg or
        // null gives "1".
        if ("pcs_costitemcfg".equals(billFormId)) {
            return "2";
        }
        if ("pcs_costdeptcfg".equals(billFormId)) {
            return "3";
        }
        return "1";
    }

    /**
     * 按分录的隐藏维度值生成成本分段存储，并关联到分录上；生成的分段存储放入列表，由调用方保存
     *
     * @param type                  costCfg：成本设置分录；costCfgType：类型分录
     * @param costSourceType        成本设置类型
     * @param costSegStoreHelper    成本分段存储服务
     * @param costCfgDy             成本设置
     * @param dimIdStorageNumberMap 维度id -> 存储设置编码
     * @param costSegStoreDyList    成本分段存储列表
     */
    public static void fillCostSegmentInfo(String type, String costSourceType, SWCDataServiceHelper costSegStoreHelper,
                                           DynamicObject costCfgDy, Map<Long, String> dimIdStorageNumberMap,
                                           DynamicObjectCollection costSegStoreDyList) {
        // Any type other than costCfg, null included, selects the type-entry keys.
        boolean isCostCfg = "costCfg".equals(type);
        String entryKey = isCostCfg ? "costcfgentryentity" : "costcfgtypeentryentity";
        String hideKey = isCostCfg ? "hidekeyandvalue" : "hidetypekeyandvalue";
        String segStoreKey = isCostCfg ? "costsegstore" : "costtypesegstore";
        DynamicObjectCollection entryColl = costCfgDy.getDynamicObjectCollection(entryKey);
        for (DynamicObject entryDy : entryColl) {
            // Each entry gets a fresh store object with a newly generated id, and the set below
            // replaces whatever store the entry pointed to before.
            DynamicObject costSegStoreDy = costSegStoreHelper.generateEmptyDynamicObject();
            costSegStoreDy.set("id", ORM.create().genLongId("pcs_costsegstore"));
            costSegStoreDy.set("costtype", costSourceType);
            // 隐藏字段：维度id -> "id||值"或文本值
            Object hideObj = entryDy.get(hideKey);
            // The hidden field may already hold a parsed JSONObject or a JSON string; when parsing
            // yields null, no segment is set, and the entry still gets a store object holding only
            // id and cost type.
            JSONObject hideKeyAndValue = hideObj instanceof JSONObject ? (JSONObject) hideObj
                    : JSONObject.parseObject(entryDy.getString(hideKey));
            if (hideKeyAndValue != null) {
                for (Map.Entry<String, Object> hideEntry : hideKeyAndValue.entrySet()) {
                    // Hidden keys must be numeric dimension ids, or Long.valueOf throws
                    // NumberFormatException. Dimensions missing from the map or with an empty
                    // storage number are skipped. Example: hidden {"1001":"5||A"} with 1001 mapped
                    // to "3" sets segment3 to "5||A".
                    String storageNumber = dimIdStorageNumberMap.get(Long.valueOf(hideEntry.getKey()));
                    if (SWCStringUtils.isNotEmpty(storageNumber)) {
                        costSegStoreDy.set("segment" + storageNumber, hideKeyAndValue.getString(hideEntry.getKey()));
                    }
                }
            }
            // The entry and the list refer to the same store object, so later changes made through
            // one are seen through the other.
            entryDy.set(segStoreKey, costSegStoreDy);
            costSegStoreDyList.add(costSegStoreDy);
        }
    }
}
