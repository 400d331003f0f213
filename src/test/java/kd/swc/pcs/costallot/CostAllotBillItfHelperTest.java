/*
 * Tests the interface that turns request records into allocation bills, returning one result
 * record per input record in input order. generate parses the JSON with the host's parser, calls
 * generateAllotBills and takes the "data" list of result maps. The assertions check each record's
 * success flag and message, and read the allotbill link written back onto the stored details.
 */
package kd.swc.pcs.costallot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import kd.bos.host.CostExample;
import kd.swc.pcs.PcsTestSupport;
import kd.swc.pcs.business.costallotbill.helper.CostAllotBillItfHelper;

import org.junit.jupiter.api.Test;

class CostAllotBillItfHelperTest extends PcsTestSupport {

    /**
     * Only the per-record list is returned; for an empty input the top-level map carries a message
     * instead, as the last assertion shows.
     */
    private static List<Map<String, Object>> generate(String json) {
        Map<String, Object> param = new CostAllotBillItfHelper().generateAllotBills(CostExample.parseInput(json));
        return (List<Map<String, Object>>) param.get("data");
    }

    @Test
    void generatesBillsRecordByRecord() {
        List<Map<String, Object>> data = generate("{\"data\": ["
                + "{\"costadaption\": 500, \"org\": 100, \"caltaskaccord\": \"3\", \"caltasks\": [951]},"
                + "{\"costadaption\": 500, \"org\": 100, \"allotdetails\": [1003]}]}");

        for (Map<String, Object> rec : data) {
            assertEquals(Boolean.TRUE, rec.get("success"));
            List<Long> bills = (List<Long>) rec.get("allotbills");
            assertEquals(1, bills.size());
            // The task record (caltasks 951) must produce the bill linked from detail 1002, and
            // the detail-list record the bill linked from 1003, so each record gets exactly one
            // bill of its own.
            assertEquals(bills.get(0), load("pcs_allotdetail", rec.containsKey("caltasks") ? 1002L : 1003L).getLong("allotbill"));
        }
    }

    @Test
    void eachFaultyRecordGetsItsOwnMessage() {
        List<Map<String, Object>> data = generate("{\"data\": ["
                + "{\"costadaption\": 500},"
                + "{\"costadaption\": 500, \"org\": 100},"
                + "{\"costadaption\": 999, \"org\": 100, \"caltaskaccord\": \"0\"},"
                + "{\"costadaption\": 502, \"org\": 100, \"caltaskaccord\": \"0\"},"
                + "{\"costadaption\": 500, \"org\": 999, \"caltaskaccord\": \"0\"},"
                + "{\"costadaption\": 500, \"org\": 100, \"allotdetails\": [1001, 4242]},"
                + "{\"costadaption\": 500, \"org\": 100, \"allotdetails\": [1005]},"
                + "{\"costadaption\": 500, \"org\": 100, \"caltaskaccord\": \"9\"},"
                + "{\"costadaption\": 500, \"org\": 100, \"caltaskaccord\": \"1\", \"startdate\": \"2024-03-01\", \"enddate\": \"2024-01-01\"},"
                + "{\"costadaption\": 500, \"org\": 100, \"caltaskaccord\": \"3\", \"caltasks\": [4343]},"
                + "{\"costadaption\": 500, \"org\": 100, \"caltaskaccord\": \"3\", \"caltasks\": [953]},"
                + "{\"costadaption\": 501, \"org\": 101, \"caltaskaccord\": \"2\", \"startdate\": \"2025-01-01\"}]}");

        // One message per record, in input order: missing org, neither details nor range, unknown
        // adaption 999, adaption 502 not audited, unknown org 999, unknown detail 4242, detail
        // 1005 already billed, range code 9, start after end, unknown task 4343, task 953 of
        // another org and adaption, and no details for the last filter.
        String[] messages = {"字段“org”必填。", "分摊明细为空时，数据范围必填。", "人力成本维度方案不存在。",
                "人力成本维度方案的数据状态不为“已审核”。", "人力成本管理组织不存在。", "分摊明细不存在：“4242”。",
                "分摊明细已生成分配单：“1005”。", "数据范围不存在。", "起始日期需早于等于结束日期。", "核算任务不存在：“4343”。",
                "核算任务关联的成本分摊任务的人力成本管理组织和人力成本维度方案与传入的人力成本管理组织和人力成本维度方案不一致：“953”。",
                "当前条件下没有可生成分摊单的分摊明细，请修改条件后重试。"};
        for (int i = 0; i < messages.length; i++) {
            assertEquals(Boolean.FALSE, data.get(i).get("success"));
            assertEquals(messages[i], data.get(i).get("message"));
        }
        // The record listing 1001 failed because 4242 does not exist, and 1001 must still have
        // status A: a faulty record bills none of its details.
        assertEquals("A", load("pcs_allotdetail", 1001L).getString("allotbillstatus"));
        // An empty data array is rejected with one top-level message rather than per-record
        // results.
        Map<String, Object> empty = new CostAllotBillItfHelper().generateAllotBills(CostExample.parseInput("{\"data\": []}"));
        assertEquals("Input param is Empty!", empty.get("message"));
    }
}
