/*
 * Tests the export of the cost settings shown in a list. export builds a list view over the
 * department settings form, optionally adds a list filter and selected rows, runs doExport and
 * then waits for the thread pools. read checks the progress page, the cached url and the download
 * action, then opens the file. A zip maps each workbook entry name to its first sheet and the zip
 * name to null; a single workbook maps its own name to its sheet. rows checks both header rows and
 * returns the data rows as text.
 */
package kd.swc.pcs.costcfg;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.pcs.PcsTestSupport;
import kd.swc.pcs.business.costcfg.service.CostCfgExportService;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.util.IOUtils;
import org.junit.jupiter.api.Test;

/** The export of the cost settings of a list. */
class CostCfgExportTest extends PcsTestSupport {

    private static final String ZIP = "组织薪酬成本设置.zip";
    private static final String ONE = "组织薪酬成本设置_维度方案一.xlsx";
    private static final String TWO = "组织薪酬成本设置_维度方案二.xlsx";

    private static ListView export(QFilter listFilter, long... selected) throws Exception {
        ListView list = new ListView("list", DEPT);
        if (listFilter != null) {
            ((BillList) list.getControl("billlistap")).generalFilterParameter().getQFilters().add(listFilter);
        }
        for (long id : selected) {
            list.getSelectedRows().add(new ListSelectedRow(id));
        }
        new CostCfgExportService().doExport(list);
        // Without this wait the cached url, progress and actions checked in read would not be set
        // yet.
        ThreadPools.awaitAll();
        return list;
    }

    /** Sheets of the exported file by name (a zip: to null). */
    private static Map<String, Sheet> read(ListView list) throws Exception {
        String url = list.getPageCacheValues().get("url");
        // Progress ends at "100.0", and the url is both cached and the argument of the first
        // client action.
        assertEquals("100.0", list.getPageCacheValues().get("progress"));
        assertEquals(url, list.getClientActions().get(0)[1]);
        assertEquals("pcs_costcommonprogress", list.getShownForms().get(0).getFormId());
        File file = new File(URI.create(url));
        Map<String, Sheet> sheets = new HashMap<>();
        if (file.getName().endsWith(".zip")) {
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
                // Each entry's bytes are read from the zip stream before the next entry, since the
                // stream moves on with getNextEntry.
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    sheets.put(entry.getName(), WorkbookFactory.create(new ByteArrayInputStream(IOUtils.toByteArray(zip)))
                            .getSheetAt(0));
                }
            }
        }
        // The zip name maps to null, so the key set alone shows whether a zip or a single workbook
        // was written; a single workbook is opened only when no zip entries were found.
        sheets.put(file.getName(), sheets.isEmpty() ? WorkbookFactory.create(file).getSheetAt(0) : null);
        return sheets;
    }

    private static List<List<String>> rows(Sheet sheet) {
        assertEquals(NAMES, cells(sheet.getRow(0)));
        assertEquals(KEYS, cells(sheet.getRow(1)));
        List<List<String>> rows = new ArrayList<>();
        // Data starts at row 2, after the display and key rows; getLastRowNum is zero-based and
        // inclusive.
        for (int i = 2; i <= sheet.getLastRowNum(); i++) {
            rows.add(cells(sheet.getRow(i)));
        }
        return rows;
    }

    /**
     * Writes a changed copy of the sample data under target and reloads the store from it,
     * replacing all stored data; the next test's reload restores the sample.
     */
    private static void loadStore(JSONObject data) throws Exception {
        File file = new File("target/test-tempfiles/data.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data.toJSONString().getBytes(StandardCharsets.UTF_8));
        MemoryStore.load(file);
    }

    @Test
    void selectedSettingsGoToOneWorkbookPerAdaptionInOneZip() throws Exception {
        DynamicObject cfg = load(DEPT, 2001L);
        // 12.5 must be exported as "12.50": proportions are written with two decimals.
        cfg.getDynamicObjectCollection(COST_CFG_ENTRY).get(0).set("calcostproportion", new BigDecimal("12.5"));
        cfg.getDynamicObjectCollection(COST_CFG_TYPE_ENTRY).get(0).set("costcfgtypeproportion", new BigDecimal(50));
        MemoryStore.save(cfg);

        // Settings 2001 and 2004 belong to two adaptions, so the export is a zip holding one
        // workbook per adaption.
        Map<String, Sheet> sheets = read(export(null, 2001L, 2004L));
        assertEquals(new HashSet<>(asList(ZIP, ONE, TWO)), sheets.keySet());
        // Dimension values export as numbers here (CC01); rows end at their last written cell, so
        // empty trailing columns are absent.
        assertEquals(asList(asList("HR01", "D100", "财务部", JAN, SET, "12.50", "CC01"),
                asList("HR01", "D100", "财务部", JAN, FALLBACK, "100.00", "CC02")), rows(sheets.get(ONE)));
        assertEquals(asList(asList("HR02", "D100", "财务部", "2024-03-01", SET, "100.00", "CC01", "", "X1")),
                rows(sheets.get(TWO)));
    }

    @Test
    void withNothingSelectedEveryCurrentSettingUnderTheListFilterIsExported() throws Exception {
        DynamicObject old = load(DEPT, 2005L);
        // A setting that is no longer the current version drops out of the export.
        old.set("iscurrentversion", false);
        MemoryStore.save(old);
        DynamicObject dimension = load("lcs_costdimension", 301L);
        // With importproperty "2" on dimension 301, the cost-center column below shows the value's
        // name instead of its number CC01.
        dimension.set("importproperty", "2");
        MemoryStore.save(dimension);

        Map<String, Sheet> sheets = read(export(null));
        assertEquals(new HashSet<>(asList(ZIP, ONE, TWO)), sheets.keySet());
        assertEquals(asList(asList("HR01", "D100", "财务部", JAN, SET, "100.00", "成本中心A"),
                asList("HR01", "D100", "财务部", JAN, FALLBACK, "100.00", "成本中心B"),
                asList("HR01", "D200", "研发部", JAN, SET, "100.00", "成本中心B")), rows(sheets.get(ONE)));

        // Filtering on createorg 101 leaves a single adaption, so one workbook is written instead
        // of a zip.
        sheets = read(export(new QFilter("createorg", "=", 101L)));
        assertEquals(Collections.singleton(TWO), sheets.keySet());
        assertEquals(asList(asList("HR02", "D100", "财务部", "2024-03-01", SET, "100.00", "成本中心A", "", "X1")),
                rows(sheets.get(TWO)));

        // more settings of one adaption than a query page (500)
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/sample/data.json")),
                StandardCharsets.UTF_8));
        JSONArray settings = data.getJSONArray("pcs_costcfg");
        String setting2002 = settings.getJSONObject(1).toJSONString();
        for (int i = 0; i < 500; i++) {
            // 500 copies of the second sample setting, with ids from 5000, push one adaption past
            // one query page.
            settings.add(JSON.parseObject(setting2002).fluentPut("id", 5000 + i));
        }
        data.put("pcs_costcfg", settings);
        loadStore(data);
        // 2 header rows plus 504 data rows, 500 of them copies; +1 because getLastRowNum is
        // zero-based.
        assertEquals(2 + 504, read(export(null)).get(ONE).getLastRowNum() + 1);

        // With no settings left, the export only notifies and sets no page cache, client action or
        // form.
        data.remove("pcs_costcfg");
        loadStore(data);
        ListView none = export(null);
        assertEquals(asList("tip: 暂无导出数据。"), none.getNotifications());
        assertTrue(none.getPageCacheValues().isEmpty() && none.getClientActions().isEmpty()
                && none.getShownForms().isEmpty());
    }
}
