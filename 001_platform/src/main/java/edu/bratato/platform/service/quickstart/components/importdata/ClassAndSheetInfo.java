/*
 * Imports one spreadsheet sheet into the database table of a class that the release step has
 * already tried to create, and writes error notes back into the same sheet. A caller sets
 * className, classInfo and sheet before calling importData. classInfo supplies the data start row,
 * each attribute's column index and data type, and the release outcome that decides whether
 * anything is imported. importData builds one native insert per data row from the attributes that
 * were created, and runs it through ImportDataUtils. If any row fails, it marks that row and the
 * header, flips the class outcome to failed and deletes the class through ReleaseUtils.
 */
package edu.bratato.platform.service.quickstart.components.importdata;

import edu.bratato.platform.service.importData.POIUtil;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.quickstart.components.importdata.components.ImportDataUtils;
import edu.bratato.platform.service.quickstart.components.release.ClassInfo;
import edu.bratato.platform.service.quickstart.components.release.components.ReleaseUtils;
import edu.bratato.platform.utils.ModelerConvertor;
import edu.bratato.platform.utils.UUIDGenerator;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Query;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class ClassAndSheetInfo {

    /**
     * Used both to look up the class metadata that gives the table name and to delete the class
     * when a row fails.
     */
    String className;

    /**
     * Its ReleaseInfo is read to decide whether to import, and is changed here when rows fail.
     */
    ClassInfo classInfo;

    /**
     * Read for data and annotated in place, so error cells end up in this sheet's own workbook.
     */
    Sheet sheet;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public ClassInfo getClassInfo() {
        return classInfo;
    }

    public void setClassInfo(ClassInfo classInfo) {
        this.classInfo = classInfo;
    }

    public Sheet getSheet() {
        return sheet;
    }

    public void setSheet(Sheet sheet) {
        this.sheet = sheet;
    }

    /*
    逐行插入

    由于执行速度太慢，放弃次方案
     */
    private List<Map<String, Object>> importData_deleted_because_too_slow() {
        // Walks rows from the data start index to the last row and maps attribute name to parsed
        // value, using only attributes that were created. Each non-empty map is inserted on its
        // own through addEntityObjects. A row whose insert throws is passed over without any mark,
        // and the method always returns null.
        for (int i = classInfo.getDataStartIndex(); i <= sheet.getLastRowNum(); i++) {
            System.out.println(i);
            Row row = sheet.getRow(i);
            if (row != null) {
                Map<String, Object> object = new HashMap<>();
                for (int j = 0; j < classInfo.getAttrInfoList().size(); j++) {
                    // 仅处理 创建成功 的属性
                    if (classInfo.getAttrInfoList().get(j).getReleaseInfo().getSuccess()) {

                        Object typeObject = ImportDataUtils.parseStringToTypeObject(POIUtil.getCellValue(row.getCell(classInfo.getAttrInfoList().get(j).getColumnIndex())), classInfo.getAttrInfoList().get(j).getDataType());

                        if (typeObject != null) {
                            object.put(classInfo.getAttrInfoList().get(j).getAttributeName(), typeObject);
                        }
                    }
                }
                if (object.keySet().size() > 0) {
                    try {
                        ImportDataUtils.addEntityObjects(className, Collections.singletonList(object));
                    } catch (Exception e) {
                    }
                }
            }
        }

        return null;
    }

    /**
     * Creates a new font and style in the workbook on every call, so importData calls it once and
     * reuses the result for every error cell.
     */
    CellStyle getErrorCellStyle() {
        Font font = sheet.getWorkbook().createFont();
        font.setColor(Font.COLOR_RED);
        CellStyle cellStyle = sheet.getWorkbook().createCellStyle();
        cellStyle.setFont(font);
        return cellStyle;
    }

    /*
    为每一行拼接sql并逐行插入，出错的行在末列写入错误信息
     */
    public List<Map<String, Object>> importData() {

        CellStyle errorCellStyle = getErrorCellStyle();

        // 若创建失败，则跳过
        if (!classInfo.getReleaseInfo().getSuccess()) {


            // The class was never created, so no data row is read. The reason goes into row 0:
            // cell 0 of a new row if the sheet has no first row, otherwise the first column after
            // the header cells. getLastCellNum gives -1 for a row with no cells, hence Math.max
            // with 0.
            Cell cell;
            if (sheet.getRow(0) == null) {
                cell = sheet.createRow(0).createCell(0);
                cell.setCellStyle(errorCellStyle);
                cell.setCellValue("ERROR: " + classInfo.getReleaseInfo().getExplanation());
            } else {
                int columnNum = Math.max(0, sheet.getRow(0).getLastCellNum());
                cell = sheet.getRow(0).createCell(columnNum);
                cell.setCellStyle(errorCellStyle);
                cell.setCellValue("ERROR: " + classInfo.getReleaseInfo().getExplanation());
            }

            return null;
        }


        // 对于已创建成功的，获取tableName
        MetaClassBO metaClassBO = ImportDataUtils.getClassByName(className);
        String tableName = ModelerConvertor.classNameToTableName(metaClassBO);


        // 错误信息写入首行最后一列之后的列
        int columnNum = 0;
        if (sheet.getRow(0) != null){
            columnNum = Math.max(0, sheet.getRow(0).getLastCellNum());
        }

        // The start row is 1 or 2, zero-based, as set by DataModelManager, and the last row is
        // included; rows that POI does not hold come back null and are skipped.
        for (int i = classInfo.getDataStartIndex(); i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            try {
                if (row != null) {
                    Map<String, Object> object = new HashMap<>();
                    for (int j = 0; j < classInfo.getAttrInfoList().size(); j++) {
                        // 仅处理 创建成功 的属性
                        if (classInfo.getAttrInfoList().get(j).getReleaseInfo().getSuccess()) {
                            // A cell that reads as null leaves its column out of this row's
                            // insert. Text that fails to parse is kept as the original string, as
                            // parseStringToTypeObject returns it.
                            String str = POIUtil.getCellValue(row.getCell(classInfo.getAttrInfoList().get(j).getColumnIndex()));
                            if (str != null) {
                                Object obj = ImportDataUtils.parseStringToTypeObject(str, classInfo.getAttrInfoList().get(j).getDataType());
                                object.put(classInfo.getAttrInfoList().get(j).getAttributeName(), obj);
                            }
                        }
                    }
                    // A row with no readable values in any created column produces no insert at
                    // all.
                    if (object.keySet().size() > 0) {


                        // 获取sql
                        if (!object.containsKey("oid")){
                            object.put("oid", UUIDGenerator.getUUID());
                        }
                        // The column list and placeholder list are built in the same pass over the
                        // entries, so their orders match. For example, keys oid and Name give "
                        // plt_oid , plt_name ," and " :oid , :name ,".
                        String keyStr = "";
                        String valueStr = "";
                        for(Map.Entry<String, Object> item: object.entrySet()){
                            keyStr += " plt_" + item.getKey().toLowerCase() + " ,";
                            // A json column takes no varchar parameter, so its value is cast.
                            valueStr += classInfo.getAttrInfoList().stream().anyMatch(a -> a.getAttributeName().equals(item.getKey()) && "Json".equals(a.getDataType()))
                                    ? " cast(:" + item.getKey().toLowerCase() + " as json) ," : " :" + item.getKey().toLowerCase() + " ,";
                        }

                        // substring drops each trailing comma, giving for example "insert into T (
                        // plt_oid , plt_name  ) values (  :oid , :name  )".
                        String sql  = "insert into " + tableName + " ( " + keyStr.substring(0, keyStr.length() - 1) + " ) values ( " + valueStr.substring(0, valueStr.length() - 1) + " )";

                        Query query = ImportDataUtils.createNativeQuery(sql);
                        // Parameters are bound under the same lowercased names that the
                        // placeholders use.
                        for(Map.Entry<String, Object> item: object.entrySet()) {
                            query = query.setParameter(item.getKey().toLowerCase(), item.getValue());
                        }
                        ImportDataUtils.executeOneQuery(query);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The exception's root cause goes into this row's error cell and the class outcome
                // becomes failed. The loop then goes on, so every bad row gets its own mark.
                Cell cell = row.createCell(columnNum);
                cell.setCellStyle(errorCellStyle);
                cell.setCellValue("ERROR: " + ExceptionUtils.getRootCauseMessage(e));
                if (classInfo.getReleaseInfo().getSuccess()) {
                    classInfo.getReleaseInfo().setSuccess(false);
                }
            }
        }

        // 最后判断，若有部分失败，则删除该类
        if (!classInfo.getReleaseInfo().getSuccess()) {

            // After all rows, one failure is enough to clear the result and children, write the
            // summary into the header's error column and delete the class.
            classInfo.getReleaseInfo().setDestObj(null);
            classInfo.getReleaseInfo().setChildren(null);
            classInfo.getReleaseInfo().setExplanation("部分数据导入失败");
            Cell cell;
            if (sheet.getRow(0) == null) {
                cell = sheet.createRow(0).createCell(0);
                cell.setCellStyle(errorCellStyle);
                cell.setCellValue("ERROR: " + classInfo.getReleaseInfo().getExplanation());
            } else {
                cell = sheet.getRow(0).createCell(columnNum);
                cell.setCellStyle(errorCellStyle);
                cell.setCellValue("ERROR: " + classInfo.getReleaseInfo().getExplanation());
            }
            ReleaseUtils.deleteClass(className);

        }

        // Returns null on every path; results are reported only through the sheet and classInfo.
        return null;
    }

}
