/*
 * Turns plain Java values into JXL writable cells at a given column, row and format. Numbers
 * become numeric cells, dates become text cells, and any other value becomes a text cell holding
 * its toString().
 */
package edu.bratato.platform.service.omf;

import java.text.SimpleDateFormat;
import java.util.Date;

import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;

public class ExcelPrinter {

    public ExcelPrinter() {
    }

    public WritableCell createCell(int column, int row, WritableCellFormat format, Object value) {
        // A null value gives null instead of an empty cell.
        if (value == null) return null;
        if (value instanceof Double || value instanceof Integer || value instanceof Long || value instanceof java.lang.Number) {
            // Every Number is converted to a double through its string form, so Integer 42 becomes
            // "42" and then 42.0 in a numeric cell.
            Double number = Double.valueOf(value.toString());
            return createDoubleLabel(column, row, number, format, true);
        } else if (value instanceof Date) {
            return createDateTimeLabel(column, row, (Date) value, format);
        } else {
            return createStringLabel(column, row, value.toString(), format);
        }
    }

    public WritableCell createDateTimeLabel(int column, int row, Date text, WritableCellFormat format) {
        Label label = new Label(column, row, "", format);
        // The date is stored as a text label, not a date cell, and this pattern keeps only year,
        // month and day, dropping the time of day.
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
        label.setString(dateformat.format(text));
        return label;
    }

    public Label createStringLabel(int column, int row, String text, WritableCellFormat format) {
        Label label = new Label(column, row, text, format);
        label.setString(text);
        return label;
    }

    public jxl.write.Number createDoubleLabel(int column, int row, double number, WritableCellFormat format, boolean showDecimal) {
        jxl.write.Number labelNF = new jxl.write.Number(column, row, number, format);
        return labelNF;
    }
}
