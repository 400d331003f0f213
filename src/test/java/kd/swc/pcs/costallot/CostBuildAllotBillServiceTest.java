/*
 * Tests the service that selects allocation details by a filter, groups them into bills, saves the
 * bills and marks the details as billed. build sends a filter JSON to buildAllotBill and returns
 * the new bill ids. amounts flattens a bill's entries into "costitem/segment/amount" text, so a
 * whole bill can be compared in one assertion. The tests cover splitting by a rule, a single bill
 * without a rule, the detail counts picked by each data range code, and a save that throws inside
 * an extension point.
 */
package kd.swc.pcs.costallot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.CostExample;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.sdk.swc.pcs.common.events.CostAllotBillArgs;
import kd.sdk.swc.pcs.service.api.ICostAllotBillService;
import kd.swc.pcs.PcsTestSupport;
import kd.swc.pcs.business.costallot.CostBuildAllotBillHelper;
import kd.swc.pcs.business.costallot.service.CostBuildAllotBillService;

import org.junit.jupiter.api.Test;

class CostBuildAllotBillServiceTest extends PcsTestSupport {

    private static final String EXT_POINT = "kd.sdk.swc.pcs.service.api.ICostAllotBillService#setCostAllotBillFields";

    private static List<Long> build(String filterJson) {
        Map<String, Object> result = new CostBuildAllotBillService().buildAllotBill(CostExample.parseInput(filterJson));
        // Null, not an empty list, when the service reports an error, as the data range and
        // failure tests assert.
        return (List<Long>) result.get("allotbillids");
    }

    private static String amounts(DynamicObject bill) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
            sb.append(entry.getLong("costitem")).append('/').append(entry.getLong("costsetupconst")).append('/')
                    .append(entry.getBigDecimal("assuamount").stripTrailingZeros().toPlainString()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void splitsBillsByRuleDimensionsAndMarksDetails() {
        // Rule 971 splits the details of adaption 500 into two bills; each bill is then found
        // through the allotbill link of one of its details.
        List<Long> billIds = build("{\"costadaptionid\": 500, \"splitbillruleid\": 971, \"caltaskaccord\": \"0\"}");

        assertEquals(2, billIds.size());
        DynamicObject first = load("pcs_allotbill", load("pcs_allotdetail", 1001L).getLong("allotbill"));
        DynamicObject second = load("pcs_allotbill", load("pcs_allotdetail", 1003L).getLong("allotbill"));
        // 1001 and 1002 share cost item, segment and dates: 100 + 50 merge into one entry; entries sorted by cost item
        assertEquals("901/911/150 902/911/30", amounts(first));
        assertEquals("901/912/200 902/912/20", amounts(second));
        // compareTo ignores scale where equals does not, so 180 matches 180.00; 180 is 150 + 30,
        // the entries of the first bill.
        assertEquals(0, new BigDecimal(180).compareTo(first.getBigDecimal("amountsum")));
        assertEquals("CC01.财务部", first.getDynamicObjectCollection("entryentity").get(0).getString("costsetupconstval"));
        // Each bill gets its own number, and the barcode starts with the expected prefix.
        assertNotEquals(first.getString("billno"), second.getString("billno"));
        assertTrue(first.getString("barcode").startsWith("FTFP"));
        assertEquals(100L, first.getLong("org"));
        assertEquals(1L, first.getLong("assucurrency"));
        assertEquals(9001L, first.getLong("creator"));
        // 1001 and 1002 were merged into the first bill, so both carry its number and the billed
        // status B.
        for (long detailId : new long[]{1001L, 1002L}) {
            DynamicObject detail = load("pcs_allotdetail", detailId);
            assertEquals("B", detail.getString("allotbillstatus"));
            assertEquals(first.getString("billno"), detail.getString("allotbillno"));
        }
        // 1004 is not picked by this filter, so it stays unbilled with status A.
        assertEquals("A", load("pcs_allotdetail", 1004L).getString("allotbillstatus"));
    }

    @Test
    void withoutSplitRuleAllDetailsGoToOneBill() {
        List<Long> billIds = build("{\"costadaptionid\": 500, \"caltaskaccord\": \"0\"}");

        // Without splitbillruleid every picked detail goes into one bill: its four entries are the
        // two of each split bill above, since the segments differ, and 400 = 180 + 220.
        assertEquals(1, billIds.size());
        DynamicObject bill = load("pcs_allotbill", billIds.get(0));
        assertEquals(4, bill.getDynamicObjectCollection("entryentity").size());
        assertEquals(0, new BigDecimal(400).compareTo(bill.getBigDecimal("amountsum")));
    }

    @Test
    void dataRangeChoosesDetails() {
        Map<String, Object> filter = new HashMap<>();
        // This helper reads the adaption under "costadaption", while the service input uses
        // "costadaptionid".
        filter.put("costadaption", 500L);
        filter.put("caltaskaccord", "0");
        // Range 0 picks 3 details of adaption 500, range 1 with a start date keeps 1, range 2 with
        // only an end date keeps 2, and range 3 with task 952 keeps 1.
        assertEquals(3, CostBuildAllotBillHelper.getCostAllotDetailSize(filter));
        filter.put("caltaskaccord", "1");
        // Dates go through the same parser as the service input, so the filter holds the same date
        // type the service receives.
        filter.put("startdate", CostExample.parseInput("{\"d\": \"2024-02-01\"}").get("d"));
        assertEquals(1, CostBuildAllotBillHelper.getCostAllotDetailSize(filter));
        filter.put("caltaskaccord", "2");
        filter.put("startdate", null);
        filter.put("enddate", CostExample.parseInput("{\"d\": \"2024-02-10\"}").get("d"));
        assertEquals(2, CostBuildAllotBillHelper.getCostAllotDetailSize(filter));
        filter.put("caltaskaccord", "3");
        filter.put("caltasks", Collections.singletonList(952L));
        assertEquals(1, CostBuildAllotBillHelper.getCostAllotDetailSize(filter));
        filter.put("allotDetailIdList", Arrays.asList(1004L, 1005L));
        // With range 3 and task 952 still set, the count becomes 2, the two listed ids.
        assertEquals(2, CostBuildAllotBillHelper.getCostAllotDetailSize(filter));

        // A start date later than every sample detail leaves nothing to bill, so the service
        // returns its error message and no id list.
        Map<String, Object> result = new CostBuildAllotBillService().buildAllotBill(CostExample.parseInput(
                "{\"costadaptionid\": 500, \"caltaskaccord\": \"1\", \"startdate\": \"2030-01-01\"}"));
        assertEquals("当前条件下没有可生成分摊单的分摊明细，请修改条件后重试。", result.get("errorMsg"));
        assertNull(result.get("allotbillids"));
    }

    @Test
    void failureInsideTheSaveReturnsItsMessageAndNoBills() {
        // Replaces the extension called while the bills are saved; the finally block registers
        // null so later tests run without it.
        HRPlugInProxyFactory.register(EXT_POINT, new ICostAllotBillService() {
            @Override
            public void setCostAllotBillFields(CostAllotBillArgs args) {
                throw new IllegalStateException("extension failed");
            }
        });
        try {
            Map<String, Object> result = new CostBuildAllotBillService().buildAllotBill(CostExample.parseInput(
                    "{\"costadaptionid\": 500, \"caltaskaccord\": \"0\"}"));
            assertNull(result.get("allotbillids"));
            // The exception message comes back after the "Execution failure!" prefix, and no bill
            // ids are returned.
            assertEquals("Execution failure!extension failed", result.get("errorMsg"));
        } finally {
            HRPlugInProxyFactory.register(EXT_POINT, null);
        }
    }
}
