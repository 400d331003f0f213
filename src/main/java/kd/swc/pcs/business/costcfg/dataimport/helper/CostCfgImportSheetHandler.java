/*
 * Reads an imported sheet into plain text. Row 0 holds column names, row 1 holds column keys, and
 * data starts at row index 2. Every reader turns a row into a column index to text map through
 * getRowData. getRowData relies on getCellText, which turns strings, numbers, dates, booleans and
 * cached formula results into text. Blank cells are left out of row maps, and data rows with no
 * non-blank cell are skipped, so a position in the returned data list need not match the sheet row
 * number.
 */
package kd.swc.pcs.business.costcfg.dataimport.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.swc.hsbp.common.util.SWCDateTimeUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * 成本设置导入Excel读取：第0行列名称，第1行列标识，第2行起为数据
 */
public class CostCfgImportSheetHandler {

    /**
     * 数据开始的行号
     */
    private static final int DATA_START_ROW = 2;

    /**
     * 读取第0行的列名称
     *
     * @param sheet 导入的sheet
     * @return 列名称，没有表头时为空集合
     */
    public static List<String> getExcelHeader(Sheet sheet) {
        Row row = sheet.getRow(0);
        // getLastCellNum is -1 for a row with no cells, so a missing row and an empty header row
        // both give an empty list.
        if (row == null || row.getLastCellNum() <= 0) {
            return Collections.emptyList();
        }
        List<String> headers = new ArrayList<>(row.getLastCellNum());
        // Positions follow column indexes, and a blank or missing cell becomes "" so the list
        // stays aligned: cells "A" at 0 and "C" at 2 give ["A", "", "C"].
        for (int i = 0; i < row.getLastCellNum(); i++) {
            String text = getCellText(row.getCell(i));
            headers.add(text == null ? "" : text);
        }
        return headers;
    }

    /**
     * 读取表头行（列名称行与列标识行）
     *
     * @param sheet 导入的sheet
     * @return 每行为列索引-单元格文本
     */
    public static List<Map<Integer, String>> getExcelHeadRows(Sheet sheet) {
        List<Map<Integer, String>> headRows = new ArrayList<>(DATA_START_ROW);
        for (int i = 0; i < DATA_START_ROW; i++) {
            headRows.add(getRowData(sheet.getRow(i)));
        }
        return headRows;
    }

    /**
     * 读取第2行起的数据行，空行不读取
     *
     * @param sheet 导入的sheet
     * @return 每行为列索引-单元格文本，空单元格不放入
     */
    public static List<Map<Integer, String>> getExcelDataRows(Sheet sheet) {
        List<Map<Integer, String>> dataRows = new ArrayList<>(10);
        // getLastRowNum is the index of the last row, not a count, hence the <= bound.
        for (int i = DATA_START_ROW; i <= sheet.getLastRowNum(); i++) {
            Map<Integer, String> rowData = getRowData(sheet.getRow(i));
            if (!rowData.isEmpty()) {
                dataRows.add(rowData);
            }
        }
        return dataRows;
    }

    private static Map<Integer, String> getRowData(Row row) {
        Map<Integer, String> rowData = new LinkedHashMap<>(16);
        if (row == null) {
            return rowData;
        }
        // Row iteration visits only cells that exist, so keys come from getColumnIndex rather than
        // a counter, and gaps stay as gaps.
        for (Cell cell : row) {
            String text = getCellText(cell);
            if (text != null && !text.isEmpty()) {
                rowData.put(cell.getColumnIndex(), text);
            }
        }
        return rowData;
    }

    /**
     * 单元格文本：日期为yyyy-MM-dd，数值不带科学计数法与多余的0，公式取计算结果
     */
    private static String getCellText(Cell cell) {
        if (cell == null) {
            return null;
        }
        CellType cellType = cell.getCellType();
        if (cellType == CellType.FORMULA) {
            // A formula cell is read by the type of its cached result, so its computed value is
            // returned rather than the formula text.
            cellType = cell.getCachedFormulaResultType();
        }
        switch (cellType) {
            case STRING:
                return cell.getStringCellValue().trim();
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return SWCDateTimeUtils.format(cell.getDateCellValue(), "yyyy-MM-dd");
                }
                // Going through BigDecimal avoids scientific notation and trailing zeros: 1.0E7
                // becomes "10000000" and 12.50 becomes "12.5".
                return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            // Blank and error cells give null, which getRowData drops and getExcelHeader turns
            // into "".
            default:
                return null;
        }
    }
}
