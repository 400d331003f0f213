/*
 * Reads cost allocation rules, cost structures and allocation details for building allocation
 * bills. getQFilter turns a loose filter map into query conditions, and both
 * getCostAllotDetailSize and getCostAllotDetailArr use it, so a count and a paged load with the
 * same map cover the same rows. A caller can take the count, divide by the page size of 1000 and
 * load each page in turn. For example, 2500 matching details give three pages.
 * getCostAllotDetailArrByIds loads chosen details directly by id and does not go through
 * getQFilter.
 */
package kd.swc.pcs.business.costallot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

import org.apache.commons.collections.MapUtils;

/**
 * 生成分摊单据时共用的查询方法。
 */
public class CostBuildAllotBillHelper {

    /**
     * 通过分摊规则id获取维度
     */
    public static List<Long> getSplitDimensionIds(Long splitBillRuleId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_splitbillrule");
        DynamicObject splitBillRule = serviceHelper.queryOne(splitBillRuleId);
        // Each row of the multi-select dimension collection holds one dimension id in
        // fbasedataid_id, so the result keeps the rows' order and size.
        DynamicObjectCollection mulBaseDataColl = splitBillRule.getDynamicObjectCollection("costdimensionmul");
        List<Long> dimensionIdList = new ArrayList<>(mulBaseDataColl.size());
        for (DynamicObject mulBaseDataDy : mulBaseDataColl) {
            dimensionIdList.add(mulBaseDataDy.getLong("fbasedataid_id"));
        }
        return dimensionIdList;
    }

    /**
     * 获取分摊明细总条数
     */
    public static int getCostAllotDetailSize(Map<String, Object> filterMap) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_allotdetail");
        return serviceHelper.count(getQFilter(filterMap));
    }

    /**
     * 分页获取分摊结果明细信息对象（每页1000条）
     *
     * @param filterMap 过滤条件集合
     * @param pageIndex 起始页
     * @return 分摊结果明细
     */
    public static DynamicObject[] getCostAllotDetailArr(Map<String, Object> filterMap, int pageIndex) {
        // This field list is the same as the one in getCostAllotDetailArrByIds, so both methods
        // return details with the same loaded properties.
        String selectProperties = "costadapter,startdate,enddate,paydate,allotbillstatus,salaryfile,allotbill,allotbillno,costitem,costsetupconst,costsetupconstval,assuamount,assucurrency,calamount,calcurrency,oriamount,oricurrency";
        // Sorting by modifytime, and by id among details modified at the same time, keeps the
        // order between pages the same.
        return BusinessDataServiceHelper.load("pcs_allotdetail", selectProperties, getQFilter(filterMap), "modifytime,id", pageIndex, 1000);
    }

    /**
     * 通过分摊明细id获取分摊明细单据数组
     *
     * @param allotDetailIds 分摊明细id集合
     * @return 分摊结果明细集合
     */
    public static DynamicObject[] getCostAllotDetailArrByIds(List<Long> allotDetailIds) {
        String selectProperties = "costadapter,startdate,enddate,paydate,allotbillstatus,salaryfile,allotbill,allotbillno,costitem,costsetupconst,costsetupconstval,assuamount,assucurrency,calamount,calcurrency,oriamount,oricurrency";
        // Only the id condition is applied here, so unlike getQFilter there is no status or
        // permission condition.
        QFilter filter = new QFilter("id", "in", allotDetailIds);
        return BusinessDataServiceHelper.load("pcs_allotdetail", selectProperties, new QFilter[]{filter});
    }

    /**
     * 查询成本结构中成本维度id与存储设置编码的对应关系
     *
     * @param coststruId 成本结构id
     * @return 成本维度id -> 存储设置编码
     */
    public static Map<Long, String> queryDimensionIdRefStoragesetMap(Long coststruId) {

        SWCDataServiceHelper costStruHelper = new SWCDataServiceHelper("lcs_coststru");
        QFilter filter = new QFilter("id", "=", coststruId);
        // Only the dimension and storage setting fields are selected, and the loop below reads
        // them from the rows of dimensionentry.
        DynamicObject costStru = costStruHelper.queryOne("costdimension,storageset", new QFilter[]{filter});
        DynamicObjectCollection dimensionEntrys = costStru.getDynamicObjectCollection("dimensionentry");
        Map<Long, String> dimensionIdRefStorageMap = new HashMap<>(16);
        for (DynamicObject dimensionDy : dimensionEntrys) {
            long costDimensionId = dimensionDy.getLong("costdimension.id");
            String storageSetNumber = dimensionDy.getString("storageset.number");
            // If two entries share a dimension id, the later entry's storage setting number
            // replaces the earlier one.
            dimensionIdRefStorageMap.put(costDimensionId, storageSetNumber);
        }
        return dimensionIdRefStorageMap;
    }

    /**
     * 根据过滤条件Map，组装Qfilter特别说明：查询分摊结果明细信息对象或获取查询分摊结果明细总数时调用
     *
     * @param filterMap 过滤条件集合
     * @return 过滤条件
     */
    public static QFilter[] getQFilter(Map<String, Object> filterMap) {
        // The condition 1 = 1 matches every row, so without a permission check the second filter
        // leaves the result unchanged.
        QFilter authorizedFilter = new QFilter("1", "=", 1);
        String checkPerm = MapUtils.getString(filterMap, "checkperm");
        if ("1".equals(checkPerm)) {
            List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("1ANC8T4UC434", "pcs_allotdetail", "47150e89000000ac");
            if (authorizedDataRuleQFilter == null) {
                // A missing rule list becomes 1 != 1, which matches no row, so a permission check
                // with no rule returns nothing.
                authorizedDataRuleQFilter = Collections.singletonList(new QFilter("1", "!=", 1));
            }
            authorizedDataRuleQFilter.stream().filter(Objects::nonNull).forEach(authorizedFilter::and);
        }

        List<Long> allotDetailIdList = (List<Long>) filterMap.get("allotDetailIdList");
        // A present id list takes priority: only the id condition and the permission filter apply,
        // and every other key in the map is ignored.
        if (allotDetailIdList != null) {
            QFilter filter = new QFilter("id", "in", allotDetailIdList);
            return new QFilter[]{filter, authorizedFilter};
        }
        Long costAdaptionId = (Long) filterMap.get("costadaption");
        QFilter filter = new QFilter("costadapter", "=", costAdaptionId);
        String calTaskAccord = (String) filterMap.get("caltaskaccord");
        // Only details in status A are counted or loaded, whatever range is chosen.
        filter.and(new QFilter("allotbillstatus", "=", "A"));
        // 如果是选择了全部范围
        if ("0".equals(calTaskAccord)) {
            return new QFilter[]{filter, authorizedFilter};
        }
        List caltaskIdList = (List) filterMap.get("caltasks");
        // Task ids are used only when the range value is 3 and the list has items. With 3 and an
        // empty list, the code falls through the checks for 1 and 2 and returns the adapter and
        // status condition alone.
        if (!CollectionUtils.isEmpty(caltaskIdList) && "3".equals(calTaskAccord)) {
            filter.and(new QFilter("caltask", "in", caltaskIdList));
            return new QFilter[]{filter, authorizedFilter};
        }
        Date startDate = (Date) filterMap.get("startdate");
        Date endDate = (Date) filterMap.get("enddate");
        // Range 1 keeps details whose period lies inside the bounds, so startdate must be on or
        // after the start and enddate on or before the end. A null bound is skipped, so a null
        // start with an end of 31 March only limits enddate.
        if ("1".equals(calTaskAccord)) {
            if (null != startDate) {
                filter.and(new QFilter("startdate", ">=", startDate));
            }
            if (null != endDate) {
                filter.and(new QFilter("enddate", "<=", endDate));
            }
            return new QFilter[]{filter, authorizedFilter};
        }
        // Range 2 checks both bounds against paydate, inclusive on each side.
        if ("2".equals(calTaskAccord)) {
            if (null != startDate) {
                filter.and(new QFilter("paydate", ">=", startDate));
            }
            if (null != endDate) {
                filter.and(new QFilter("paydate", "<=", endDate));
            }
            return new QFilter[]{filter, authorizedFilter};
        }
        // Any other range value, including null, filters by cost adapter and status only.
        return new QFilter[]{filter, authorizedFilter};
    }
}
