/*
 * Holds data looked up ahead of one cost setting interface run, so later steps read from maps
 * instead of querying again. Lookups are nested first by cost object type and then by id. Existing
 * settings are known both as a set of type_adapter_object keys per type and as a map from such
 * keys to setting ids. Getters return the stored collections themselves, so anything added through
 * them is seen by every holder of this object.
 */
package kd.swc.pcs.business.vo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 成本设置接口一次处理所需的预查询数据
 */
public class CostCfgInterfaceQueryInfo {

    /**
     * 成本结构id
     */
    private Long costStruId;

    /**
     * 人力成本维度方案id
     */
    private Long costAdapterId;

    /**
     * 成本结构
     */
    private DynamicObject costStruDy;

    /**
     * 人力成本维度方案
     */
    private DynamicObject costAdapterDy;

    /**
     * 组织id -> 组织
     */
    private Map<Long, DynamicObject> orgMap = new HashMap<>(16);

    /**
     * 人力成本维度方案id -> 人力成本维度方案
     */
    private Map<Long, DynamicObject> costAdapterMap = new HashMap<>(16);

    /**
     * 成本对象类型 -> (成本设置id -> 成本设置)
     */
    private Map<Long, Map<Long, DynamicObject>> sourceTypeAndCostIdDyMap = new HashMap<>(16);

    /**
     * 成本对象类型 -> (成本对象id -> 成本对象)
     */
    private Map<Long, Map<Long, DynamicObject>> sourceTypeAndActualIdDyMap = new HashMap<>(16);

    /**
     * 维度id -> (维度值id -> 维度值)
     */
    private Map<Long, Map<Long, DynamicObject>> entryDimDyColumnAndIdDyMap = new HashMap<>(16);

    /**
     * 成本对象类型 -> 已存在成本设置的key（类型_方案_对象）
     */
    private Map<Long, Set<String>> sourceTypeAndCostCfgAddKeyMap = new HashMap<>(16);

    /**
     * 已存在成本设置的key（类型_方案_对象） -> 成本设置id
     */
    private Map<String, Long> costCfgExistKeyAndIdMap = new HashMap<>(16);

    /**
     * 入参中已存在的成本设置id
     */
    private Set<Long> allCostCfgExistIdSet = new HashSet<>(16);

    /**
     * Ids and DynamicObjects stay null, while every map and set starts empty, so callers can add
     * to them directly.
     */
    public CostCfgInterfaceQueryInfo() {
    }

    /**
     * Stores all twelve arguments as given, with no copying or null check. A null collection
     * passed here is what the matching getter returns.
     */
    public CostCfgInterfaceQueryInfo(Long costStruId, Long costAdapterId, DynamicObject costStruDy,
                                     DynamicObject costAdapterDy, Map<Long, DynamicObject> orgMap,
                                     Map<Long, DynamicObject> costAdapterMap,
                                     Map<Long, Map<Long, DynamicObject>> sourceTypeAndCostIdDyMap,
                                     Map<Long, Map<Long, DynamicObject>> sourceTypeAndActualIdDyMap,
                                     Map<Long, Map<Long, DynamicObject>> entryDimDyColumnAndIdDyMap,
                                     Map<Long, Set<String>> sourceTypeAndCostCfgAddKeyMap,
                                     Map<String, Long> costCfgExistKeyAndIdMap,
                                     Set<Long> allCostCfgExistIdSet) {
        this.costStruId = costStruId;
        this.costAdapterId = costAdapterId;
        this.costStruDy = costStruDy;
        this.costAdapterDy = costAdapterDy;
        // The caller's maps are kept, not copied, so later changes on either side are shared.
        this.orgMap = orgMap;
        this.costAdapterMap = costAdapterMap;
        this.sourceTypeAndCostIdDyMap = sourceTypeAndCostIdDyMap;
        this.sourceTypeAndActualIdDyMap = sourceTypeAndActualIdDyMap;
        this.entryDimDyColumnAndIdDyMap = entryDimDyColumnAndIdDyMap;
        this.sourceTypeAndCostCfgAddKeyMap = sourceTypeAndCostCfgAddKeyMap;
        this.costCfgExistKeyAndIdMap = costCfgExistKeyAndIdMap;
        this.allCostCfgExistIdSet = allCostCfgExistIdSet;
    }

    public Long getCostStruId() {
        return costStruId;
    }

    public DynamicObject getCostStruDy() {
        return costStruDy;
    }

    public DynamicObject getCostAdapterDy() {
        return costAdapterDy;
    }

    public Map<Long, DynamicObject> getOrgMap() {
        return orgMap;
    }

    public Map<Long, DynamicObject> getCostAdapterMap() {
        return costAdapterMap;
    }

    /**
     * Look up by cost object type first; a type with nothing loaded has no inner map, so callers
     * must handle a null.
     */
    public Map<Long, Map<Long, DynamicObject>> getSourceTypeAndCostIdDyMap() {
        return sourceTypeAndCostIdDyMap;
    }

    public Map<Long, Map<Long, DynamicObject>> getSourceTypeAndActualIdDyMap() {
        return sourceTypeAndActualIdDyMap;
    }

    public Map<Long, Map<Long, DynamicObject>> getEntryDimDyColumnAndIdDyMap() {
        return entryDimDyColumnAndIdDyMap;
    }

    /**
     * Keys in these sets use the same type_adapter_object form as costCfgExistKeyAndIdMap, so a
     * key found here can be resolved to its setting id there.
     */
    public Map<Long, Set<String>> getSourceTypeAndCostCfgAddKeyMap() {
        return sourceTypeAndCostCfgAddKeyMap;
    }

    public Map<String, Long> getCostCfgExistKeyAndIdMap() {
        return costCfgExistKeyAndIdMap;
    }

    public Set<Long> getAllCostCfgExistIdSet() {
        return allCostCfgExistIdSet;
    }
}
