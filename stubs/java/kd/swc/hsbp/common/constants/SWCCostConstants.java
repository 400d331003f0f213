package kd.swc.hsbp.common.constants;

/**
 * Stand-in of the platform: ids of the cost object types (rows of lcs_costsourcetype).
 */
public final class SWCCostConstants {

    public static final Long COST_TYPE_DEPT = 1010L;
    public static final Long COST_TYPE_EMP = 1020L;
    public static final Long COST_TYPE_ITEM = 1030L;
    public static final Long COST_TYPE_SALARYFILEITEM = 1040L;
    public static final Long COST_TYPE_SALARYFILE = 1050L;
    public static final Long COST_TYPE_POST = 1060L;

    private SWCCostConstants() {
    }
}
