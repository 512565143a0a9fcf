/*
 * Imports an Excel workbook into the platform's tables for one item class, or for one relation
 * class together with its left and right classes. Progress goes to a websocket connection, and
 * rows that fail are copied into a second workbook saved in the working directory under the import
 * id. A caller first registers an id with getImportDataUUID, whose flags in importDataControl are
 * read all through importData. importData turns each sheet into per-row attribute maps and SQL
 * strings with sheet2objectsAndSQLs, then runs them one by one: left class rows, right class rows,
 * then relation rows. stopImportData sets the stop flag checked between rows, getFailedImportData
 * streams a saved failure file, and deleteXlsxFile removes one.
 */
package edu.bratato.platform.service.importData;

import com.alibaba.fastjson.JSON;

import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.modeler.bo.MetaRelationBO;
import edu.bratato.platform.service.omf.ObjectAccessService;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.service.websocket.WebSocketConnectHandler;
import edu.bratato.platform.utils.EnvironmentBuilder;
import edu.bratato.platform.utils.ModelerConvertor;
import edu.bratato.platform.utils.UUIDGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ImportDataService
{
    @Autowired
    WebSocketConnectHandler webSocketConnectHandler;
    @Autowired
    MetaModelService metaModelService;
    @Autowired
    ManipulateOneRowData manipulateOneRowData;
    @Autowired
    ObjectAccessService objectAccessService;
    @Autowired
    EnvironmentBuilder environmentBuilder;
    static Logger logger = LoggerFactory.getLogger(ImportDataService.class);

    /**
     * Per-import control flags, keyed by import id. Each value holds stopImportBoolean,
     * clearDataBoolean and updateIfExist. getImportDataUUID adds the entry, stopImportData
     * replaces it, and importData removes it when it returns or throws. It is a concurrent map, so
     * a stop request handled on another thread can replace an entry while importData reads it
     * between rows.
     */
    Map<String, Map<String, Boolean>> importDataControl = new ConcurrentHashMap<>();

    /**
     * Registers a new import id with stop off, rollback-on-stop on and the caller's updateIfExist.
     * importData and sheet2objectsAndSQLs read these flags with get(uuid).get(...) and unbox them.
     * So the id must come from here, and updateIfExist must not be null.
     */
    public String getImportDataUUID(Boolean updateIfExist)
    {
        String uuid = UUIDGenerator.getUUID();
        Map<String, Boolean> map = new HashMap<>();
        map.put("stopImportBoolean", false);
        map.put("clearDataBoolean", true);
        map.put("updateIfExist", updateIfExist);
        importDataControl.put(uuid, map);
        return uuid;
    }

    /**
     * Returns a map with msg, allNum, succeedNum and failedNum. allNum counts only rows that
     * produced SQL. Progress messages go 1 to 5 during setup, then from 5 to 100 as rows are
     * processed. Any exception is logged and rethrown after the control entry is removed, and both
     * workbooks are closed in every case.
     */
    @SuppressWarnings("boxing")
    public Map<String, Object> importData(String uuid, String sockID, @RequestParam MultipartFile file, Environment env)
        throws Exception
    {
        Workbook workbook = null;
        Workbook failedWorkbook = null;
        try
        {
            try (InputStream inputStream = file.getInputStream())
            {
                workbook = new XSSFWorkbook(inputStream);
            } // end try
            int leftClassTotalNum = 0;
            int leftClassSuccessNum = 0;
            int leftClassFailedNum = 0;
            int rightClassTotalNum = 0;
            int rightClassSuccessNum = 0;
            int rightClassFailedNum = 0;
            int relationClassTotalNum = 0;
            int relationClassSuccessNum = 0;
            int relationClassFailedNum = 0;
            MetaClassBO tmpMetaClassBO = null;
            // The name of the first sheet chooses the class. An item class needs only its own
            // sheet. A relation class also needs a sheet named after its left class, and one for
            // its right class when that class differs, otherwise a PlatformException is thrown.
            // Any other category is rejected.
            tmpMetaClassBO = metaModelService.getClassByName(workbook.getSheetName(0));
            MetaClassBO leftClassMetaClassBO = null;
            MetaClassBO rightClassMetaClassBO = null;
            MetaRelationBO relationClassMetaRelationBO = null;
            if (tmpMetaClassBO.getClassCategory().equals(ClassCategory.ItemClass))
            {
                leftClassMetaClassBO = tmpMetaClassBO;
            } // end if
            else if (tmpMetaClassBO.getClassCategory().equals(ClassCategory.RelationClass))
            {
                // The relation metadata is looked up by the class name; it supplies the names of
                // the left and right classes.
                relationClassMetaRelationBO = metaModelService.getRelationByName(tmpMetaClassBO.getClassName());
                leftClassMetaClassBO = metaModelService.getMetaClassByName(relationClassMetaRelationBO.getLeftClass());
                if (workbook.getSheet(leftClassMetaClassBO.getClassName()) == null)
                {
                    throw new PlatformException("ERROR:" + "没有在EXCEL中找到类" + leftClassMetaClassBO.getClassName() + "的Sheet页");
                } // end if
                // When a relation joins a class to itself, rightClassMetaClassBO stays null. No
                // right sheet is then imported, and both ends of each relation row are later
                // checked against the left class's oids.
                if (!relationClassMetaRelationBO.getLeftClass().equals(relationClassMetaRelationBO.getRightClass()))
                {
                    rightClassMetaClassBO = metaModelService.getMetaClassByName(relationClassMetaRelationBO.getRightClass());
                    if (workbook.getSheet(rightClassMetaClassBO.getClassName()) == null)
                    {
                        throw new PlatformException("ERROR:" + "没有在EXCEL中找到类" + rightClassMetaClassBO.getClassName() + "的Sheet页");
                    } // end if
                } // end if
            } // end else if
            else
            {
                throw new PlatformException("不支持类别为" + tmpMetaClassBO.getClassCategory() + "的类导入数据");
            } // end else
            sendMessage(uuid, sockID, 1.0D);
            // The failure file is named from the import id, relative to the working directory.
            // getFailedImportData and deleteXlsxFile later find it there by that name. It is
            // written only when the import was not stopped.
            File failedFile = new File(uuid + ".xlsx");
            failedWorkbook = new XSSFWorkbook();
            Sheet leftClassFailedSheet = null;
            Sheet rightClassFailedSheet = null;
            Sheet relationClassFailedSheet = null;
            // The failure workbook gets one sheet per imported class, named like the source sheet,
            // so each failed row stays under its original sheet name.
            if (relationClassMetaRelationBO == null)
            {
                leftClassFailedSheet = failedWorkbook.createSheet(leftClassMetaClassBO.getClassName());
            } // end if
            else
            {
                relationClassFailedSheet = failedWorkbook.createSheet(relationClassMetaRelationBO.getClassName());
                leftClassFailedSheet = failedWorkbook.createSheet(leftClassMetaClassBO.getClassName());
                if (!relationClassMetaRelationBO.getLeftClass().equals(relationClassMetaRelationBO.getRightClass()))
                {
                    rightClassFailedSheet = failedWorkbook.createSheet(rightClassMetaClassBO.getClassName());
                } // end if
            } // end else
            sendMessage(uuid, sockID, 2.0D);
            Map<Integer, Map<String, String>> leftClassRow2object = new LinkedHashMap<>();
            Map<Integer, String> leftClassRow2sql = new LinkedHashMap<>();
            List<Map<String, Object>> leftClassObjectsInDB = null;
            Map<String, Map<String, Object>> leftClassOid2objectInDB = new HashMap<>();
            List<Integer> leftClassSuccessRows = new ArrayList<>();
            Set<String> existedLeftClassOid = new HashSet<>();
            // Builds the row maps and SQL for the left sheet, then loads every stored object of
            // the class. The oid-to-object map lets rollBackSuccessRows restore old values. The
            // oid set lets relation rows check their leftOid.
            if (leftClassMetaClassBO != null)
            {
                if (!sheet2objectsAndSQLs(uuid, workbook, leftClassMetaClassBO, leftClassFailedSheet, leftClassRow2object, leftClassRow2sql))
                    throw new PlatformException("ERROR");
                // Rows dropped by sheet2objectsAndSQLs, such as empty rows or rows holding only an
                // oid, are not counted in the total.
                leftClassTotalNum = leftClassRow2sql.size();
                leftClassObjectsInDB = objectAccessService.getByCondition(env, leftClassMetaClassBO.getClassName(), null);
                leftClassObjectsInDB.stream().forEach(object ->
                {
                    leftClassOid2objectInDB.put(String.valueOf(object.get("oid")), object);
                    existedLeftClassOid.add(String.valueOf(object.get("oid")));
                }); // end forEach
            } // end if

            // The right-class sheet goes through the same steps. Its oid set is used to check the
            // rightOid of relation rows.
            sendMessage(uuid, sockID, 3.0D);
            Map<Integer, Map<String, String>> rightClassRow2object = new LinkedHashMap<>();
            Map<Integer, String> rightClassRow2sql = new LinkedHashMap<>();
            List<Map<String, Object>> rightClassObjectsInDB = null;
            Map<String, Map<String, Object>> rightClassOid2objectInDB = new HashMap<>();
            List<Integer> rightClassSuccessRows = new ArrayList<>();
            Set<String> existedRightClassOid = new HashSet<>();
            if (rightClassMetaClassBO != null)
            {
                if (!sheet2objectsAndSQLs(uuid, workbook, rightClassMetaClassBO, rightClassFailedSheet, rightClassRow2object, rightClassRow2sql))
                    throw new PlatformException("ERROR：未知错误");
                rightClassTotalNum = rightClassRow2sql.size();
                rightClassObjectsInDB = objectAccessService.getByCondition(env, rightClassMetaClassBO.getClassName(), null);
                rightClassObjectsInDB.stream().forEach(object ->
                {
                    rightClassOid2objectInDB.put(String.valueOf(object.get("oid")), object);
                    existedRightClassOid.add(String.valueOf(object.get("oid")));
                }); // end forEach
            } // end if
            sendMessage(uuid, sockID, 4.0D);
            Map<Integer, Map<String, String>> relationClassRow2object = new LinkedHashMap<>();
            Map<Integer, String> relationClassRow2sql = new LinkedHashMap<>();
            List<Map<String, Object>> relationClassObjectsInDB = null;
            Map<String, Map<String, Object>> relationClassOid2objectInDB = new HashMap<>();
            List<Integer> relationClassSuccessRows = new ArrayList<>();
            // For the relation sheet, the stored relation objects are kept both by oid, for
            // rollback, and below as leftOid:rightOid pairs.
            if (relationClassMetaRelationBO != null)
            {
                if (!sheet2objectsAndSQLs(uuid, workbook, relationClassMetaRelationBO, relationClassFailedSheet, relationClassRow2object, relationClassRow2sql))
                {
                    throw new PlatformException("ERROR：未知错误");
                } // end if
                relationClassTotalNum = relationClassRow2sql.size();
                relationClassObjectsInDB = objectAccessService.getByCondition(env, relationClassMetaRelationBO.getClassName(), null);
                relationClassObjectsInDB.stream().forEach(object ->
                {
                    Map map = relationClassOid2objectInDB.put(String.valueOf(object.get("oid")), object);
                }); // end forEach
            } // end if
            sendMessage(uuid, sockID, 5.0D);
            // Each left row is run as its own statement. On success the row number is kept for
            // rollback, and its oid joins the existing set, so relation rows can point at objects
            // created earlier in the same import. On failure the source row and the error go to
            // the failure sheet.
            if (leftClassMetaClassBO != null)
            {
                for (Integer key: leftClassRow2sql.keySet())
                {
                    // The stop flag is read before every row. Once set it stays set, so the right
                    // and relation loops that follow also break before their first row.
                    if (importDataControl.get(uuid).get("stopImportBoolean"))
                    {
                        break;
                    } // end if
                    try
                    {
                        manipulateOneRowData.executeOneSQL(leftClassRow2sql.get(key));
                        leftClassSuccessNum++;
                        leftClassSuccessRows.add(key);
                        existedLeftClassOid.add(leftClassRow2object.get(key).get("oid"));
                    } // end try
                    catch (Exception e)
                    {
                        leftClassFailedNum++;
                        writeFailedRow(workbook.getSheet(leftClassMetaClassBO.getClassName()), key, leftClassFailedSheet, leftClassFailedNum, e);
                    } // end catch
                    finally
                    {
                        // Progress is 5 plus 95 times the rows processed across all sheets, over
                        // the rows of all sheets. Example: totals of 10 left and 20 relation rows,
                        // with 15 processed, give 5 + 95 * 15 / 30 = 52.5. The multiply yields a
                        // double, so the division is not an integer division.
                        sendMessage(uuid, sockID, 5.0000 + (95.000) * (leftClassSuccessNum + leftClassFailedNum + rightClassSuccessNum + rightClassFailedNum + relationClassSuccessNum + relationClassFailedNum)
                            / (leftClassTotalNum + rightClassTotalNum + relationClassTotalNum));
                    } // end finally
                } // end for
            } // end if
            // The right-class loop works like the left one and adds new oids to the right-class
            // set.
            if (rightClassMetaClassBO != null)
            {
                for (Integer key: rightClassRow2sql.keySet())
                {
                    if (importDataControl.get(uuid).get("stopImportBoolean"))
                    {
                        break;
                    } // end if
                    try
                    {
                        manipulateOneRowData.executeOneSQL(rightClassRow2sql.get(key));
                        rightClassSuccessNum++;
                        rightClassSuccessRows.add(key);
                        existedRightClassOid.add(rightClassRow2object.get(key).get("oid"));
                    } // end try
                    catch (Exception e)
                    {
                        rightClassFailedNum++;
                        writeFailedRow(workbook.getSheet(rightClassMetaClassBO.getClassName()), key, rightClassFailedSheet, rightClassFailedNum, e);
                    } // end catch
                    finally
                    {
                        sendMessage(uuid, sockID, 5.0000 + (95.000) * (leftClassSuccessNum + leftClassFailedNum + rightClassSuccessNum + rightClassFailedNum + relationClassSuccessNum + relationClassFailedNum)
                            / (leftClassTotalNum + rightClassTotalNum + relationClassTotalNum));
                    } // end finally
                } // end for
            } // end if
            if (relationClassMetaRelationBO != null)
            {
                // Existing links are seeded as leftOid:rightOid strings. A sheet row that repeats
                // a stored link, or an earlier row of the same sheet, then fails with the
                // couple-exists error.
                Set<String> existedLeftRightOidCouple = new LinkedHashSet<>();
                relationClassObjectsInDB.stream().forEach(object ->
                {
                    existedLeftRightOidCouple.add(object.get("leftOid") + ":" + object.get("rightOid"));
                }); // end forEach
                for (Integer key: relationClassRow2sql.keySet())
                {
                    if (importDataControl.get(uuid).get("stopImportBoolean"))
                    {
                        break;
                    } // end if
                    try
                    {
                        if (existedLeftRightOidCouple.contains(relationClassRow2object.get(key).get("leftOid") + ":" + relationClassRow2object.get(key).get("rightOid")))
                        {
                            throw new PlatformException("ERROR: leftoid-rightoid couple exists.");
                        } // end if
                        // The pair is recorded before the endpoint check below. A later row with
                        // the same pair is therefore rejected even when this row fails that check.
                        existedLeftRightOidCouple.add(relationClassRow2object.get(key).get("leftOid") + ":" + relationClassRow2object.get(key).get("rightOid"));
                        String leftOid = relationClassRow2object.get(key).get("leftOid");
                        String rightOid = relationClassRow2object.get(key).get("rightOid");
                        // Both oids must be in the existing sets. These hold the stored oids plus
                        // the oids inserted earlier in this run. Otherwise the row is reported as
                        // failed and no SQL is run for it.
                        if (relationClassMetaRelationBO.getLeftClass().equals(relationClassMetaRelationBO.getRightClass()))
                        {
                            if (existedLeftClassOid.contains(leftOid) == true && existedLeftClassOid.contains(rightOid) == true)
                            {
                                // do nothing
                            } // end if
                            else
                            {
                                throw new PlatformException("ERROR: leftOid or rightOid 不存在");
                            } // end else
                        } // end if
                        else
                        {
                            if (existedLeftClassOid.contains(leftOid) == true && existedRightClassOid.contains(rightOid) == true)
                            {
                                // do nothing
                            } // end if
                            else
                            {
                                throw new PlatformException("ERROR: leftOid or rightOid 不存在");
                            } // end else
                        } // end else
                        manipulateOneRowData.executeOneSQL(relationClassRow2sql.get(key));
                        relationClassSuccessNum++;
                        relationClassSuccessRows.add(key);
                    } // end try
                    catch (Exception e)
                    {
                        relationClassFailedNum++;
                        writeFailedRow(workbook.getSheet(relationClassMetaRelationBO.getClassName()), key, relationClassFailedSheet, relationClassFailedNum, e);
                    } // end catch
                    finally
                    {
                        sendMessage(uuid, sockID, 5.0000 + (95.000) * (leftClassSuccessNum + leftClassFailedNum + rightClassSuccessNum + rightClassFailedNum + relationClassSuccessNum + relationClassFailedNum)
                            / (leftClassTotalNum + rightClassTotalNum + relationClassTotalNum));
                    } // end finally
                } // end for
            } // end if
            // After a stop, rows already written are reverted only when clearDataBoolean is set.
            // It is true by default and can be changed through stopImportData. Relation rows are
            // reverted first, so links are removed before the objects they point at. The thrown
            // exception reaches the outer catch, which drops the control entry, so no failure file
            // is written.
            if (importDataControl.get(uuid).get("stopImportBoolean"))
            {
                if (importDataControl.get(uuid).get("clearDataBoolean"))
                {
                    // When there is no relation or no right class, the matching success list is
                    // empty. The loop in rollBackSuccessRows then never runs, so the null metadata
                    // is never used.
                    rollBackSuccessRows(uuid, relationClassMetaRelationBO, relationClassSuccessRows, relationClassRow2object, relationClassOid2objectInDB);
                    rollBackSuccessRows(uuid, leftClassMetaClassBO, leftClassSuccessRows, leftClassRow2object, leftClassOid2objectInDB);
                    rollBackSuccessRows(uuid, rightClassMetaClassBO, rightClassSuccessRows, rightClassRow2object, rightClassOid2objectInDB);
                } // end if
                throw new PlatformException("数据导入已被强制停止");
            } // end if
            try
            {
                // The failure workbook is saved even when nothing failed; it then holds only the
                // two header rows per sheet. A write error is only logged, so the import still
                // returns its counts.
                failedFile.createNewFile();
                try (FileOutputStream stream = FileUtils.openOutputStream(failedFile))
                {
                    failedWorkbook.write(stream);
                } // end try
            } // end try
            catch (IOException e)
            {
                logger.error("", e);
            } // end catch
            sendMessage(uuid, sockID, 100.0D);
            // Once the entry is removed, a later stopImportData for this id has no effect.
            importDataControl.remove(uuid);
            HashMap<String, Object> res = new HashMap<>();
            res.put("msg", "succeed");
            res.put("allNum", relationClassTotalNum + leftClassTotalNum + rightClassTotalNum);
            res.put("succeedNum", relationClassSuccessNum + leftClassSuccessNum + rightClassSuccessNum);
            res.put("failedNum", relationClassFailedNum + leftClassFailedNum + rightClassFailedNum);
            return res;
        } // end try
        catch (Exception e)
        {
            // Every failure path, including a stop, removes the control entry before the exception
            // is rethrown to the caller.
            logger.error("", e);
            e.printStackTrace();
            importDataControl.remove(uuid);
            throw e;
        } // end catch
        finally
        {
            if (failedWorkbook != null)
            {
                failedWorkbook.close();
            } // end if
            if (workbook != null)
            {
                workbook.close();
            } // end if
        } // end finally
    } // end func importData

    // Sheet layout: row 0 holds the attribute names, row 1 a second header row, data starts at row 2.
    // Each data row becomes an attribute-to-value map and one insert statement.
    private Boolean sheet2objectsAndSQLs(String uuid, Workbook workbook, MetaClassBO metaClassBO, Sheet failedSheet, Map<Integer, Map<String, String>> row2object, Map<Integer, String> row2sql)
    {
        // A missing sheet returns false, which the caller turns into a PlatformException.
        Sheet sheet = null;
        try
        {
            sheet = workbook.getSheet(metaClassBO.getClassName());
        } // end try
        catch (Exception e)
        {
            logger.error("", e);
            e.printStackTrace();
        } // end catch
        if (sheet == null)
        {
            return false;
        } // end if
        Map<String, Integer> attribute2indexMap = new LinkedHashMap<>();
        // Only header cells whose trimmed text equals an attribute name of the class are read. If
        // two columns have the same name, the later column wins, because put replaces the index.
        // Row 0 must exist, since it is read without a null check.
        List<String> metaAttributeBOS = metaClassBO.getAttributes().stream().map(metaAttributeBO -> metaAttributeBO.getAttributeName()).collect(Collectors.toList());
        for (int k = 0; k < sheet.getRow(0).getLastCellNum(); k++)
        {
            if (sheet.getRow(0).getCell(k) == null)
            {
                continue;
            }
            if (!metaAttributeBOS.contains(sheet.getRow(0).getCell(k).getStringCellValue().trim()))
                continue;
            attribute2indexMap.put(sheet.getRow(0).getCell(k).getStringCellValue().trim(), k);
        } // end for
        // Both header rows are copied to the failure sheet at rows 0 and 1, including unmatched
        // columns. Failed rows written by writeFailedRow then start at row 2 and line up under
        // them.
        Row failedRow0 = failedSheet.createRow(0);
        Row failedRow1 = failedSheet.createRow(1);
        {
            for (int k = 0; k < sheet.getRow(0).getLastCellNum(); k++) {
                if (sheet.getRow(0).getCell(k) != null) {
                    failedRow0.createCell(k).setCellValue(sheet.getRow(0).getCell(k).getStringCellValue().trim());
                    if (sheet.getRow(1) != null && sheet.getRow(1).getCell(k) != null) {
                        failedRow1.createCell(k).setCellValue(sheet.getRow(1).getCell(k).getStringCellValue().trim());
                    }
                }
            }
        }// end for
        for (int j = 2; j <= sheet.getLastRowNum(); j++)
        {
            Row thisRow = sheet.getRow(j);
            if (thisRow == null)
            {
                continue;
            } // end if
            // A cell whose value POIUtil returns as null is left out of the row map, so that
            // column is absent from the row's SQL.
            Map thisRow_object = new LinkedHashMap<>();
            attribute2indexMap.entrySet().stream().forEach(item ->
            {
                String cellValue = POIUtil.getCellValue(thisRow.getCell(item.getValue()));
                {
                    if (null != POIUtil.getCellValue(thisRow.getCell(item.getValue()))) {
                        thisRow_object.put(item.getKey(), cellValue);
                    } // end if
                }
            }); // end forEach
            // A row is kept only if it has at least one value and is not an oid alone. Example:
            // {oid} is dropped, {oid, name} is kept, {name} is kept and gets an oid below. Every
            // kept row therefore has at least one non-oid attribute.
            if (thisRow_object.keySet().size() > 0 && (thisRow_object.keySet().size() != 1 || !thisRow_object.keySet().contains("oid")))
            {
                row2object.put(j, thisRow_object);
            } // end if
        } // end for
        // Rows without an oid get a generated one. Relation rows also get leftClass and rightClass
        // from the relation metadata, and these become the columns plt_leftclass and
        // plt_rightclass in the SQL.
        for (Integer key: row2object.keySet())
        {
            if (null==row2object.get(key) || row2object.get(key).isEmpty() == true)
                continue;
            if(!row2object.get(key).containsKey("oid"))
                row2object.get(key).put("oid", UUIDGenerator.getUUID());
            if (metaClassBO.getClassCategory().equals(ClassCategory.RelationClass))
            {
                row2object.get(key).put("leftClass", metaModelService.getRelationByName(metaClassBO.getClassName()).getLeftClass());
                row2object.get(key).put("rightClass", metaModelService.getRelationByName(metaClassBO.getClassName()).getRightClass());
            } // end if
        }
        for (Integer key: row2object.keySet())
        {
            if (null==row2object.get(key) || row2object.get(key).isEmpty() == true)
            {
                row2sql.put(key, null);
                continue;
            } // end if
            if (!row2object.get(key).containsKey("oid"))
                row2object.get(key).put("oid", UUIDGenerator.getUUID());
            // updateIfExist, fixed when the id was registered, chooses between an upsert on
            // plt_oid and a plain insert.
            if (importDataControl.get(uuid).get("updateIfExist"))
            {
                // Three buffers collect the column list, the value list and the SET list. Each
                // attribute adds " plt_<lowercased name> ,", and each value is single-quoted with
                // inner quotes doubled. Example: {oid=a1, name=O'Neil} gives " plt_oid , plt_name
                // ,", " 'a1' , 'O''Neil' ," and " plt_name = 'O''Neil' ,".
                Map<String, String> partSqlString = new HashMap<>();
                partSqlString.put("key", "");
                partSqlString.put("value", "");
                partSqlString.put("updateValue", "");

                row2object.get(key).entrySet().stream().forEach(item ->
                {
                    partSqlString.put("key", partSqlString.get("key") + " plt_" + item.getKey().toLowerCase() + " ,");
                    partSqlString.put("value", partSqlString.get("value") + " '" + item.getValue().replaceAll("'", "''") + "' ,");
                    // The oid is left out of the SET list because it is the conflict key. The row
                    // filter above leaves at least one non-oid attribute, so the SET list is never
                    // empty.
                    if(!"oid".equals(item.getKey()))
                    {
                        partSqlString.put("updateValue", partSqlString.get("updateValue") + " plt_" + item.getKey().toLowerCase() + " = '" + item.getValue().replaceAll("'", "''") + "' ,");
                    }
                }); // end forEach
                // Audit columns are added unless the sheet already supplied them; the check looks
                // for the column text with its trailing " ,". When an existing row is updated, the
                // modify time and modifier are refreshed, while create time and creator are
                // assigned their current table values.
                if (ClassCategory.ItemClass.equals(metaClassBO.getClassCategory()) || ClassCategory.RelationClass.equals(metaClassBO.getClassCategory()))
                {
                    String newKey = "";
                    String newValue = "";
                    String newUpdateValue = "";
                    // The user oid comes from the environment built for the current call; with no
                    // environment the creator and modifier are written as SQL null.
                    Environment env = environmentBuilder.buildEnvironment();
                    if (!partSqlString.get("key").contains("plt_lastmodifytime ,"))
                    {
                        newKey += " plt_lastmodifytime ,";
                        newValue += " statement_timestamp() ,";
                        newUpdateValue += " plt_lastmodifytime = statement_timestamp() ,";
                    } // end if
                    if (!partSqlString.get("key").contains("plt_createtime ,"))
                    {
                        newKey += " plt_createtime ,";
                        newValue += " statement_timestamp() ,";
                        newUpdateValue += " plt_createtime = " + ModelerConvertor.classNameToTableName(metaClassBO) + ".plt_createtime ,";
                    } // end if
                    if (!partSqlString.get("key").contains("plt_lastmodifier ,"))
                    {
                        newKey += " plt_lastmodifier ,";
                        newValue += env == null ? " null ," : " '" + env.getUserOid() + "' ,";
                        newUpdateValue += " plt_lastmodifier = " + (env == null ? " null ," : " '" + env.getUserOid() + "' ,");
                    } // end if
                    if (!partSqlString.get("key").contains("plt_creator ,"))
                    {
                        newKey += " plt_creator ,";
                        newValue += env == null ? " null ," : " '" + env.getUserOid() + "' ,";
                        newUpdateValue += " plt_creator = " + ModelerConvertor.classNameToTableName(metaClassBO) + ".plt_creator ,";
                    } // end if
                    partSqlString.put("key", partSqlString.get("key") + newKey);
                    partSqlString.put("value", partSqlString.get("value") + newValue);
                    partSqlString.put("updateValue", partSqlString.get("updateValue") + newUpdateValue);
                } // end if
                // Each substring drops the final trailing comma. The statement uses ON CONFLICT
                // and statement_timestamp(), which is PostgreSQL syntax.
                String sql = "insert into " + ModelerConvertor.classNameToTableName(metaClassBO) + " ( " +
                    partSqlString.get("key").substring(0, partSqlString.get("key").length() - 1) +
                    " ) values ( " +
                    partSqlString.get("value").substring(0, partSqlString.get("value").length() - 1) +
                    " ) ON conflict( plt_oid ) DO UPDATE SET " + partSqlString.get("updateValue").substring(0, partSqlString.get("updateValue").length() - 1) + ";";
                logger.info(sql);
                row2sql.put(key, sql);

            } // end if
            else
            {
                // Without updateIfExist the same columns and audit values go into a plain insert
                // with no conflict clause.
                Map<String, String> partSqlString = new HashMap<>();
                partSqlString.put("key", "");
                partSqlString.put("value", "");
                row2object.get(key).entrySet().stream().forEach(item ->
                {
                    partSqlString.put("key", partSqlString.get("key") + " plt_" + item.getKey().toLowerCase() + " ,");
                    partSqlString.put("value", partSqlString.get("value") + " '" + item.getValue().replaceAll("'", "''") + "' ,");
                }); // end forEach
                if (ClassCategory.ItemClass.equals(metaClassBO.getClassCategory()) || ClassCategory.RelationClass.equals(metaClassBO.getClassCategory()))
                {
                    String newKey = "";
                    String newValue = "";
                    Environment env = environmentBuilder.buildEnvironment();
                    if (!partSqlString.get("key").contains("plt_lastmodifytime ,"))
                    {
                        newKey += " plt_lastmodifytime ,";
                        newValue += " statement_timestamp() ,";
                    } // end if
                    if (!partSqlString.get("key").contains("plt_createtime ,"))
                    {
                        newKey += " plt_createtime ,";
                        newValue += " statement_timestamp() ,";
                    } // end if
                    if (!partSqlString.get("key").contains("plt_lastmodifier ,"))
                    {
                        newKey += " plt_lastmodifier ,";
                        newValue += env == null ? " null ," : " '" + env.getUserOid() + "' ,";
                    } // end if
                    if (!partSqlString.get("key").contains("plt_creator ,"))
                    {
                        newKey += " plt_creator ,";
                        newValue += env == null ? " null ," : " '" + env.getUserOid() + "' ,";
                    } // end if
                    partSqlString.put("key", partSqlString.get("key") + newKey);
                    partSqlString.put("value", partSqlString.get("value") + newValue);
                } // end if
                String sql = "insert into " + ModelerConvertor.classNameToTableName(metaClassBO) + " ( " +
                    partSqlString.get("key").substring(0, partSqlString.get("key").length() - 1) +
                    " ) values ( " +
                    partSqlString.get("value").substring(0, partSqlString.get("value").length() - 1) +
                    " );";
                logger.info(sql);
                row2sql.put(key, sql);
            } // end else
        }
        return true;
    } // end func


    /**
     * Reverts rows written by this import, in the order they succeeded. With updateIfExist, a row
     * whose oid was stored before the import was an update, so its sheet columns get back their
     * old values; a null old value becomes SQL null. Every other row was new and is deleted by
     * oid. Only columns named in the sheet are restored, not audit columns added by the SQL. Each
     * row's error is logged and the loop goes on.
     */
    private void rollBackSuccessRows(String uuid, MetaClassBO metaClassBO, List<Integer> successRows, Map<Integer, Map<String, String>> row2object, Map<String, Map<String, Object>> oid2objectInDB)
    {
        for (int k = 0; k < successRows.size(); k++)
        {
            try
            {
                if (importDataControl.get(uuid).get("updateIfExist")
                    && row2object.get(successRows.get(k)) != null
                    && !row2object.get(successRows.get(k)).isEmpty()
                    && oid2objectInDB.containsKey(row2object.get(successRows.get(k)).get("oid")))
                {
                    Map<String,String> updateValue2sql = new HashMap<>();
                    updateValue2sql.put("updateValue", "");
                    final Map<String, Object> originalObject = oid2objectInDB.get(row2object.get(successRows.get(k)).get("oid"));
                    row2object.get(successRows.get(k)).entrySet().stream().forEach(item ->
                    {
                        if(!"oid".equals(item.getKey()))
                        {
                            // Old values are looked up under the sheet attribute name in the map
                            // that getByCondition returned for the stored object.
                            Object originalValue = originalObject.get(item.getKey());
                            updateValue2sql.put("updateValue", updateValue2sql.get("updateValue") + " plt_" + item.getKey().toLowerCase() + " = "
                                + (originalValue == null ? "null" : "'" + String.valueOf(originalValue).replaceAll("'", "''") + "'") + " ,");
                        }
                    }); // end forEach
                    String sql = "update " + ModelerConvertor.classNameToTableName(metaClassBO)
                        + " set " + updateValue2sql.get("updateValue")
                        .substring(0, updateValue2sql.get("updateValue").length() - 1) + " where plt_oid = '" + row2object.get(successRows.get(k)).get("oid") + "' ;";
                    manipulateOneRowData.executeOneSQL(sql);
                }// end if
                else
                {
                    String sql = "delete from " + ModelerConvertor.classNameToTableName(metaClassBO)
                        + " where plt_oid = '" + row2object.get(successRows.get(k)).get("oid") + "' ;";
                    manipulateOneRowData.executeOneSQL(sql);
                } // end else
            } // end try
            catch (Exception e)
            {
                logger.error("", e);
                e.printStackTrace();
            } // end catch
        } // end for
    } // end func

    /**
     * Copies the source row's cells, up to the width of header row 0, into failure row failedNum +
     * 1; the first failure goes to row 2, under the copied headers. The root-cause message goes
     * into the column after the last header cell. It is cut to 32767 characters, the most an Excel
     * cell holds.
     */
    private void writeFailedRow(Sheet sheet, Integer key, Sheet failedSheet, Integer failedNum, Exception e)
    {
        Row row = sheet.getRow(key);
        Short lastCellNum = sheet.getRow(0).getLastCellNum();
        Row failedRow = failedSheet.createRow(failedNum + 1);
        for (int k = 0; k < lastCellNum; k++)
        {
            if (row.getCell(k) != null)
            {
                failedRow.createCell(k);
                POIUtil.copyCell(row.getCell(k), failedRow.getCell(k));
            } // end if
        } // end for
        try {
            String errorInfo = ExceptionUtils.getRootCauseMessage(e);
            if (errorInfo.length() > 32767) {
                errorInfo = errorInfo.substring(0, 32767);
            } // end if
            failedRow.createCell(lastCellNum).setCellValue(errorInfo);
        } // end try
        catch (Exception e1) {
            e1.printStackTrace();
        } // end catch
    } // end func

    /**
     * Sends {"command":"importData command","data":{"percent":p,"importDataUUID":uuid}} to one
     * websocket connection. Send errors are logged only at debug level, so a closed connection
     * does not stop the import.
     */
    private void sendMessage(String uuid, String sockID, Double percent)
    {
        try
        {
            Map<String, Object> msg = new HashMap<>();
            msg.put("command", "importData command");
            Map<String, Object> data = new HashMap<>();
            data.put("percent", percent);
            data.put("importDataUUID", uuid);
            msg.put("data", data);
            webSocketConnectHandler.sendMessageToOneConnection(sockID, JSON.toJSONString(msg));
        } // end try
        catch (Exception e1)
        {
            logger.debug("", e1);
        } // end catch
    } // end func

    /**
     * Replaces the entry with a new map instead of changing the old one, and copies updateIfExist
     * across so rollback still knows whether rows were upserts. Unknown or finished ids are
     * ignored, and "succeed" is returned either way.
     */
    public String stopImportData(String uuid, Boolean clearDataBoolean)
    {
        if (importDataControl.containsKey(uuid))
        {
            Map<String, Boolean> map = new HashMap<>();
            map.put("stopImportBoolean", true);
            map.put("clearDataBoolean", clearDataBoolean);
            map.put("updateIfExist", importDataControl.get(uuid).get("updateIfExist"));
            importDataControl.put(uuid, map);
        } // end if
        return "succeed";
    } // end func

    /**
     * Streams a saved failure workbook as an attachment in 2048-byte chunks, with Content-Length
     * taken from the file size. A name rejected by resolveInWorkingDir raises an IOException.
     * That, and any read error, is logged, and status 500 is set only if the response is not yet
     * committed.
     */
    public void getFailedImportData(String fileName, HttpServletResponse res)
    {
        try
        {
            res.setHeader("Content-disposition", "attachment;fileName=" + fileName);
            res.setContentType("application/vnd.ms-excel;charset=UTF-8");
            System.out.println(fileName);
            File cfgFile = resolveInWorkingDir(fileName);
            if (cfgFile == null)
            {
                throw new IOException("invalid file name: " + fileName);
            } // end if
            try (FileInputStream input = new FileInputStream(cfgFile))
            {
                res.setHeader("Content-Length", String.valueOf(input.getChannel().size()));
                OutputStream out = res.getOutputStream();
                byte[] b = new byte[2048];
                int len;
                while ((len = input.read(b)) != -1)
                {
                    out.write(b, 0, len);
                } // end while
            } // end try
            System.out.println("失败数据下载完成");
        } // end try
        catch (Exception ex)
        {
            logger.error("", ex);
            if (!res.isCommitted())
            {
                res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } // end if
            System.out.println("失败数据下载失败！");
        } // end catch
    } // end func

    /**
     * Resolves the name against the absolute, normalized working directory. It returns null unless
     * the result stays inside that directory, is not the directory itself and ends with ".xlsx".
     * Example: "abc.xlsx" resolves, while "../abc.xlsx" and "abc.csv" give null. A null name, or a
     * path that fails to parse, also gives null.
     */
    private static File resolveInWorkingDir(String fileName)
    {
        if (fileName == null)
        {
            return null;
        } // end if
        try
        {
            Path base = Paths.get("").toAbsolutePath().normalize();
            Path target = base.resolve(fileName).normalize();
            if (!target.startsWith(base) || target.equals(base) || !target.toString().endsWith(".xlsx"))
            {
                return null;
            } // end if
            return target.toFile();
        } // end try
        catch (Exception e)
        {
            return null;
        } // end catch
    } // end func

    /**
     * Deletes a failure workbook resolved by resolveInWorkingDir. Whether it existed or was
     * deleted is only printed; the return value is always "succeed".
     */
    public String deleteXlsxFile(String fileName)
    {
        File file = resolveInWorkingDir(fileName);
        if (file != null && file.exists() && file.isFile())
        {
            if (file.delete())
            {
                System.out.println("删除单个文件" + fileName + "成功！");
            } // end if
            else
            {
                System.out.println("删除单个文件" + fileName + "失败！");
            } // end else
        } // end if
        else
        {
            System.out.println("删除单个文件失败：" + fileName + "不存在！");
        } // end else
        return "succeed";
    } // end func

} // end class
