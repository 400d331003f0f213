/*
 * Validates the records of a batch request and, for each record that passes, builds cost
 * allocation bills through CostBuildAllotBillService, writing the outcome back into that same
 * record map. generateAllotBills checks the batch as a whole and then hands every record to
 * doVerifyAndSave. doVerifyAndSave runs the required-field check, then the value checks in a fixed
 * order, then resolves the split bill rule for the cost adaption and calls the bill service. Each
 * check stops at the first failure and leaves success false plus one message in the record.
 * Callers read the results from the maps they passed in, which are changed in place.
 */
package kd.swc.pcs.business.costallotbill.helper;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costallot.CostSplitHelper;
import kd.swc.pcs.business.costallot.service.CostBuildAllotBillService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * @Description： 根据人力成本维度方案和核算任务信息，生成分摊单。
 */
public class CostAllotBillItfHelper {

    private static final Log LOGGER = LogFactory.getLog(CostAllotBillItfHelper.class);
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_MESSAGE = "message";
    /**
     * Keys that every record must carry with a non-empty value. Being a HashSet, the order of
     * names in the joined error message follows set iteration, not the order written here.
     */
    private static Set<String> MUST_INPUT_FIELDS =
            new HashSet<>(Arrays.asList("costadaption", "org"));


    /**
     *  允许的分摊单数据范围值集合
     */
    private static Set<String> CAL_TASK_ACCORD = new HashSet<>(Arrays.asList("0", "1", "2", "3"));

    /**
     * 逐条校验"data"中的记录并生成分摊单，结果写回各条记录的"success"、"message"和"allotbills"中
     */
    public Map<String, Object> generateAllotBills(Map<String, Object> param) {
        // A null parameter gets null back rather than a map carrying an error message.
        if (null == param) {
            return null;
        }
        // Batch-level success reflects only the size checks below; a failing record never sets it
        // back to false.
        param.put(KEY_SUCCESS, Boolean.TRUE);
        // The cast assumes "data" holds a list of maps.
        List<Map<String, Object>> data = (List<Map<String, Object>>) param.get("data");
        // 数据为空处理
        if (CollectionUtils.isEmpty(data)) {
            param.put(KEY_SUCCESS, Boolean.FALSE);
            param.put(KEY_MESSAGE, "Input param is Empty!");
            return param;
        }
        // 数据超过1000条不能处理
        if (data.size() > 1_000) {
            // A batch of exactly 1000 records is still processed; 1001 is rejected before any
            // record is touched.
            param.put(KEY_SUCCESS, Boolean.FALSE);
            param.put(KEY_MESSAGE, "Data size over 1000!");
            return param;
        }
        // Each record is handled on its own, and doVerifyAndSave catches its own exceptions, so
        // one bad record does not stop the rest. A null entry is skipped because MapUtils.isEmpty
        // treats null as empty.
        for (Map<String, Object> rec : data) {
            doVerifyAndSave(rec);
        }

        // Returns the same map it received, now holding per-record results inside "data".
        return param;
    }

    /**
     * 逐条处理传参的记录
     */
    public void doVerifyAndSave(Map<String, Object> record) {
        // An empty or null record is left without any "success" key at all.
        if (MapUtils.isEmpty(record)) {
            return;
        }
        LOGGER.info("CostAllotBillItfHelper.doVerifyAndSave record is： {}", record);

        try {
            // Success is set up front; every failure path below overwrites it with false and a
            // message.
            record.put(KEY_SUCCESS, Boolean.TRUE);
            // 校验必输项
            if (checkMustInput(record)) {
                // 校验字段值
                if (checkValue(record)) {
                    // 处理核算明细数据
                    Long costAdaptionId = MapUtils.getLong(record, "costadaption");
                    // If no rule is found, "splitbillrule" stays absent and bill building still
                    // goes ahead.
                    DynamicObject splitBillRuleDy = CostSplitHelper.getSplitBillRuleByAdaptionId(costAdaptionId);
                    if (splitBillRuleDy != null) {
                        Long splitBillRuleDyId = splitBillRuleDy.getLong("id");
                        // 把分摊单规则的id放在map中，可以在各类型分摊单处理之间传递
                        record.put("splitbillrule", splitBillRuleDyId);
                    }

                    // At this point the id list is null when no details were given. Any
                    // unparseable entry would already have failed checkAllotDetails, so a non-null
                    // list holds no null entries.
                    List<Long> allotDetails = this.getLongList((List<Object>) record.get("allotdetails"));
                    CostBuildAllotBillService service = new CostBuildAllotBillService();
                    Map<String, Object> resultMap = service.buildAllotBillNew(record, allotDetails);
                    // A non-empty "errorMsg" from the service marks the record failed; otherwise
                    // the service's "allotbillids" are copied to "allotbills".
                    String errorMsg = (String)resultMap.get("errorMsg");
                    if (SWCStringUtils.isNotEmpty(errorMsg)) {
                        record.put(KEY_SUCCESS, Boolean.FALSE);
                        record.put(KEY_MESSAGE, errorMsg);
                    } else {
                        record.put("allotbills", resultMap.get("allotbillids"));
                    }
                }
            }
        } catch (Exception exp) {
            // Any exception, including those from validation queries or casts, ends up here. The
            // record only gets a generic message, and the cause is kept in the log.
            LOGGER.error("Execution Failure.", exp);
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE, "Execution failure!");
        } finally {
            // 移除内部传递用的分摊单规则id
            record.remove("splitbillrule");
        }
    }

    /**
     * 必填字段校验
     */
    private boolean checkMustInput(Map<String, Object> record) {
        // Collects every missing required field, not just the first. With both keys missing, the
        // message lists "costadaption" and "org" joined by "、" in set order.
        boolean isPass = true;
        List<String> notPassFields = new ArrayList<>(2);
        for (String field : MUST_INPUT_FIELDS) {
            if (SWCObjectUtils.isEmpty(record.get(field))) {
                isPass = false;
                notPassFields.add(field);
            }
        }
        if (!isPass) {
            // 字段“{0}”必填。
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE, MessageFormat.format(ResManager.loadKDString("字段“{0}”必填。", "CostAllotBillItfHelper_0", "swc-pcs-business"),
                    notPassFields.stream().collect(Collectors.joining("、"))));
            return false;
        }

        // The data range is required only when no allot detail ids are given. A non-empty list
        // counts as given even if its entries cannot be parsed.
        String caltaskAccord = MapUtils.getString(record, "caltaskaccord");
        if (!isAssignDetails(record) && SWCStringUtils.isEmpty(caltaskAccord)) {
            // 分摊明细为空时，数据范围必填。
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE, ResManager.loadKDString("分摊明细为空时，数据范围必填。", "CostAllotBillItfHelper_1", "swc-pcs-business"));
            return false;
        }
        return true;
    }

    /**
     * 校验值是否合法
     */
    private boolean checkValue(Map<String, Object> record) {
        // The short-circuiting && means the first failing check writes the message and the later
        // checks, with their database queries, are skipped. Existence of the adaption and org is
        // therefore confirmed before details, dates or tasks are examined.
        return checkCostAdaption(record)
                && checkOrgExists(record)
                && checkAllotDetails(record)
                && checkCalTaskAccord(record)
                && checkDateRange(record)
                && checkCalTasks(record);
    }

    /**
     * 校验人力成本维度方案
     */
    private boolean checkCostAdaption(Map<String, Object> record) {
        Long costAdaptionId = MapUtils.getLong(record, "costadaption");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("lcs_costadaption");
        DynamicObject costAdaption = helper.queryOne(costAdaptionId);
        if (SWCObjectUtils.isEmpty(costAdaption)) {
            // 人力成本维度方案不存在。
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE, ResManager.loadKDString("人力成本维度方案不存在。", "CostAllotBillItfHelper_2", "swc-pcs-business"));
            return false;
        }
        // Only status "C" passes; the message ties "C" to the audited state.
        if (!"C".equals(costAdaption.getString("status"))) {
            // 人力成本维度方案的数据状态不为“已审核”。
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE, ResManager.loadKDString("人力成本维度方案的数据状态不为“已审核”。", "CostAllotBillItfHelper_3", "swc-pcs-business"));
            return false;
        }
        return true;
    }

    /**
     * 校验分摊明细ID
     */
    private boolean checkAllotDetails(Map<String, Object> record) {
        // No detail list means data-range mode, so there is nothing to check here.
        Object allotDetailsObj = record.get("allotdetails");
        if (null == allotDetailsObj) {
            return true;
        }
        List<Long> allotDetails = this.getLongList((List<Object>) allotDetailsObj);
        if (CollectionUtils.isEmpty(allotDetails)) {
            return true;
        }
        QFilter filter = new QFilter("id", "in", allotDetails);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotdetail");
        // Fetches all requested details in one query; ids absent from the result are treated as
        // not existing.
        DynamicObject[] allotDetailArr = helper.query("id, allotbillstatus", new QFilter[]{filter});
        Set<Long> existsIds = new HashSet<>(16);
        Set<Long> unGenerateIds = new HashSet<>(16);
        for (DynamicObject allotDetail : allotDetailArr) {
            existsIds.add(allotDetail.getLong("id"));
            // Only status "A" counts as not yet generated. Per the message, any other status means
            // a bill already exists for that detail.
            if ("A".equals(allotDetail.getString("allotbillstatus"))) {
                unGenerateIds.add(allotDetail.getLong("id"));
            }
        }

        // Existence is reported before status. Duplicates are kept: input [5, 5] with no row for 5
        // yields "5、5". An unparseable entry becomes null and is reported as "null".
        List<Long> notExistsIds = allotDetails.stream().filter(id -> !existsIds.contains(id)).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(notExistsIds)) {
            // 分摊明细不存在：“{0}”。
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE, MessageFormat.format(ResManager.loadKDString("分摊明细不存在：“{0}”。", "CostAllotBillItfHelper_4", "swc-pcs-business"),
                    notExistsIds.stream().map(id -> String.valueOf(id)).collect(Collectors.joining("、"))));
            return false;
        }

        // Every existing detail whose status is not "A" is reported here.
        List<Long> errorIds = allotDetails.stream().filter(id -> !unGenerateIds.contains(id)).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(errorIds)) {
            // 分摊明细已生成分配单：“{0}”。
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE, MessageFormat.format(ResManager.loadKDString("分摊明细已生成分配单：“{0}”。", "CostAllotBillItfHelper_5", "swc-pcs-business"),
                    errorIds.stream().map(id -> String.valueOf(id)).collect(Collectors.joining("、"))));
            return false;
        }
        return true;
    }

    /**
     * 校验数据范围
     */
    private boolean checkCalTaskAccord(Map<String, Object> record) {
        // When detail ids are supplied, the data range is ignored entirely, even if it holds an
        // invalid value.
        if (isAssignDetails(record)) {
            return true;
        }
        String caltaskAccord = MapUtils.getString(record, "caltaskaccord");
        // An empty range passes here because checkMustInput already requires it when there are no
        // details.
        if (SWCStringUtils.isEmpty(caltaskAccord)) {
            return true;
        }
        // Only the exact strings "0" to "3" are accepted. An Integer 1 passes because
        // MapUtils.getString yields "1", while "4" or " 1" is rejected.
        if (!CAL_TASK_ACCORD.contains(caltaskAccord)) {
            // 数据范围不存在。
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE, ResManager.loadKDString("数据范围不存在。", "CostAllotBillItfHelper_6", "swc-pcs-business"));
            return false;
        }
        return true;
    }

    /**
     * 校验起始日期和终止日期
     */
    private boolean checkDateRange(Map<String, Object> record) {
        String caltaskAccord = MapUtils.getString(record, "caltaskaccord");
        // Dates are checked only for ranges "1" and "2". Either date may be absent, but a present
        // one must already be a java.util.Date; a date string fails.
        if (!isAssignDetails(record) && ("1".equals(caltaskAccord) || "2".equals(caltaskAccord))) {
            Object startDateObj = record.get("startdate");
            Object endDateObj = record.get("enddate");
            if (null != startDateObj && !(startDateObj instanceof Date)) {
                record.put(KEY_SUCCESS, Boolean.FALSE);
                record.put(KEY_MESSAGE, "startdate format error!");
                return false;
            }
            if (null != endDateObj && !(endDateObj instanceof Date)) {
                record.put(KEY_SUCCESS, Boolean.FALSE);
                record.put(KEY_MESSAGE, "enddate format error!");
                return false;
            }
            Date startDate = (Date) startDateObj;
            Date endDate = (Date) endDateObj;
            // Equal dates pass because Date.after is strict.
            if (null != startDate && null != endDate && startDate.after(endDate)) {
                // 起始日期需早于等于结束日期。
                record.put(KEY_SUCCESS, Boolean.FALSE);
                record.put(KEY_MESSAGE, ResManager.loadKDString("起始日期需早于等于结束日期。", "CostAllotBillItfHelper_7", "swc-pcs-business"));
                return false;
            }
        }
        return true;
    }

    /**
     * 校验核算任务
     */
    private boolean checkCalTasks(Map<String, Object> record) {
        String caltaskAccord = MapUtils.getString(record, "caltaskaccord");

        // Task ids are checked only for range "3"; an absent or empty "caltasks" list passes.
        if (!isAssignDetails(record) && "3".equals(caltaskAccord)) {
            Object calTasksObj = record.get("caltasks");
            if (null == calTasksObj) {
                return true;
            }

            List<Long> calTaskIds = this.getLongList((List<Object>) calTasksObj);
            if (CollectionUtils.isEmpty(calTaskIds)) {
                return true;
            }
            QFilter calTaskFilter = new QFilter("id", "in", calTaskIds);
            SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
            // First stage: every requested payroll task must exist.
            DynamicObject[] calTasks = calTaskHelper.query("id", new QFilter[]{calTaskFilter});

            Set<Long> calTaskIdInDB = Arrays.stream(calTasks).map(dy -> dy.getLong("id")).collect(Collectors.toSet());

            // Unparseable task entries become null and are reported as "null".
            List<Long> notExistsIds = calTaskIds.stream().filter(id -> !calTaskIdInDB.contains(id)).collect(Collectors.toList());

            if (CollectionUtils.isNotEmpty(notExistsIds)) {
                // 核算任务不存在：“{0}”。
                record.put(KEY_SUCCESS, Boolean.FALSE);
                record.put(KEY_MESSAGE, MessageFormat.format(ResManager.loadKDString("核算任务不存在：“{0}”。", "CostAllotBillItfHelper_10", "swc-pcs-business"),
                        notExistsIds.stream().map(id -> String.valueOf(id)).collect(Collectors.joining("、"))));
                return false;
            }

            Long orgId = MapUtils.getLong(record, "org");
            Long costAdaptionId = MapUtils.getLong(record, "costadaption");
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_allottask");
            QFilter qFilter = new QFilter("hrorg.id", "=", orgId);
            qFilter.and(new QFilter("costadapter.id", "=", costAdaptionId));
            // Second stage: gathers the payroll tasks of all allot tasks matching the record's org
            // and cost adaption.
            DynamicObject[] allotTaskDys = serviceHelper.query("id,caltask", new QFilter[]{qFilter});
            Set<Long> calTaskIdSet = Arrays.stream(allotTaskDys).map(dy -> dy.getLong("caltask.id")).collect(Collectors.toSet());

            // Each requested task must belong to that set. For example, a task that exists but
            // whose allot task belongs to another org is listed here.
            List<Long> diffIds = calTaskIds.stream().filter(id -> !calTaskIdSet.contains(id)).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(diffIds)) {
                // 核算任务关联的成本分摊任务的人力成本管理组织和人力成本维度方案与传入的人力成本管理组织和人力成本维度方案不一致：“{0}”。
                record.put(KEY_SUCCESS, Boolean.FALSE);
                record.put(KEY_MESSAGE, MessageFormat.format(ResManager.loadKDString("核算任务关联的成本分摊任务的人力成本管理组织和人力成本维度方案与传入的人力成本管理组织和人力成本维度方案不一致：“{0}”。", "CostAllotBillItfHelper_11", "swc-pcs-business"),
                        diffIds.stream().map(id -> String.valueOf(id)).collect(Collectors.joining("、"))));
                return false;
            }
        }
        return true;
    }




    /**
     * 校验人力成本管理组织是否存在
     */
    private boolean checkOrgExists(Map<String, Object> record) {
        Long orgId = MapUtils.getLong(record, "org");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_org");
        // Looks the org up by id in bos_org; a missing row fails the record.
        DynamicObject org = helper.queryOne(orgId);
        if (SWCObjectUtils.isEmpty(org)) {
            // 人力成本管理组织不存在。
            record.put(KEY_SUCCESS, Boolean.FALSE);
            record.put(KEY_MESSAGE, ResManager.loadKDString("人力成本管理组织不存在。", "CostAllotBillItfHelper_9", "swc-pcs-business"));
            return false;
        }
        return true;
    }

    /**
     * 是否有传入分摊明细
     */
    private boolean isAssignDetails(Map<String, Object> record) {
        // True when "allotdetails" is a non-empty list, regardless of whether its entries can be
        // parsed.
        List<Long> allotDetails = this.getLongList((List<Object>) record.get("allotdetails"));
        return CollectionUtils.isNotEmpty(allotDetails);
    }

    /**
     * 对象列表转成Long列表，无法转换的元素为null
     */
    private List<Long> getLongList(List<Object> objects) {
        // Returns null, not an empty list, for null or empty input; callers test with
        // CollectionUtils.isEmpty, which accepts null.
        if (CollectionUtils.isEmpty(objects)) {
            return null;
        }
        List<Long> longList = new ArrayList<>(objects.size());
        for (Object obj : objects) {
            // An unconvertible element is kept as null, so the output has the same size and order
            // as the input.
            Number number = getNumber(obj);
            // Numbers are converted by longValue, so 12.7 becomes 12.
            Long value = number == null ? null : number.longValue();
            longList.add(value);
        }
        return longList;
    }

    /**
     * Numbers are returned as they are, strings are parsed, and any other type, or null, gives
     * null.
     */
    public static Number getNumber(Object value) {
        if (value != null) {
            if (value instanceof Number) {
                return (Number) value;
            } else if (value instanceof String) {
                try {
                    String text = (String) value;
                    // NumberFormat.getInstance uses the default locale and parses only a leading
                    // numeric prefix. "12abc" gives 12, "12.7" gives a Double, and grouping
                    // separators are read per locale. Text with no leading number throws
                    // ParseException, which turns into null.
                    return NumberFormat.getInstance().parse(text);
                } catch (ParseException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
