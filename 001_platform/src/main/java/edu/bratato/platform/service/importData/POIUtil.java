package edu.bratato.platform.service.importData;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;

/**
 * Excel 单元格读写工具
 */
public class POIUtil {

    /**
     * Returns the cell value as text: null for a missing, blank, error or whitespace-only cell.
     * Dates come as "yyyy-MM-dd HH:mm:ss", whole numbers without ".0", formulas as their cached
     * result. Text is trimmed.
     */
    public static String getCellValue(Cell cell) {
        if (cell == null) {
            return null;
        }
        CellType type = cell.getCellType();
        if (type == CellType.FORMULA) {
            type = cell.getCachedFormulaResultType();
        }
        String value;
        switch (type) {
            case STRING:
                value = cell.getStringCellValue();
                break;
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cell.getDateCellValue());
                } else {
                    value = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
                }
                break;
            case BOOLEAN:
                value = String.valueOf(cell.getBooleanCellValue());
                break;
            default: // BLANK, ERROR
                return null;
        }
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return value.trim();
    }

    /**
     * Copies the value of src into dest (dest may be in another workbook, so styles are not
     * copied; date cells are written as their "yyyy-MM-dd HH:mm:ss" text).
     */
    public static void copyCell(Cell src, Cell dest) {
        if (src == null || dest == null) {
            return;
        }
        switch (src.getCellType()) {
            case STRING:
                dest.setCellValue(src.getStringCellValue());
                break;
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(src)) {
                    dest.setCellValue(getCellValue(src));
                } else {
                    dest.setCellValue(src.getNumericCellValue());
                }
                break;
            case BOOLEAN:
                dest.setCellValue(src.getBooleanCellValue());
                break;
            case FORMULA:
                dest.setCellFormula(src.getCellFormula());
                break;
            case ERROR:
                dest.setCellErrorValue(src.getErrorCellValue());
                break;
            default:
                dest.setBlank();
        }
    }
}
