/*
 * Builds and delivers cost setting Excel files with POI's streaming workbook. Callers write two
 * header rows: names, with "* " before required columns, then keys. That is the layout
 * CostCfgImportSheetHandler reads back. Data rows follow from a chosen start row, and
 * createValidation can add a drop-down on the type column. writeWorkBookToFile then turns each
 * workbook into bytes and stores one .xlsx or one zip in the temporary file cache. It closes every
 * workbook, records the url and progress 100 in the page cache, and asks the client to download.
 * Type names are localized strings mapped to the codes "1", "2" and "3", depending on the form.
 */
package kd.swc.pcs.business.costcommon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.pcs.common.constants.CostExportConstants;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 成本导入导出的公共方法：表头、内容、下拉列表的写入与文件下载
 */
public class CostExportCommonHelper {

    private static final Log logger = LogFactory.getLog(CostExportCommonHelper.class);
    private static final String SWC_PCS_BUSINESS = "swc-pcs-business";

    /**
     * 临时文件的有效时长（秒）
     */
    private static final int TEMP_FILE_TIMEOUT = 7200;

    /**
     * 必录列名称的前缀
     */
    private static final String MUST_INPUT_PREFIX = "* ";

    /**
     * 表头转为列表，每个元素为一列的列标识-列名称，顺序即列序
     *
     * @param headers 列标识-列名称
     * @return 列表
     */
    public static List<Map<String, String>> headMapToListMap(Map<String, String> headers) {
        // Example: {orgNumber=Org, bsed=Date} becomes [{orgNumber=Org}, {bsed=Date}]. A list
        // position is a column index, so the input map needs a stable iteration order, such as a
        // LinkedHashMap.
        List<Map<String, String>> headList = new ArrayList<>(headers.size());
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            Map<String, String> headMap = new HashMap<>(1);
            headMap.put(entry.getKey(), entry.getValue());
            headList.add(headMap);
        }
        return headList;
    }

    /**
     * 在“成本设置类型”列上从firstRow行起设置下拉列表，可选值为单据支持的类型名称
     *
     * @param sheet      sheet
     * @param firstRow   开始行
     * @param headList   表头列表
     * @param billFormId 单据标识
     */
    public static void createValidation(SXSSFSheet sheet, int firstRow, List<Map<String, String>> headList, String billFormId) {
        // The column is found by the position of the "costCfgType" key in headList, so headList
        // must follow the same order as the written columns.
        int columnIndex = -1;
        for (int i = 0; i < headList.size(); i++) {
            if (headList.get(i).containsKey("costCfgType")) {
                columnIndex = i;
                break;
            }
        }
        // 没有类型列时不设置
        if (columnIndex < 0) {
            return;
        }
        // The choices are the localized names from getCostTypeNameMapByFormId, so a form gets one
        // or two entries in the list.
        String[] typeNames = getCostTypeNameMapByFormId(billFormId).keySet().toArray(new String[0]);
        DataValidationHelper validationHelper = sheet.getDataValidationHelper();
        DataValidationConstraint constraint = validationHelper.createExplicitListConstraint(typeNames);
        // The range runs from firstRow to the last row index of the xlsx format, so rows the user
        // adds later are covered too.
        CellRangeAddressList range = new CellRangeAddressList(firstRow, SpreadsheetVersion.EXCEL2007.getLastRowIndex(),
                columnIndex, columnIndex);
        DataValidation validation = validationHelper.createValidation(constraint, range);
        validation.setSuppressDropDownArrow(true);
        // With the error box on, Excel rejects a typed value that is not one of the listed names.
        validation.setShowErrorBox(true);
        sheet.addValidationData(validation);
    }

    /**
     * 将工作簿写入临时文件
     *
     * @param wb       工作簿
     * @param fileName 文件名（不含扩展名）
     * @return 文件url
     * @throws IOException 写入失败
     */
    public static String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        // The whole workbook is held in memory as bytes before it is saved under the name plus
        // ".xlsx".
        return saveAsUrl(fileName + ".xlsx", toBytes(wb));
    }

    /**
     * 写入表头：第0行列名称（必录列加“* ”），第1行列标识
     *
     * @param sheet          sheet
     * @param headers        列标识-列名称
     * @param billFormId     单据标识
     * @param costAdaptionId 人力成本维度方案Id
     */
    public static void write2ExportCostCfgHead(SXSSFSheet sheet, Map<String, String> headers, String billFormId, Long costAdaptionId) {
        // Required keys are matched against the header keys. The "* " prefix goes only on the name
        // row, so the key row keeps the bare keys used on import.
        List<String> mustInputColumns = getMustInputColumnList(billFormId);
        SXSSFRow nameRow = sheet.createRow(0);
        SXSSFRow keyRow = sheet.createRow(1);
        int columnIndex = 0;
        // Both rows share columnIndex, so a column's name and key always sit in the same column.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String key = entry.getKey();
            String name = entry.getValue();
            if (mustInputColumns.contains(key)) {
                name = MUST_INPUT_PREFIX + name;
            }
            nameRow.createCell(columnIndex).setCellValue(name);
            keyRow.createCell(columnIndex).setCellValue(key);
            columnIndex++;
        }
    }

    /**
     * 从startRow行起写入数据，列按表头顺序，日期为yyyy-MM-dd
     *
     * @param sheet    sheet
     * @param startRow 开始行
     * @param rows     每行为列标识-值
     * @param headers  列标识-列名称
     */
    public static void write2ExportContent(SXSSFSheet sheet, int startRow, List<Map<String, Object>> rows, Map<String, String> headers) {
        int rowIndex = startRow;
        for (Map<String, Object> rowData : rows) {
            SXSSFRow row = sheet.createRow(rowIndex);
            int columnIndex = 0;
            for (String key : headers.keySet()) {
                Object value = rowData.get(key);
                // A null value leaves no cell at all, but columnIndex still advances, so later
                // values stay under their headers.
                if (value != null) {
                    SXSSFCell cell = row.createCell(columnIndex);
                    // Every value is written as text, numbers included: a Date becomes yyyy-MM-dd,
                    // and a BigDecimal 0.50 becomes "0.50".
                    if (value instanceof Date) {
                        cell.setCellValue(SWCDateTimeUtils.format((Date) value, "yyyy-MM-dd"));
                    } else {
                        cell.setCellValue(String.valueOf(value));
                    }
                }
                columnIndex++;
            }
            rowIndex++;
        }
    }

    /**
     * 将工作簿写入临时文件并下载：一个工作簿下载该文件，多个工作簿打包为一个zip下载；完成后进度置为100
     *
     * @param workbooks 成本维度方案Id-工作簿
     * @param view      列表页面
     * @param names     成本维度方案Id-文件名
     * @param type      导出类型
     */
    public static void writeWorkBookToFile(Map<Long, SXSSFWorkbook> workbooks, IFormView view, Map<Long, String> names, String type) {
        logger.info("CostExportCommonHelper writeWorkBookToFile begin, type: {}, size: {}", type, workbooks.size());
        SWCPageCache pageCache = new SWCPageCache(view);
        String url = null;
        try {
            // With one workbook its own .xlsx is stored. With more than one they are zipped
            // together. With none, url stays null, no download is sent, and progress still reaches
            // 100.
            if (workbooks.size() == 1) {
                Map.Entry<Long, SXSSFWorkbook> entry = workbooks.entrySet().iterator().next();
                url = writeFile(entry.getValue(), getFileName(names, entry.getKey()));
            } else if (workbooks.size() > 1) {
                url = writeZipFile(workbooks, view, names);
            }
        } catch (IOException e) {
            // The error is only logged. url stays null, so no download action follows, but
            // progress is still set to 100.
            logger.error("CostExportCommonHelper writeWorkBookToFile error", e);
        } finally {
            // Every workbook is closed here whether or not writing worked, so callers must not use
            // them after this call.
            closeWorkbooks(workbooks);
        }
        if (url != null) {
            pageCache.put("url", url);
        }
        // The url and progress go into the cache together and are saved in one saveChanges call.
        pageCache.put("progress", CostExportConstants.DOUBLE_HUNDRED);
        pageCache.saveChanges();
        if (url != null) {
            view.getService(IClientViewProxy.class).addAction("download", url);
        }
        logger.info("CostExportCommonHelper writeWorkBookToFile end");
    }

    /**
     * 多个工作簿打包为一个zip，以列表名称命名
     */
    private static String writeZipFile(Map<Long, SXSSFWorkbook> workbooks, IFormView view, Map<Long, String> names) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the zip stream, which writes the zip's trailing directory,
        // before out.toByteArray reads the bytes.
        try (ZipOutputStream zipOut = new ZipOutputStream(out)) {
            for (Map.Entry<Long, SXSSFWorkbook> entry : workbooks.entrySet()) {
                // File names must differ between workbooks. ZipOutputStream rejects a repeated
                // entry name with a ZipException, which the caller only logs.
                zipOut.putNextEntry(new ZipEntry(getFileName(names, entry.getKey()) + ".xlsx"));
                zipOut.write(toBytes(entry.getValue()));
                zipOut.closeEntry();
            }
        }
        // The zip takes its name from the caption of the current form.
        String zipName = view.getFormShowParameter().getCaption() + ".zip";
        return saveAsUrl(zipName, out.toByteArray());
    }

    /**
     * 文件名，成本维度方案不存在时以其Id命名
     */
    private static String getFileName(Map<Long, String> names, Long costAdaptionId) {
        String name = names.get(costAdaptionId);
        // Falls back to the id: id 123 with no name gives 123.xlsx.
        return name == null ? String.valueOf(costAdaptionId) : name;
    }

    private static byte[] toBytes(SXSSFWorkbook wb) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return out.toByteArray();
    }

    private static String saveAsUrl(String fileName, byte[] bytes) {
        // The stored file stays available for TEMP_FILE_TIMEOUT seconds, which is two hours.
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName,
                new ByteArrayInputStream(bytes), TEMP_FILE_TIMEOUT);
    }

    private static void closeWorkbooks(Map<Long, SXSSFWorkbook> workbooks) {
        for (SXSSFWorkbook wb : workbooks.values()) {
            try {
                wb.close();
            } catch (IOException e) {
                logger.error("CostExportCommonHelper close workbook error", e);
            }
        }
    }

    /**
     * 必录列标识，与模板列顺序一致
     *
     * @param billFormId 单据标识
     * @return 必录列标识
     */
    public static List<String> getMustInputColumnList(String billFormId) {
        List<String> mustInputColumns = new ArrayList<>(6);
        mustInputColumns.add("orgNumber");
        // Only pcs_costsalaryitemcfg adds salaryFileNumber, so that form has six required keys and
        // every other form has five.
        if ("pcs_costsalaryitemcfg".equals(billFormId)) {
            mustInputColumns.add("salaryFileNumber");
        }
        mustInputColumns.add("costCfgNumber");
        mustInputColumns.add("bsed");
        mustInputColumns.add("costCfgType");
        mustInputColumns.add("proportion");
        return mustInputColumns;
    }

    /**
     * “成本设置”类型名称
     */
    public static String getCostCfgTypeName() {
        return ResManager.loadKDString("成本设置", "CostExportCommonHelper_0", SWC_PCS_BUSINESS);
    }

    /**
     * “优先成本设置”类型名称
     */
    public static String getPriorityTypeName() {
        return ResManager.loadKDString("优先成本设置", "CostExportCommonHelper_1", SWC_PCS_BUSINESS);
    }

    /**
     * “兜底成本设置”类型名称
     */
    public static String getRevealTypeName() {
        return ResManager.loadKDString("兜底成本设置", "CostExportCommonHelper_2", SWC_PCS_BUSINESS);
    }

    /**
     * 全部成本设置类型名称
     */
    public static List<String> getCostTypeNameList() {
        List<String> costTypeNameList = new ArrayList<>(3);
        costTypeNameList.add(getCostCfgTypeName());
        costTypeNameList.add(getPriorityTypeName());
        costTypeNameList.add(getRevealTypeName());
        return costTypeNameList;
    }

    /**
     * 单据支持的成本设置类型，key-类型名称，value-类型值
     *
     * @param billFormId 单据标识
     * @return 类型名称-类型值
     */
    public static Map<String, String> getCostTypeNameMapByFormId(String billFormId) {
        Map<String, String> costTypeNameMap = new LinkedHashMap<>(3);
        // Every form gets code "1". pcs_costitemcfg adds "2" and pcs_costdeptcfg adds "3", so the
        // map holds at most two entries. Keys are localized names, so a lookup by name only works
        // with text in the same language.
        costTypeNameMap.put(getCostCfgTypeName(), "1");
        if ("pcs_costitemcfg".equals(billFormId)) {
            costTypeNameMap.put(getPriorityTypeName(), "2");
        } else if ("pcs_costdeptcfg".equals(billFormId)) {
            costTypeNameMap.put(getRevealTypeName(), "3");
        }
        return costTypeNameMap;
    }
}
