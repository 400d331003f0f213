package kd.bos.host;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.swc.pcs.business.costallot.service.CostBuildAllotBillService;
import kd.swc.pcs.business.costallotbill.helper.CostAllotBillItfHelper;
import kd.swc.pcs.business.costcfg.CostCfgInterfaceHelper;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportConfig;
import kd.swc.pcs.business.costcfg.dataimport.helper.CostCfgImportHelper;
import kd.swc.pcs.business.costcfg.service.CostCfgExportService;
import kd.swc.pcs.business.costcfg.service.CostCfgImportService;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Stand-in of the host that runs this module (the example start): loads a data file into the
 * store, runs one job as the platform would call it, prints what came back and writes the store
 * back to the data file.
 * Usage: &lt;data.json&gt; allotbill &lt;filter.json&gt; | allotbill-itf &lt;param.json&gt; | costcfg-save &lt;param.json&gt;
 * | template &lt;billFormId&gt; &lt;costAdaptionId&gt; | import &lt;billFormId&gt; &lt;costAdaptionId&gt; &lt;file.xlsx&gt;
 * | export &lt;billFormId&gt; [selected ids...]
 */
public final class CostExample {

    private CostExample() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: <data.json> <allotbill|allotbill-itf|costcfg-save|template|import|export> [args]");
            System.exit(2);
        }
        // POI logs through log4j; the simple logger keeps its start-up warning off the output
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        File dataFile = new File(args[0]);
        MemoryStore.load(dataFile);
        long userId = BusinessDataServiceHelper.load("bos_user", "id", null)[0].getLong("id");
        RequestContext.copyAndSet(new RequestContext(userId));
        String job = args[1];
        switch (job) {
            case "allotbill":
                print("result", new CostBuildAllotBillService().buildAllotBill(readInput(args[2])));
                break;
            case "allotbill-itf":
                print("result", new CostAllotBillItfHelper().generateAllotBills(readInput(args[2])));
                break;
            case "costcfg-save":
                print("result", new CostCfgInterfaceHelper().saveCostCfg(readInput(args[2])));
                break;
            case "template":
                FormView templateView = importView(args[2], Long.parseLong(args[3]));
                new CostCfgImportService().downLoadTemplate(templateView);
                printView(templateView);
                break;
            case "import":
                FormView importView = importView(args[2], Long.parseLong(args[3]));
                try (Workbook workbook = WorkbookFactory.create(new File(args[4]), null, true)) {
                    CostCfgImportConfig conf = CostCfgImportHelper.importCostCfg(importView, workbook.getSheetAt(0));
                    if (conf != null) {
                        System.out.println("handled rows: " + conf.getDealRows() + ", failed rows: " + conf.getFailRows()
                                + ", saved excel rows: " + conf.getSaveExcelRows());
                        print("errors", conf.getErrorList());
                    }
                }
                printView(importView);
                break;
            case "export":
                ListView listView = new ListView("list", args[2]);
                for (int i = 3; i < args.length; i++) {
                    listView.getSelectedRows().add(new ListSelectedRow(Long.parseLong(args[i])));
                }
                new CostCfgExportService().doExport(listView);
                ThreadPools.awaitAll();
                printView(listView);
                break;
            default:
                throw new IllegalArgumentException("unknown job " + job);
        }
        MemoryStore.save(dataFile);
    }

    /** The import dialog of a cost setting list, with the cost adaption chosen. */
    private static FormView importView(String billFormId, long costAdaptionId) {
        DynamicObject dialogData = new DynamicObject(EntityMetadataCache.getDataEntityType("pcs_costcfgimport"));
        if (costAdaptionId != 0) {
            dialogData.set("costadaption", costAdaptionId);
        }
        return new FormView("import", dialogData, new ListView("list", billFormId));
    }

    private static Map<String, Object> readInput(String path) throws Exception {
        return parseInput(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }

    /** A JSON input as the platform's API layer delivers it: maps, lists, Long, Date for yyyy-MM-dd. */
    public static Map<String, Object> parseInput(String json) {
        return (Map<String, Object>) plain(JSON.parse(json));
    }

    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            ((Map<String, Object>) value).forEach((key, item) -> map.put(key, plain(item)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<Object>) value).forEach(item -> list.add(plain(item)));
            return list;
        }
        if (value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        if (value instanceof BigDecimal && ((BigDecimal) value).scale() <= 0) {
            return ((BigDecimal) value).longValueExact();
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}")) {
            return DynamicObject.toDate(value);
        }
        return value;
    }

    private static void printView(FormView view) {
        for (FormView shown = view; shown != null; shown = (FormView) shown.getParentView()) {
            shown.getNotifications().forEach(note -> System.out.println("notification: " + note));
            shown.getShownForms().forEach(form -> System.out.println("form shown: " + form));
            shown.getClientActions().forEach(action -> System.out.println("client action: " + action[0] + " " + action[1]));
            if (!shown.getPageCacheValues().isEmpty()) {
                System.out.println("page cache: " + shown.getPageCacheValues());
            }
        }
    }

    private static void print(String title, Object value) {
        System.out.println(title + ": " + JSON.toJSONString(value, SerializerFeature.PrettyFormat,
                SerializerFeature.WriteDateUseDateFormat));
    }
}
