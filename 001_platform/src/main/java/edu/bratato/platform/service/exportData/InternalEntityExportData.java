/*
 * Exports an item class's records, fetched with a null condition, to a one-sheet .xlsx download.
 * Records come from ObjectAccessService and column labels from the class metadata in
 * MetaModelService. The sheet carries attribute names in row 0, display names in row 1 and one
 * record per row from row 2 on. The workbook is then streamed into the HTTP response.
 */
package edu.bratato.platform.service.exportData;

import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.omf.ObjectAccessService;
import edu.bratato.platform.service.org.bo.Environment;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("internalEntityExportData")
public class InternalEntityExportData implements ExportDataInterface{

    @Autowired
    ObjectAccessService objectAccessService;

    @Autowired
    MetaModelService metaModelService;

    static Logger logger = LoggerFactory.getLogger(InternalEntityExportData.class);


    @Override
    public ClassCategory getType() {
        return ClassCategory.ItemClass;
    }

    @Override
    public void exportData(Environment env, String classname, String attributes,Boolean joinToOneSheet,HttpServletResponse response) {
        List<Map<String, Object>> res = objectAccessService.getByCondition(env, classname, null);
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet(classname);
        MetaClassBO metaClassBO = metaModelService.getClassByName(classname);
        Row row0 = sheet.createRow(0);
        Row row1 = sheet.createRow(1);
        // attributes is a comma-separated list that fixes column order: "code,name" gives code in
        // column 0 and name in column 1. An empty string still splits to one empty name, not to
        // zero columns.
        String[] attrs = attributes.split(",");
        for(int i = 0; i < attrs.length; i++){
            row0.createCell(i).setCellValue(attrs[i]);
            row1.createCell(i).setCellValue(metaClassBO.getAttributeByName(attrs[i]).getDisplayName());
        }
        // Data rows start at 2 because rows 0 and 1 hold the two header lines; index follows the
        // records one to one.
        int index = 2;
        for(Map<String, Object> item: res){
            Row row = sheet.createRow(index);
            for(int i = 0; i < attrs.length; i++){
                // A value is written only if its character length is within 32767, the Excel cell
                // text limit. Null or longer values leave the cell blank. For example, 20000
                // Chinese characters are 20000 characters, so they are written.
                if(item.get(attrs[i]) != null && String.valueOf(item.get(attrs[i])).length() <= 32767)
                    row.createCell(i).setCellValue(String.valueOf(item.get(attrs[i])));
            }
            index++;
        }

        // Headers are set before the body is written, since they cannot change once the output is
        // committed. Try-with-resources closes the workbook afterward, and any write failure is
        // logged, not thrown.
        try (workbook) {
            response.setHeader("Content-disposition",
                    "attachment;fileName=" + classname + ".xlsx");
            response.setContentType("application/vnd.ms-excel;charset=UTF-8");
            workbook.write(response.getOutputStream());
        } catch (Exception e) {
            System.out.println(e);
            logger.error("", e);
        }
    }
}
