/*
 * Exports a relation class and the two classes it links to an .xlsx download, in one of two
 * layouts chosen by joinToOneSheet. The separate layout writes one sheet for the relation records
 * and one each for the left and right classes. The joined layout writes a single sheet where each
 * relation row is extended with the fields of the left and right records it points to by leftOid
 * and rightOid. Both layouts read records through ObjectAccessService and labels through
 * MetaModelService, then stream the workbook into the HTTP response.
 */
package edu.bratato.platform.service.exportData;

import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.bo.MetaAttributeBO;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.modeler.bo.MetaRelationBO;
import edu.bratato.platform.service.omf.ObjectAccessService;
import edu.bratato.platform.service.org.bo.Environment;

import java.util.HashMap;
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

@Service("relationClassExportData")
public class RelationClassExportData implements ExportDataInterface{



    @Autowired
    ObjectAccessService objectAccessService;

    @Autowired
    MetaModelService metaModelService;

    static Logger logger = LoggerFactory.getLogger(RelationClassExportData.class);

    @Override
    public ClassCategory getType() {
        return ClassCategory.RelationClass;
    }


    @Override
    public void exportData(Environment env, String classname, String attributes,Boolean joinToOneSheet,HttpServletResponse response) {
        // A null joinToOneSheet counts as false and selects the separate-sheet layout.
        if(joinToOneSheet != null && joinToOneSheet)
            this.exportDataWithJoinToOneSheet(env,classname,attributes,joinToOneSheet,response);
        else
            this.exportDataWithoutJoinToOneSheet(env,classname,attributes,joinToOneSheet,response);
    }

    /**
     * Builds up to three sheets in one workbook. The relation sheet uses only the caller's
     * attribute list. The left and right class sheets list every attribute of their class in
     * metadata order, with attribute names in row 0 and display names in row 1.
     */
    public void exportDataWithoutJoinToOneSheet(Environment env, String classname, String attributes,Boolean joinToOneSheet,HttpServletResponse response) {
        Workbook workbook = new XSSFWorkbook();
        MetaRelationBO metaRelationBO = metaModelService.getRelationByName(classname);
        // The relation sheet needs a non-empty classname that resolves to a relation.
        if(classname != null && !classname.isEmpty() && metaRelationBO != null) {
            // Attribute display names here come from the class metadata looked up under the same
            // name, not from the relation metadata.
            MetaClassBO metaClassBO = metaModelService.getClassByName(classname);
            List<Map<String, Object>> res = objectAccessService.getByCondition(env, classname, null);
            Sheet sheet = workbook.createSheet(classname);
            Row row0 = sheet.createRow(0);
            Row row1 = sheet.createRow(1);
            // Columns follow the caller's comma-separated list in order; rows 0 and 1 take names
            // and display names.
            String[] attrs = attributes.split(",");
            for (int i = 0; i < attrs.length; i++) {
                row0.createCell(i).setCellValue(attrs[i]);
                row1.createCell(i).setCellValue(metaClassBO.getAttributeByName(attrs[i]).getDisplayName());
            }
            int index = 2;
            for(Map<String, Object> item: res){
                Row row = sheet.createRow(index);
                for(int i = 0; i < attrs.length; i++){
                    if(item.get(attrs[i]) != null && String.valueOf(item.get(attrs[i])).length() <= 32767)
                        row.createCell(i).setCellValue(String.valueOf(item.get(attrs[i])));
                }
                index++;
            }
        }
        // The left class sheet is named after the class and lists its records fetched with a null
        // condition.
        String leftClassName = metaRelationBO.getLeftClass();
        if(leftClassName != null && !leftClassName.isEmpty()) {
            MetaClassBO metaClassBO = metaModelService.getClassByName(leftClassName);
            List<Map<String, Object>> res = objectAccessService.getByCondition(env, leftClassName, null);
            Sheet sheet = workbook.createSheet(leftClassName);
            Row row0 = sheet.createRow(0);
            Row row1 = sheet.createRow(1);
            // Columns here come from the class metadata, not from the attributes argument, so
            // every attribute is exported in getAttributes order.
            List<MetaAttributeBO> metaAttributeBOS= metaClassBO.getAttributes();
            for (int i = 0; i < metaAttributeBOS.size(); i++) {
                row0.createCell(i).setCellValue(metaAttributeBOS.get(i).getAttributeName());
                row1.createCell(i).setCellValue(metaAttributeBOS.get(i).getDisplayName());
            }
            int index = 2;
            for(Map<String, Object> item: res){
                Row row = sheet.createRow(index);
                for(int i = 0; i < metaAttributeBOS.size(); i++){
                    // Each cell is looked up in the record by attribute name; a record lacking the
                    // key leaves the cell blank.
                    if(item.get(metaAttributeBOS.get(i).getAttributeName()) != null && String.valueOf(item.get(metaAttributeBOS.get(i).getAttributeName())).length() <= 32767)
                        row.createCell(i).setCellValue(String.valueOf(item.get(metaAttributeBOS.get(i).getAttributeName())));
                }
                index++;
            }
        }
        String rightClassName = metaRelationBO.getRightClass();
        // The right class gets its own sheet only when the left name is non-empty and the right
        // name differs from it, since a workbook cannot hold two sheets with the same name. A
        // self-relation therefore produces a single class sheet.
        if(leftClassName != null && !leftClassName.isEmpty() && !rightClassName.equals(leftClassName)) {
            MetaClassBO metaClassBO = metaModelService.getClassByName(rightClassName);
            List<Map<String, Object>> res = objectAccessService.getByCondition(env, rightClassName, null);
            Sheet sheet = workbook.createSheet(rightClassName);
            Row row0 = sheet.createRow(0);
            Row row1 = sheet.createRow(1);
            List<MetaAttributeBO> metaAttributeBOS= metaClassBO.getAttributes();
            for (int i = 0; i < metaAttributeBOS.size(); i++) {
                row0.createCell(i).setCellValue(metaAttributeBOS.get(i).getAttributeName());
                row1.createCell(i).setCellValue(metaAttributeBOS.get(i).getDisplayName());
            }
            int index = 2;
            for(Map<String, Object> item: res){
                Row row = sheet.createRow(index);
                for(int i = 0; i < metaAttributeBOS.size(); i++){
                    if(item.get(metaAttributeBOS.get(i).getAttributeName()) != null && String.valueOf(item.get(metaAttributeBOS.get(i).getAttributeName())).length() <= 32767)
                        row.createCell(i).setCellValue(String.valueOf(item.get(metaAttributeBOS.get(i).getAttributeName())));
                }
                index++;
            }
        }

        // Headers precede the write because they cannot change after the body starts; the
        // attachment is named after the relation. Try-with-resources closes the workbook, and
        // write errors are only logged.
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

    /**
     * Builds a single sheet joining each relation record to its left and right records. The
     * caller's relation attributes come first, then every left class attribute prefixed "left.",
     * then every right class attribute prefixed "right.". For example, 2 relation attributes, 3
     * left and 4 right give columns 0-1, 2-4 and 5-8.
     */
    public void exportDataWithJoinToOneSheet(Environment env, String classname, String attributes,Boolean joinToOneSheet,HttpServletResponse response) {
        MetaRelationBO metaRelationBO = metaModelService.getRelationByName(classname);
        metaRelationBO.getAttributes();
        String leftClassName = metaRelationBO.getLeftClass();
        String rightClassName = metaRelationBO.getRightClass();
        MetaClassBO leftMetaClassBO = metaModelService.getMetaClassByName(leftClassName);
        MetaClassBO rightMetaClassBO = metaModelService.getMetaClassByName(rightClassName);
        List<MetaAttributeBO> leftMetaAttributeBOS = leftMetaClassBO.getAttributes();
        List<MetaAttributeBO> rightMetaAttributeBOS = rightMetaClassBO.getAttributes();
        List<Map<String, Object>> leftRecords = objectAccessService.getByCondition(env, leftClassName, null);
        List<Map<String, Object>> rightRecords = objectAccessService.getByCondition(env, rightClassName, null);
        // Both sides are indexed by oid as text, so each relation row costs one hash lookup per
        // side. If two records share an oid, the later one in the list wins.
        Map<String, Map<String, Object>> leftOid2Record = new HashMap<String, Map<String, Object>>();
        leftRecords.stream().forEach(record->{
            leftOid2Record.put(String.valueOf(record.get("oid")), record);
        });
        Map<String, Map<String, Object>> rightOid2Record = new HashMap<String, Map<String, Object>>();
        rightRecords.stream().forEach(record->{
            rightOid2Record.put(String.valueOf(record.get("oid")), record);
        });
        // Relation records are fetched with a null condition; each becomes one row of the sheet.
        List<Map<String, Object>> relationRecords = objectAccessService.getByCondition(env, classname, null);
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet(classname);
        Row row0 = sheet.createRow(0);
        Row row1 = sheet.createRow(1);
        String[] attrs = attributes.split(",");
        for (int i = 0; i < attrs.length; i++) {
            row0.createCell(i).setCellValue(attrs[i]);
            // Display names for the relation columns come from the relation metadata, unlike the
            // separate layout.
            row1.createCell(i).setCellValue(metaRelationBO.getAttributeByName(attrs[i]).getDisplayName());
        }
        // Left columns start right after the relation columns, at offset attrs.length.
        for (int i = 0; i < leftMetaAttributeBOS.size(); i++) {
            row0.createCell(i + attrs.length).setCellValue("left."+leftMetaAttributeBOS.get(i).getAttributeName());
            row1.createCell(i + attrs.length).setCellValue("left."+leftMetaAttributeBOS.get(i).getDisplayName());
        }
        // Right columns are offset by both the relation and left column counts, so the three
        // blocks never overlap.
        for (int i = 0; i < rightMetaAttributeBOS.size(); i++) {
            row0.createCell(i + attrs.length + leftMetaAttributeBOS.size()).setCellValue("right."+rightMetaAttributeBOS.get(i).getAttributeName());
            row1.createCell(i + attrs.length + leftMetaAttributeBOS.size()).setCellValue("right."+rightMetaAttributeBOS.get(i).getDisplayName());
        }
        int index = 2;
        for(Map<String, Object> item:relationRecords){
            Row row = sheet.createRow(index);
            for(int i = 0; i < attrs.length; i++){
                if(item.get(attrs[i]) != null && String.valueOf(item.get(attrs[i])).length() <= 32767)
                    row.createCell(i).setCellValue(String.valueOf(item.get(attrs[i])));
            }
            // leftOid is converted with String.valueOf like the map keys, so a numeric oid and its
            // text form match. A missing leftOid, or one with no matching left record, leaves the
            // left block empty.
            if(item.containsKey("leftOid") && item.get("leftOid") != null) {
                Map<String, Object> leftRecord = leftOid2Record.get(String.valueOf(item.get("leftOid")));
                for (int i = 0; leftRecord != null && i < leftMetaAttributeBOS.size(); i++) {
                    if(leftRecord.get(leftMetaAttributeBOS.get(i).getAttributeName()) != null && String.valueOf(leftRecord.get(leftMetaAttributeBOS.get(i).getAttributeName())).length() <= 32767)
                        row.createCell(i + attrs.length).setCellValue(String.valueOf(leftRecord.get(leftMetaAttributeBOS.get(i).getAttributeName())));
                }
            }
            // The right side is joined the same way, writing into the right block's offset.
            if(item.containsKey("rightOid") && item.get("rightOid") != null) {
                Map<String, Object> rightRecord = rightOid2Record.get(String.valueOf(item.get("rightOid")));
                for (int i = 0; rightRecord != null && i < rightMetaAttributeBOS.size(); i++) {
                    if(rightRecord.get(rightMetaAttributeBOS.get(i).getAttributeName()) != null && String.valueOf(rightRecord.get(rightMetaAttributeBOS.get(i).getAttributeName())).length() <= 32767)
                        row.createCell(i + attrs.length + leftMetaAttributeBOS.size()).setCellValue(String.valueOf(rightRecord.get(rightMetaAttributeBOS.get(i).getAttributeName())));
                }
            }
            // Rows advance one per relation record, starting at 2 below the two header rows.
            index++;
        }

        // Failures while setting headers or writing are logged, and the method returns normally.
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
