/*
 * Tests the template download and the import of filled sheets for department and salary item
 * settings. dialog builds an import form with an adaption set over a list of the given form; sheet
 * writes the two header rows and the data rows into a new workbook; dept builds a nine-column
 * department row. CostCfgImportHelper.importCostCfg returns a config holding the dealt and failed
 * counts and the error rows. Saved settings are then read from the memory store, and their entries
 * are compared as proportion plus dimension key and value text.
 */
package kd.swc.pcs.costcfg;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.sdk.swc.pcs.business.extpoint.costcfg.ICostCfgImportExtService;
import kd.sdk.swc.pcs.common.events.CostCfgEvent;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.pcs.PcsTestSupport;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportConfig;
import kd.swc.pcs.business.costcfg.dataimport.helper.CostCfgImportHelper;
import kd.swc.pcs.business.costcfg.dataimport.helper.CostCfgImportSheetHandler;
import kd.swc.pcs.business.costcfg.service.CostCfgImportService;

import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/** The import template, and the import of a filled template. */
class CostCfgImportTest extends PcsTestSupport {

    private static final String DAY = "2024-07-01";

    private static FormView dialog(String form, long adaption) {
        DynamicObject data = new DynamicObject(EntityMetadataCache.getDataEntityType("pcs_costcfgimport"));
        data.set("costadaption", adaption);
        return new FormView("import", data, new ListView("list", form));
    }

    private static Sheet sheet(List<String> names, List<String> keys, String[]... rows) {
        Sheet sheet = new XSSFWorkbook().createSheet();
        List<List<String>> all = new ArrayList<>(asList(names, keys));
        Arrays.stream(rows).forEach(row -> all.add(asList(row)));
        for (int r = 0; r < all.size(); r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < all.get(r).size(); c++) {
                // Null cells are not created, so they read back as missing cells, as blank input
                // in a filled template would.
                if (all.get(r).get(c) != null) {
                    row.createCell(c).setCellValue(all.get(r).get(c));
                }
            }
        }
        return sheet;
    }

    private static String[] dept(String org, String number, String date, String type, String proportion, String... dims) {
        String[] row = {org, number, null, date, type, proportion, null, null, null};
        // Columns 6 to 8 are the three dimension columns, filled from the left: dept(..., "CC02",
        // null, "P1") sets the first and third.
        System.arraycopy(dims, 0, row, 6, dims.length);
        return row;
    }

    private static Sheet read(String url) throws Exception {
        return WorkbookFactory.create(new File(URI.create(url))).getSheetAt(0);
    }

    private static List<DynamicObject> settings(QFilter... filters) {
        return MemoryStore.query(DEPT, filters, "id", 0, -1);
    }

    private static String day(DynamicObject cfg) {
        // bsed is compared by its first ten characters, the yyyy-MM-dd date part only.
        return cfg.getString("bsed").substring(0, 10);
    }

    /** Entries as "proportion dimension:value-id||value". */
    private static void assertEntries(DynamicObject cfg, String entry, String... expected) {
        // The type entry keeps its proportion and key text in other fields than the cost entry.
        boolean typeEntry = COST_CFG_TYPE_ENTRY.equals(entry);
        assertEquals(asList(expected), cfg.getDynamicObjectCollection(entry).stream()
                .map(e -> e.getBigDecimal(typeEntry ? "costcfgtypeproportion" : "calcostproportion").stripTrailingZeros()
                        .toPlainString() + " " + e.getString(typeEntry ? "hidetypekeyandvalue" : "hidekeyandvalue")
                        .replaceAll("[{}\"]", "")).collect(Collectors.toList()));
    }

    @Test
    void templateHasTheColumnsAndTypeDropDownAndNeedsAnAdaption() throws Exception {
        FormView view = dialog(DEPT, 500);
        new CostCfgImportService().downLoadTemplate(view);
        String url = view.getPageCacheValues().get("url");
        // The template file name carries the name of the chosen adaption.
        assertTrue(url.endsWith("组织薪酬成本设置导入模板_维度方案一.xlsx"), url);
        assertEquals(url, view.getClientActions().get(0)[1]);
        Sheet sheet = read(url);
        assertEquals(NAMES, cells(sheet.getRow(0)));
        assertEquals(KEYS, cells(sheet.getRow(1)));
        DataValidation drop = sheet.getDataValidations().get(0);
        // The first validation is the drop-down of the two cost type labels.
        assertArrayEquals(new String[]{SET, FALLBACK}, drop.getValidationConstraint().getExplicitListValues());
        CellRangeAddress range = drop.getRegions().getCellRangeAddress(0);
        // It must cover column 4, the type column, from the first data row (2) or earlier to past
        // row 1000.
        assertTrue(range.getFirstColumn() == 4 && range.getLastColumn() == 4 && range.getFirstRow() <= 2
                && range.getLastRow() > 1000, range.formatAsString());

        // Adaption 0 means none is chosen: an error notification and no file.
        FormView noAdaption = dialog(DEPT, 0);
        new CostCfgImportService().downLoadTemplate(noAdaption);
        assertEquals(asList("error: 请先填写“人力成本维度方案”，再下载模板。"), noAdaption.getNotifications());
        assertTrue(noAdaption.getPageCacheValues().isEmpty() && noAdaption.getClientActions().isEmpty());
    }

    @Test
    void importMergesAddsUpdatesVersionsAndRejectsBadRows() throws Exception {
        FormView view = dialog(DEPT, 500);
        // Ten rows: three D300 rows (SET 60 and 40, FALLBACK 100) form one new setting; D100 and
        // D200 change stored settings 2001 and 2002; D400 has unknown org HR09; D500 has a slash
        // date; D600 has 120%; D800 an unknown type label; D700 org HR02.
        CostCfgImportConfig conf = CostCfgImportHelper.importCostCfg(view, sheet(NAMES, KEYS,
                dept("HR01", "D300", DAY, SET, "60", "CC01"),
                dept("HR01", "D300", DAY, SET, "40", "CC02", null, "P1"),
                dept("HR01", "D300", DAY, FALLBACK, "100", "CC02"),
                dept("HR01", "D100", DAY, SET, "100", "CC02"),
                dept("HR01", "D200", DAY, SET, "100", "CC01"),
                dept("HR09", "D400", DAY, SET, "100", "CC01"),
                dept("HR01", "D500", "2024/7/1", SET, "100", "CC01"),
                dept("HR01", "D600", DAY, SET, "120", "CC01"),
                dept("HR01", "D800", DAY, "优先成本设置", "100", "CC01"),
                dept("HR02", "D700", DAY, SET, "100", "CC01")));
        // Every input row is counted as dealt, including each of the three D300 rows; the five
        // rejected rows are the failures.
        assertEquals(10, conf.getDealRows());
        assertEquals(5, conf.getFailRows());
        Map<Object, Object> errors = new HashMap<>();
        // Errors are keyed by the row's number and checked by substring, so the order of the error
        // list does not matter here.
        conf.getErrorList().forEach(row -> errors.put(row.get("costCfgNumber"), row.get("errorMessage")));
        String[][] expected = {{"D400", "(人力成本管理组织编码)数据不存在"},
                {"D500", "生效日期需按"}, {"D600", "超出数值范围"}, {"D800", "两种类型"}, {"D700", "组织不允许修改"}};
        assertEquals(5, errors.size(), errors.toString());
        for (String[] error : expected) {
            assertTrue(String.valueOf(errors.get(error[0])).contains(error[1]), errors.toString());
        }
        // Row errors raise no notification; they go into an error file whose url is cached
        // instead.
        assertEquals(asList(), view.getNotifications());
        Sheet errorSheet = read(view.getPageCacheValues().get("url"));
        // The error file repeats the nine template columns and adds the message at index 9; rows 2
        // to 6 hold the five failed rows, D400 first, as in the input.
        assertEquals("错误信息", cells(errorSheet.getRow(0)).get(9));
        assertEquals(6, errorSheet.getLastRowNum());
        assertEquals("D400", cells(errorSheet.getRow(2)).get(1));

        // The two SET rows of D300 merge into one setting with entries of 60 and 40, and the
        // FALLBACK row becomes its type entry; HR01 resolves to org 100.
        List<DynamicObject> added = settings(new QFilter("source.id", "=", 703L));
        assertEquals(100L, added.get(0).getLong("createorg.id"));
        assertEquals(DAY, day(added.get(0)));
        assertEntries(added.get(0), COST_CFG_ENTRY, "60 301:601||CC01", "40 301:602||CC02,303:P1");
        assertEntries(added.get(0), COST_CFG_TYPE_ENTRY, "100 301:602||CC02");

        // Setting 2001 is changed in place: new date and only the CC02 entry.
        DynamicObject updated = load(DEPT, 2001L);
        assertEquals(DAY, day(updated));
        assertEntries(updated, COST_CFG_ENTRY, "100 301:602||CC02");

        // Setting 2002 keeps its id as the current version with the new date and values; its
        // former values move to a non-current copy with boid 2002 and the old date.
        DynamicObject current = load(DEPT, 2002L);
        assertEquals(DAY, day(current));
        assertEntries(current, COST_CFG_ENTRY, "100 301:601||CC01");
        List<DynamicObject> old = settings(new QFilter("boid", "=", 2002L), new QFilter("iscurrentversion", "=", false));
        assertEquals(1, old.size());
        assertEquals(JAN, day(old.get(0)));
        assertEntries(old.get(0), COST_CFG_ENTRY, "100 301:602||CC02");

        // These sources have no settings after the import, and stored setting 2005 keeps its old
        // date.
        assertEquals(0, settings(new QFilter("source.id", "in", asList(704L, 705L, 706L, 708L))).size());
        assertEquals(JAN, day(load(DEPT, 2005L)));
    }

    @Test
    void wrongHeaderOrNoDataRowImportsNothing() {
        List<String> names = new ArrayList<>(NAMES);
        // The first sheet has a changed header in column 1, the second has headers only; each
        // gives one error notification, no dealt rows, no error file, and the store keeps its five
        // settings.
        names.set(1, "* 工号");
        Sheet[] sheets = {sheet(names, KEYS, dept("HR01", "D300", DAY, SET, "100", "CC01")), sheet(NAMES, KEYS)};
        String[] messages = {"error: 表头字段与模板不一致，导入失败。", "error: 解析Excel失败，除了表头没有读取到任何数据。"};
        for (int i = 0; i < 2; i++) {
            FormView view = dialog(DEPT, 500);
            CostCfgImportConfig conf = CostCfgImportHelper.importCostCfg(view, sheets[i]);
            assertEquals(asList(messages[i]), view.getNotifications());
            assertTrue(conf.getDealRows() == 0 && conf.getErrorList().isEmpty() && view.getPageCacheValues().isEmpty());
            assertEquals(5, settings().size());
        }
    }

    @Test
    void salaryItemSettingsAreKeyedBySalaryFileAndItem() {
        // Salary item layout: two columns inserted after the org and columns 1 and 2 renamed,
        // eleven columns in all, so "P1" at index 10 falls in the third dimension.
        List<String> names = new ArrayList<>(NAMES);
        List<String> keys = new ArrayList<>(KEYS);
        names.set(1, "* 薪酬项目编码");
        names.set(2, "薪酬项目名称");
        names.addAll(1, asList("* 薪资档案编号", "姓名"));
        keys.addAll(1, asList("salaryFileNumber", "personName"));
        String[] p1 = {"HR01", "SF001", null, "SI001", null, DAY, SET, "50", null, null, "P1"};
        String[] p2 = p1.clone();
        p2[10] = "P2";
        // The same two rows are imported twice; after each run there is one setting of this source
        // type with the same two 50% entries.
        for (int run = 0; run < 2; run++) {
            CostCfgImportConfig conf = CostCfgImportHelper.importCostCfg(dialog("pcs_costsalaryitemcfg", 500),
                    sheet(names, keys, p1, p2));
            assertEquals(0, conf.getFailRows(), conf.getErrorList().toString());
            List<DynamicObject> saved = settings(new QFilter("sourcetype", "=", SWCCostConstants.COST_TYPE_SALARYFILEITEM));
            assertEquals(1, saved.size());
            // Expected ids of the salary file and item in the sample data.
            assertEquals(831L, saved.get(0).getLong("creatorobj"));
            assertEquals(841L, saved.get(0).getLong("source.id"));
            assertEntries(saved.get(0), COST_CFG_ENTRY, "50 303:P1", "50 303:P2");
        }
    }

    @Test
    void disabledOrUnauditedBaseDataIsNotFound() {
        // HR03 and CC03 must be reported as not found, and no settings exist for these sources
        // afterwards.
        CostCfgImportConfig conf = CostCfgImportHelper.importCostCfg(dialog(DEPT, 500), sheet(NAMES, KEYS,
                dept("HR03", "D400", DAY, SET, "100", "CC01"),
                dept("HR01", "D500", DAY, SET, "100", "CC03")));
        assertEquals(2, conf.getFailRows(), conf.getErrorList().toString());
        String errors = conf.getErrorList().toString();
        // The messages name the unresolved numbers.
        assertTrue(errors.contains("编码“HR03”") && errors.contains("CC03"), errors);
        assertEquals(0, settings(new QFilter("source.id", "in", asList(704L, 705L))).size());
    }

    @Test
    void failuresOfEachCallAndOfABatchThatThrowsAreCounted() {
        // The first call fails the HR09 row and fills conf; the second call reuses the same conf
        // with a valid row while the extension throws.
        CostCfgImportConfig conf = CostCfgImportHelper.importCostCfg(dialog(DEPT, 500),
                sheet(NAMES, KEYS, dept("HR09", "D400", DAY, SET, "100", "CC01")));
        String extPoint = "kd.sdk.swc.pcs.business.extpoint.costcfg.ICostCfgImportExtService#setCostCfgImportValue";
        HRPlugInProxyFactory.register(extPoint, new ICostCfgImportExtService() {
            @Override
            public void setCostCfgImportValue(CostCfgEvent event) {
                throw new IllegalStateException("extension failed");
            }
        });
        try {
            CostCfgImportService.importCostCfgData(conf, CostCfgImportSheetHandler.getExcelDataRows(
                    sheet(NAMES, KEYS, dept("HR01", "D300", DAY, SET, "100", "CC01"))));
        } finally {
            HRPlugInProxyFactory.register(extPoint, null);
        }
        // Counts accumulate across both calls: 2 dealt and 2 failed, the second from the batch
        // that threw, whose exception message becomes its error row; nothing is saved for source
        // 703.
        assertEquals(2, conf.getDealRows());
        assertEquals(2, conf.getFailRows());
        assertEquals("extension failed", conf.getErrorList().get(1).get("errorMessage"));
        assertEquals(0, settings(new QFilter("source.id", "=", 703L)).size());
    }
}
