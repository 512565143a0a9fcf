/*
 * Turns an uploaded spreadsheet into proposed classes, then releases them and fills them with the
 * sheet rows. The upload is saved under a new UUID in a relative temp folder, and each sheet
 * becomes a proposed class. For each sheet the code records the first and second row cells per
 * column, guesses each column's type from its third-row cell, and keeps up to eleven preview rows.
 * That UUID links every later call to its files: the upload, a failure workbook keeping only
 * sheets whose class did not succeed, and JSON logs. The expected order is upload, read info,
 * release, import, then an optional failure download and deletion.
 */
package edu.bratato.platform.service.quickstart;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import edu.bratato.platform.dao.modeler.IMetaClassDao;
import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.importData.POIUtil;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.quickstart.components.importdata.ClassAndSheetInfo;
import edu.bratato.platform.service.quickstart.components.importdata.ImportDataManager;
import edu.bratato.platform.service.quickstart.components.release.ClassInfo;
import edu.bratato.platform.service.quickstart.components.release.DataModelInfo;
import edu.bratato.platform.service.quickstart.components.release.DataModelManager;
import edu.bratato.platform.service.quickstart.components.release.components.Pinyin4jUtils;
import edu.bratato.platform.service.quickstart.components.release.components.ReleaseInfo;
import edu.bratato.platform.service.quickstart.rsp.InfoFromColumn;
import edu.bratato.platform.service.quickstart.rsp.InfoFromExcel;
import edu.bratato.platform.service.quickstart.rsp.InfoFromSheet;
import edu.bratato.platform.utils.UUIDGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class QuickStartFromExcelService {

    @Autowired
    MetaModelService metaModelService;

    @Autowired
    DataModelManager dataModelManager;

    @Autowired
    ImportDataManager importDataManager;

    @Autowired
    IMetaClassDao metaClassEnDao;

    /**
     * Relative path, so it resolves against the process working directory; every method below
     * builds its file names as this folder plus the upload UUID plus a suffix.
     */
    File path = new File("createEntityClassFromExcelTempFiles"); //临时文件夹，用于存放一些临时文件

    private boolean isInTempFolder(File file) {
        try {
            // Canonical paths resolve ".." and symbolic links first, so a UUID such as "../x" that
            // leads outside the folder gives false. Path.startsWith compares whole name elements,
            // so a sibling folder whose name merely begins with the same text does not match. An
            // IOException while resolving also gives false.
            return file.getCanonicalFile().toPath().startsWith(path.getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }


    //uuid作为一次上传的唯一标识
    public File uploadExcel(MultipartFile excelFile) {
        String uuid = UUIDGenerator.getUUID();
        try {
            // Creates the folder on first use. If a plain file already holds that name, it is
            // deleted and a directory is made in its place; mkdir creates only this one level,
            // which is enough for a single relative name.
            if (!path.exists()) {
                path.mkdir();
            } else {
                if (!path.isDirectory()) {
                    path.delete();
                    path.mkdir();
                }
            }
            // Stored as .xlsx whatever the upload's own extension, since every later step reads that name.
            File file = new File(path + "/" + uuid + ".xlsx");
            FileUtils.copyInputStreamToFile(excelFile.getInputStream(), file);
            return file;
        } catch (Exception e) {
            // Any copy or folder failure is only printed, and the method then returns null, so
            // callers must check for null before using the file.
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Reads the saved upload back into editable per-sheet proposals. The UUID is the file name up
     * to its last dot, so the name must contain a dot or substring throws. Both row-usage flags
     * start true, and every value type the model service supports is listed for the caller to
     * choose from.
     */
    public InfoFromExcel getInfoFromExcel(File excelFile) {
        InfoFromExcel infoFromExcel = new InfoFromExcel();
        String uuid = excelFile.getName().substring(0, excelFile.getName().lastIndexOf("."));
        infoFromExcel.setUuid(uuid);
        infoFromExcel.setUseFirstRowAsClassName(true);
        infoFromExcel.setUseSecondRowAsDisplayName(true);
        infoFromExcel.setAllSupportTypes(new ArrayList<>(metaModelService.getSupportTypes().keySet()));
        Workbook workbook = null;
        try {
            try (java.io.InputStream inputStream = new FileInputStream(excelFile)) {
                workbook = new XSSFWorkbook(inputStream);
            }
        } catch (Exception e) {
            // Open or parse errors become a PlatformException, so the sheet loop below never runs
            // on a null workbook.
            throw new PlatformException(e);
        }
        int sheetNumber = workbook.getNumberOfSheets();
        List<InfoFromSheet> infoFromSheetList = new ArrayList<>();
        for (int i = 0; i < sheetNumber; i++) {
            Sheet sheet = workbook.getSheetAt(i);
            InfoFromSheet infoFromSheet = getInfoFromSheet(sheet);
            infoFromSheetList.add(infoFromSheet);
        }
        infoFromExcel.setAllSheetInfo(infoFromSheetList);
        return infoFromExcel;
    }

    /**
     * Each sheet starts as a used, non-tree class in zone "CUS", named and displayed by the sheet
     * name.
     */
    InfoFromSheet getInfoFromSheet(Sheet sheet) {
        InfoFromSheet infoFromSheet = new InfoFromSheet();
        infoFromSheet.setSheetName(sheet.getSheetName());
        infoFromSheet.setUseThisSheet(true);
        infoFromSheet.setClassName(sheet.getSheetName());//电子表格的名称，一般是中文符号组成的，不能作为英文搜索的标识
        infoFromSheet.setDisplayName(sheet.getSheetName());//电子表格的名称，一般是中文符号组成的，不能作为英文搜索的标识
        infoFromSheet.setZoneName("CUS");
        infoFromSheet.setIsTree(false);


        List<InfoFromColumn> infoFromColumnList = new ArrayList<>();
        Row firstRow = sheet.getRow(0);
        Row secondRow = sheet.getRow(1);
        Row thirdRow = sheet.getRow(2);
        if (firstRow != null) {
            // getLastCellNum is one past the last cell index, hence the strict bound. A first row
            // with no cells returns -1 for both ends, so no columns are produced.
            for (int j = firstRow.getFirstCellNum(); j < firstRow.getLastCellNum(); j++) {
                InfoFromColumn infoFromColumn = new InfoFromColumn();
                infoFromColumn.setFirstRowData(POIUtil.getCellValue(firstRow.getCell(j)));
                if (secondRow != null) {
                    infoFromColumn.setSecondRowData(POIUtil.getCellValue(secondRow.getCell(j)));
                }
                infoFromColumn.setFirstRowDataPinyin(Pinyin4jUtils.getStringPinYin(POIUtil.getCellValue(firstRow.getCell(j))));
                Cell thirdRowCell = null;
                if (thirdRow != null) {
                    thirdRowCell = thirdRow.getCell(j);
                }
                // The first-row text is passed as the attribute name, so a name already in the
                // meta model fixes the type before the third-row cell is looked at.
                String dataType = inferDataType(POIUtil.getCellValue(firstRow.getCell(j)), thirdRowCell);
                infoFromColumn.setDataType(dataType);
                infoFromColumn.setUseThisColumn(true);
                infoFromColumn.setIndex(j);
                infoFromColumnList.add(infoFromColumn);
            }
        }
        infoFromSheet.setInfoFromColumnList(infoFromColumnList);


        List<Map<String, Object>> objectsData = new ArrayList<>();
        // Preview rows start at index 1, so the second row is included as data. Values are keyed
        // by the first-row header text, and a repeated header overwrites the earlier value in the
        // same row map.
        for (int j = 1; j <= sheet.getLastRowNum(); j++) {
            Map<String, Object> objectMap = new LinkedHashMap<>();
            Row thisRow = sheet.getRow(j);
            if (thisRow != null && firstRow != null) {
                for (int k = firstRow.getFirstCellNum(); k < firstRow.getLastCellNum(); k++) {     //遍历每个单元格
                    // Null cell values are skipped; a row with no non-null values adds nothing and
                    // does not count toward the limit.
                    if (POIUtil.getCellValue(thisRow.getCell(k)) != null) {
                        objectMap.put(POIUtil.getCellValue(firstRow.getCell(k)), POIUtil.getCellValue(thisRow.getCell(k)));
                    }
                }

            }
            if (objectMap.size() > 0) {
                objectsData.add(objectMap);
                // Counting stops once eleven non-empty rows are kept, even if later rows exist.
                if (objectsData.size() >= 11) { //最多取11行数据
                    break;
                }
            }
        }
        infoFromSheet.setObjectsData(objectsData);
        return infoFromSheet;
    }


    /**
     * Guesses one column's value type, starting from "String". An attribute of the same name in
     * the meta model wins outright; otherwise the third-row sample cell decides. A missing cell
     * keeps "String".
     */
    String inferDataType(String attributeName, Cell thirdRowCell) {
        String dataType = "String";
        MetaAttributeDO metaAttributeDO = metaModelService.getMetaAttributeEn(attributeName);
        if (metaAttributeDO != null) {
            dataType = metaAttributeDO.getValueType();
        } else {
            if (thirdRowCell != null) {
                switch (thirdRowCell.getCellType()) {
                    case NUMERIC: //NUMERIC(数字)
                        // POI's own date check runs first. Only when it says no is the style's
                        // numeric format id compared against the two fixed lists below; ids in
                        // neither list fall through to the integer or decimal test.
                        if (DateUtil.isCellDateFormatted(thirdRowCell))
                            dataType = "Date";
                        else {
                            short format = thirdRowCell.getCellStyle().getDataFormat();
                            if (format == 14 || format == 31 || format == 57 || format == 58
                                    || (176 <= format && format <= 178) || (182 <= format && format <= 196)
                                    || (210 <= format && format <= 213) || 208 == format) {// 日期
                                dataType = "Date";
                            } else if (format == 20 || format == 32 || 183 == format
                                    || (200 <= format && format <= 209)) {// 时间
                                dataType = "Time";
                            } else {// 不是日期格式
                                // The pattern keeps at most four decimals, so a fraction rounded
                                // away at the fourth place counts as whole. For example, 3.0
                                // formats as "3" and gives Integer; 2.5 gives "2.5" and Double;
                                // 1.00001 rounds to "1" and gives Integer.
                                DecimalFormat df = new DecimalFormat("####.####");
                                String cellValue = df.format(thirdRowCell.getNumericCellValue());
                                if (cellValue.indexOf(".") < 0) {// 没有小数，即为整数
                                    dataType = "Integer";
                                } else {
                                    dataType = "Double";
                                }
                            }
                        }
                        break;
                    case STRING: //STRING
                        // Text samples are tried from narrowest to widest, and the first parse
                        // that succeeds wins. For example, "42" gives Integer, "3000000000"
                        // overflows int and gives Long, and "1.5" gives Double. ISO time text such
                        // as "12:30" gives Time, and ISO date-time text gives Date.
                        String cellValue = thirdRowCell.getStringCellValue();
                        try {
                            Integer.parseInt(cellValue);
                            dataType = "Integer";
                        } catch (Exception e1) {
                            try {
                                Long.parseLong(cellValue);
                                dataType = "Long";
                            } catch (Exception e2) {
                                try {
                                    Double.parseDouble(cellValue);
                                    dataType = "Double";
                                } catch (Exception e3) {
                                    try {
                                        LocalTime.parse(cellValue);
                                        dataType = "Time";
                                    } catch (Exception e4) {
                                        try {
                                            LocalDateTime.parse(cellValue);
                                            dataType = "Date";
                                        } catch (Exception e5) {
                                            try {
                                                if (JSONObject.parse(cellValue) != null) {
                                                    dataType = "Json";
                                                    // This break leaves the whole switch, so the UUID
                                                    // check below is skipped once the text parses as
                                                    // JSON.
                                                    break;
                                                }
                                            } catch (Exception e6) {
                                                // 不是JSON，继续尝试UUID
                                            }
                                            try{
                                                // If the text is not a valid UUID, dataType is
                                                // untouched; no earlier attempt assigned it, so it
                                                // is still the initial "String".
                                                if(UUIDGenerator.isValidUUID(cellValue)){
                                                    dataType="UUID";
                                                }
                                            }catch(Exception e7){
                                                //如果上面这些都试过还不行，那就是字符串了。是最坏情况，其实任何都可以自动解析成字符串
                                                dataType = "String";
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case BOOLEAN: //BOOLEAN
                        dataType = "Boolean";
                        break;
                    default:
                        dataType = "String";

                }
            }
        }
        return dataType;
    }


    /**
     * Returns a map with "valid" and "cause". The cause is null when the name is free and holds
     * the clash message when the DAO already knows a class by that name.
     */
    public Map<String, Object> checkClassNameValid(String className) {
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("valid", true);
        res.put("cause", null);
        if (metaClassEnDao.hasClass(className)) {
            res.put("valid", false);
            res.put("cause", "和已有类重名(只有小大写不同的名称认为是相同名称)");
            return res;
        }
        return res;
    }


    /**
     * Only a clash counts: an unknown attribute name, or a known one with the same value type,
     * stays valid. A known name whose stored type differs from valueType is invalid, with the
     * stored type named in the cause.
     */
    public Map<String, Object> checkAttributeTypeValid(String attributeName, String valueType) {
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("valid", true);
        res.put("cause", null);
        MetaAttributeDO metaAttributeDO = metaModelService.getMetaAttributeEn(attributeName);
        if (metaAttributeDO != null && !metaAttributeDO.getValueType().equals(valueType)) {
            res.put("valid", false);
            res.put("cause", "和已有重名属性类型" + metaAttributeDO.getValueType() + "不一致");
        }
        return res;
    }


    /**
     * Converts the edited sheet proposals into a data model and releases it in that order. The
     * returned model is what importDataFromExcel later takes, since it carries each class's sheet
     * index.
     */
    public DataModelInfo releaseClassListFromExcelInfo(InfoFromExcel infoFromExcel) {
        DataModelInfo dataModelInfo = dataModelManager.transformInfoFromExcelToDataModelInfo(infoFromExcel);
        dataModelManager.releaseDataModelInfo(dataModelInfo);
        return dataModelInfo;
    }

    /**
     * Writes the release info as indented JSON to the UUID's release log. Any failure, including a
     * path outside the temp folder, is only printed.
     */
    void writeReleaseInfoToLog(ReleaseInfo releaseInfo, String uuid) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.enable(SerializationFeature.INDENT_OUTPUT);
            File logFile = new File(path + "/" + uuid + "_release.log");
            if (!isInTempFolder(logFile)) {
                throw new IOException("文件不在临时文件夹中: " + uuid);
            }
            mapper.writeValue(logFile, releaseInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public Boolean importDataFromExcel(InfoFromExcel infoFromExcel, DataModelInfo dataModelInfo) {
        List<ClassAndSheetInfo> classAndSheetInfoList = new ArrayList<>();
        // The workbook is reopened from the saved upload, not taken from the request, so the
        // upload file must still exist; deleteTempExcelFile must not run before this.
        File excelFile = new File(path + "/" + infoFromExcel.getUuid() + ".xlsx");
        Workbook workbook = null;
        try {
            if (!isInTempFolder(excelFile)) {
                throw new IOException("文件不在临时文件夹中: " + infoFromExcel.getUuid());
            }
            try (java.io.InputStream inputStream = new FileInputStream(excelFile)) {
                workbook = new XSSFWorkbook(inputStream);
            }
        } catch (Exception e) {
            throw new PlatformException(e);
        }
        List<ClassInfo> classInfoList = dataModelInfo.getClassInfoList();
        for (int i = 0; i < classInfoList.size(); i++) {
            ClassAndSheetInfo classAndSheetInfo = new ClassAndSheetInfo();
            // Each class is paired with the sheet at its recorded index, so indexes must still
            // match the workbook's sheet order.
            classAndSheetInfo.setSheet(workbook.getSheetAt(classInfoList.get(i).getSheetIndex()));
            classAndSheetInfo.setClassName(classInfoList.get(i).getClassName());
            classAndSheetInfo.setClassInfo(classInfoList.get(i));
            classAndSheetInfoList.add(classAndSheetInfo);
        }
        importDataManager.importData(classAndSheetInfoList);
        Boolean resBoolean = true;
        List<Integer> failedSheetList = new ArrayList<>();
        for (int i = 0; i < classInfoList.size(); i++) {
            // Checked after importData returns, so a class whose release info reports failure
            // marks the whole import false and keeps its sheet for the failure file.
            if (!classInfoList.get(i).getReleaseInfo().getSuccess()) {
                resBoolean = false;
                failedSheetList.add(classInfoList.get(i).getSheetIndex());
            }
        }
        if (!resBoolean) {
            int sheetNum = workbook.getNumberOfSheets();
            // Walks from the last sheet down so that removing a sheet does not shift the indexes
            // still to be checked. For example, with three sheets and failures [1], sheet 2 is
            // removed, 1 is kept and 0 is removed, leaving only the failed sheet.
            for (int i = sheetNum - 1; i >= 0; i--) {
                if (!failedSheetList.contains(i)) {
                    workbook.removeSheetAt(i);
                }
            }
            try {
                File failedFile = new File(path + "/" + infoFromExcel.getUuid() + "_failure.xlsx");
                if (!isInTempFolder(failedFile)) {
                    throw new IOException("文件不在临时文件夹中: " + infoFromExcel.getUuid());
                }
                try (FileOutputStream stream = FileUtils.openOutputStream(failedFile)) {
                    workbook.write(stream);
                }
            } catch (Exception e) {
                // A write failure is only printed; the method still returns false.
                e.printStackTrace();
            }
        }
        return resBoolean;
    }

    /**
     * Same indented JSON writing as the release log, but to the UUID's import-data log.
     */
    void writeImportDataResultToLog(Object object, String uuid) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.enable(SerializationFeature.INDENT_OUTPUT);
            File logFile = new File(path + "/" + uuid + "_importdata.log");
            if (!isInTempFolder(logFile)) {
                throw new IOException("文件不在临时文件夹中: " + uuid);
            }
            mapper.writeValue(logFile, object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getFailureData(String uuid, HttpServletResponse res) {
        try {
            // Headers are set before the file is opened, so a missing or rejected file still sends
            // them, with no body.
            res.setHeader("Content-disposition", "attachment;fileName=failure.xlsx");
            res.setContentType("application/vnd.ms-excel;charset=UTF-8");
            File cfgFile = new File(path + "/" + uuid + "_failure" + ".xlsx");
            if (!isInTempFolder(cfgFile)) {
                throw new IOException("文件不在临时文件夹中: " + uuid);
            }
            try (FileInputStream input = new FileInputStream(cfgFile)) {
                // The length comes from the file channel's size, so the full byte count is sent
                // before the 2048-byte copy loop streams the body.
                res.setHeader("Content-Length", String.valueOf(input.getChannel().size()));
                OutputStream out = res.getOutputStream();
                byte[] b = new byte[2048];
                int len;
                while ((len = input.read(b)) != -1) {
                    out.write(b, 0, len);
                }
            }
            System.out.println("失败数据下载完成");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("失败数据下载失败！");
        }
    }

    /**
     * Removes the upload and its failure workbook when each exists inside the temp folder. The two
     * .log files are not removed here.
     */
    public void deleteTempExcelFile(String uuid) {
        File tempUploadFile = new File(path + "/" + uuid + ".xlsx");
        File tempFailureFile = new File(path + "/" + uuid + "_failure.xlsx");
        if (tempUploadFile.exists() && isInTempFolder(tempUploadFile)) {
            tempUploadFile.delete();
            System.out.println("删除本次上传数据");
        }
        if (tempFailureFile.exists() && isInTempFolder(tempFailureFile)) {
            tempFailureFile.delete();
            System.out.println("删除本次失败数据");
        }
    }

}
