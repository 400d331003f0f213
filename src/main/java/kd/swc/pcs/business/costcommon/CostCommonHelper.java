/*
 * Static helpers for cost settings. A fixed lookup maps cost setting form ids to cost object type
 * ids. Two checks handle text values: an integer test and trailing-zero trimming. The rest query a
 * cost structure's dimension entries. queryCostStruSegmentMap builds on getCostStruDimById and
 * keys each dimension entry by its storage set number, in entry order.
 */
package kd.swc.pcs.business.costcommon;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 人力成本公共方法
 */
public class CostCommonHelper {

    /**
     * 整数（可带负号）
     */
    private static final Pattern INTEGER_PATTERN = Pattern.compile("-?\\d+");

    /**
     * 成本设置单据 -> 成本对象类型
     */
    private static final Map<String, Long> FORM_COST_CFG_TYPE_MAP = new HashMap<>(8);

    static {
        // Filled once when the class loads. Any form id not listed here makes
        // getCostCfgTypeIdByFormId return null.
        FORM_COST_CFG_TYPE_MAP.put("pcs_costdeptcfg", SWCCostConstants.COST_TYPE_DEPT);
        FORM_COST_CFG_TYPE_MAP.put("pcs_costempcfg", SWCCostConstants.COST_TYPE_EMP);
        FORM_COST_CFG_TYPE_MAP.put("pcs_costitemcfg", SWCCostConstants.COST_TYPE_ITEM);
        FORM_COST_CFG_TYPE_MAP.put("pcs_costsalaryitemcfg", SWCCostConstants.COST_TYPE_SALARYFILEITEM);
        FORM_COST_CFG_TYPE_MAP.put("pcs_costsalaryfilecfg", SWCCostConstants.COST_TYPE_SALARYFILE);
        FORM_COST_CFG_TYPE_MAP.put("pcs_costpostcfg", SWCCostConstants.COST_TYPE_POST);
    }

    /**
     * 获取成本结构的维度分录
     *
     * @param costStruId 成本结构id
     * @return 维度分录，成本结构不存在时为空集合
     */
    public static DynamicObjectCollection getCostStruDimById(Long costStruId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_coststru");
        QFilter idFilter = new QFilter("id", QCP.equals, costStruId);
        DynamicObject costStruDy = serviceHelper.queryOne("id,dimensionentry", new QFilter[]{idFilter});
        // A missing structure gives a new empty collection rather than null, so callers can
        // iterate the result directly.
        if (costStruDy == null) {
            return new DynamicObjectCollection();
        }
        return costStruDy.getDynamicObjectCollection("dimensionentry");
    }

    /**
     * 是否为整数，为空时视为通过
     *
     * @param str 字符串
     * @return 为空或整数时返回true
     */
    public static boolean isNumber(String str) {
        if (SWCStringUtils.isEmpty(str)) {
            return true;
        }
        // matches() needs the whole string to match: "-12" passes, while "+12", "1.5" and " 12"
        // fail.
        return INTEGER_PATTERN.matcher(str).matches();
    }

    /**
     * 去掉小数末尾的0，如"12.340"为"12.34"，"100.00"为"100"；非数值时抛出NumberFormatException
     *
     * @param str 数值字符串
     * @return 去掉末尾0后的字符串
     */
    public static String numberRemoveZero(String str) {
        // Unlike isNumber, empty text is not accepted: "" throws NumberFormatException. Exponent
        // forms are expanded, so "1.50E2" becomes "150".
        return new BigDecimal(str).stripTrailingZeros().toPlainString();
    }

    /**
     * 根据成本设置单据获取成本对象类型id
     *
     * @param billFormId 单据标识
     * @return 成本对象类型id，非成本设置单据时为null
     */
    public static Long getCostCfgTypeIdByFormId(String billFormId) {
        return FORM_COST_CFG_TYPE_MAP.get(billFormId);
    }

    /**
     * 获取成本结构的维度分段：存储设置编码 -> 维度分录，按分录顺序；各成本设置单据的维度列相同
     *
     * @param costStruId 成本结构id
     * @param billFormId 单据标识
     * @return 存储设置编码 -> 维度分录
     */
    public static Map<String, DynamicObject> queryCostStruSegmentMap(Long costStruId, String billFormId) {
        DynamicObjectCollection dimensionDyColl = getCostStruDimById(costStruId);
        Map<String, DynamicObject> segmentAndDimMap = new LinkedHashMap<>(16);
        for (DynamicObject dimensionDy : dimensionDyColl) {
            // If two entries share a storage set number, the later entry replaces the earlier one
            // but keeps the key's first position in the order.
            segmentAndDimMap.put(dimensionDy.getString("storageset.number"), dimensionDy);
        }
        return segmentAndDimMap;
    }
}
