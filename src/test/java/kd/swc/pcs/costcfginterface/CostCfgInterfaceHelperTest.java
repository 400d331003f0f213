/*
 * Tests the interface that adds (operate "1") and updates (operate "2") cost settings from JSON
 * records. save wraps rows into a data array and calls saveCostCfg; row formats one record with
 * operate, source type, source, org and adapter 500 plus extra fields; current queries the current
 * versions of a source in a form. Results come back per record in input order, with success,
 * message and id.
 */
package kd.swc.pcs.costcfginterface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.CostExample;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.PcsTestSupport;
import kd.swc.pcs.business.costcfg.CostCfgInterfaceHelper;

import org.junit.jupiter.api.Test;

class CostCfgInterfaceHelperTest extends PcsTestSupport {

    /**
     * One cost entry with the given proportion and value 601 for dimension 301.
     */
    private static final String ENTRY = "\"costcfgentryentity\": [{\"calcostproportion\": %s, \"coststrucfgvalue\": {\"301\": 601}}]";

    private static Map<String, Object> save(String... rows) {
        return new CostCfgInterfaceHelper().saveCostCfg(CostExample.parseInput("{\"data\": [" + String.join(",", rows) + "]}"));
    }

    /**
     * Records of source type 1010 are checked in the department form and those of 1020 in
     * pcs_costempcfg.
     */
    private static String row(String operate, long sourceType, long source, long org, String more) {
        return String.format("{\"operate\": \"%s\", \"sourcetype\": %d, \"source\": %d, \"org\": %d, \"costadapter\": 500, %s}",
                operate, sourceType, source, org, more);
    }

    private static DynamicObject[] current(String form, long source) {
        QFilter filter = new QFilter("source", "=", source);
        filter.and(new QFilter("iscurrentversion", "=", true));
        return new SWCDataServiceHelper(form).query("id", new QFilter[]{filter});
    }

    @Test
    void addsAndUpdatesSettingsAndVersionsAuditedOnes() {
        // Four records: an add for source 703 with a type entry, an add with an explicit id 7777,
        // an update of 2001 by id with two 50% entries, and an update for source 811 given without
        // an id.
        Map<String, Object> param = save(
                row("1", 1010, 703, 100, "\"bsed\": \"2024-05-01\", " + String.format(ENTRY, "100")
                        + ", \"costcfgtypeentryentity\": [{\"coststrutypecfgvalue\": {\"301\": 602}}]"),
                row("1", 1020, 812, 100, "\"id\": 7777, \"bsed\": \"2024-05-01\", " + String.format(ENTRY, "100")),
                row("2", 1010, 701, 100, "\"id\": 2001, \"bsed\": \"2024-06-01\", \"costcfgentryentity\": ["
                        + "{\"calcostproportion\": 50, \"coststrucfgvalue\": {\"301\": 601}}, {\"calcostproportion\": 50, \"coststrucfgvalue\": {\"301\": 602}}]"),
                row("2", 1020, 811, 100, "\"bsed\": \"2024-06-01\", \"costcfgentryentity\": "
                        + "[{\"calcostproportion\": 100, \"coststrucfgvalue\": {\"301\": 602, \"302\": 702}}]"));

        for (Map<String, Object> rec : (List<Map<String, Object>>) param.get("data")) {
            assertEquals(Boolean.TRUE, rec.get("success"), String.valueOf(rec.get("message")));
            assertNotNull(rec.get("id"));
        }
        DynamicObject dept = current(DEPT, 703)[0];
        // Value id 601 is stored as its number CC01.
        assertEquals("CC01", dept.getDynamicObjectCollection(COST_CFG_ENTRY).get(0).getString("coststrucfgvalue"));
        DynamicObject fallback = dept.getDynamicObjectCollection(COST_CFG_TYPE_ENTRY).get(0);
        assertEquals(100, fallback.getBigDecimal("costcfgtypeproportion").intValue());
        // Expected id of the sample data for source 812.
        assertEquals(822L, load("pcs_costempcfg", 7777L).getLong("empposorgrel"));
        assertEquals(2, load(DEPT, 2001L).getDynamicObjectCollection(COST_CFG_ENTRY).size());

        // The setting 2003 for source 811 gets a new version: the current one holds the single new
        // entry, and one non-current copy keeps the two earlier entries.
        DynamicObject versioned = load("pcs_costempcfg", 2003L);
        DynamicObjectCollection entries = versioned.getDynamicObjectCollection(COST_CFG_ENTRY);
        assertEquals(1, entries.size());
        // Segment text is "id||name".
        assertEquals("702||研发部", entries.get(0).getString("costsegstore.segment2"));
        DynamicObject[] history = new SWCDataServiceHelper("pcs_costempcfg").query("id",
                new QFilter[]{new QFilter("boid", "=", 2003L), new QFilter("iscurrentversion", "=", false)});
        assertEquals(1, history.length);
        assertEquals(2, history[0].getDynamicObjectCollection(COST_CFG_ENTRY).size());

        // a setting added by one call is found by type, adaption and source in the next
        Map<String, Object> update = save(row("2", 1010, 703, 100, "\"bsed\": \"2024-07-01\", " + String.format(ENTRY, "100")));
        Map<String, Object> rec = ((List<Map<String, Object>>) update.get("data")).get(0);
        assertEquals(Boolean.TRUE, rec.get("success"));
        assertEquals(dept.getPkValue(), rec.get("id"));
        assertEquals(1, current(DEPT, 703).length);
    }

    @Test
    void faultyRowsGetTheirOwnMessageAndAreNotSaved() {
        // Twelve records: the first eleven fail, each with its own message in order; the last, for
        // source 708, succeeds.
        Map<String, Object> param = save(
                row("1", 1010, 704, 100, String.format(ENTRY, "100")),
                row("1", 1010, 704, 999, "\"bsed\": \"2024-05-01\", " + String.format(ENTRY, "100")),
                row("1", 1010, 799, 100, "\"bsed\": \"2024-05-01\", " + String.format(ENTRY, "100")),
                row("1", 1010, 702, 100, "\"bsed\": \"2024-05-01\", " + String.format(ENTRY, "100")),
                row("2", 1010, 705, 100, "\"id\": 5555, \"bsed\": \"2024-05-01\", " + String.format(ENTRY, "100")),
                row("2", 1010, 702, 101, "\"bsed\": \"2024-05-01\", " + String.format(ENTRY, "100")),
                row("1", 1010, 705, 100, "\"bsed\": \"2024/05/01\", " + String.format(ENTRY, "100")),
                row("1", 1010, 706, 100, "\"bsed\": \"2024-05-01\", " + String.format(ENTRY, "0")),
                row("1", 1020, 813, 100, "\"bsed\": \"2024-05-01\", " + String.format(ENTRY, "12.345")),
                row("1", 1020, 814, 100, "\"bsed\": \"2024-05-01\""),
                row("1", 1010, 703, 100, "\"bsed\": \"2024-05-01\", " + String.format(ENTRY, "100").replace("601", "\"abc\"")),
                row("1", 1010, 708, 100, "\"bsed\": \"2024-05-01\", " + String.format(ENTRY, "100")));

        // In order: missing date, org 999, source 799, an add for 702 which already has a setting,
        // unknown id 5555, org change to 101, slash date, proportion 0, three decimals, no
        // entries, value "abc".
        String[] messages = {"“生效日期”入参不能为空。", "“人力成本管理组织”字段值不存在。", "“成本对象数据源”字段值不存在。",
                "人力成本维度方案下该组织已存在重复数据，无法新增。", "主键id不存在。", "人力成本管理组织不允许修改。",
                "生效日期格式为yyyy-mm-dd，请确认调整。", "百分比超出数值范围(0,100]。", "百分比仅支持输入2位小数。", "请填写成本设置。",
                "“成本维度组合值”字段值“abc”不存在。"};
        List<Map<String, Object>> data = (List<Map<String, Object>>) param.get("data");
        for (int i = 0; i < messages.length; i++) {
            assertEquals(messages[i], data.get(i).get("message"));
        }
        assertEquals(Boolean.TRUE, data.get(messages.length).get("success"));
        // None of the failing add sources has a current setting afterwards.
        for (long source : new long[]{703, 704, 705, 706}) {
            assertEquals(0, current(DEPT, source).length);
        }
        // The rejected org change leaves setting 2002 at org 100.
        assertEquals(100L, load(DEPT, 2002L).getLong("createorg"));
        assertEquals(0, current("pcs_costempcfg", 813).length);
    }

    @Test
    void batchChecks() {
        // A second record with another adapter fails the whole call at top level, and even the
        // valid first record is not saved.
        Map<String, Object> twoAdaptions = new CostCfgInterfaceHelper().saveCostCfg(CostExample.parseInput("{\"data\": ["
                + row("1", 1010, 704, 100, "\"bsed\": \"2024-05-01\"") + ", {\"operate\": \"1\", \"costadapter\": 501}]}"));
        assertEquals(Boolean.FALSE, twoAdaptions.get("success"));
        assertEquals("每次仅支持处理一个人力成本维度方案的数据，请检查确认。", twoAdaptions.get("message"));
        assertEquals(0, current(DEPT, 704).length);

        // Adapter 502 is reported per record as not existing.
        Map<String, Object> unaudited = save(row("1", 1010, 704, 100, "\"bsed\": \"2024-05-01\", " + String.format(ENTRY, "100"))
                .replace("\"costadapter\": 500", "\"costadapter\": 502"));
        assertEquals("“人力成本维度方案”字段值不存在。", ((List<Map<String, Object>>) unaudited.get("data")).get(0).get("message"));

        // A call with no rows gets only the top-level empty message.
        assertEquals("data is empty!", save().get("message"));
    }
}
