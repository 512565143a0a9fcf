/*
 * Routes a spreadsheet export request to the exporter registered for the requested class's
 * category. Spring injects every ExportDataInterface bean into the constructor, which indexes them
 * by getType. exportData then looks up the class through MetaModelService and picks the matching
 * exporter. When no exporter handles that category, it falls back to an empty workbook download.
 */
package edu.bratato.platform.service.exportData;

import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.org.bo.Environment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExportDataService {

    @Autowired
    MetaModelService metaModelService;

    static Logger logger = LoggerFactory.getLogger(ExportDataService.class);


    /**
     * Filled only in the constructor; if two exporters report the same category, the later one in
     * the injected list replaces the earlier.
     */
    Map<ClassCategory, ExportDataInterface> classCategoryExportDataInterfaceMap = new HashMap<>();

    @Autowired
    public ExportDataService(List<ExportDataInterface> serviceList) {
        for(ExportDataInterface service: serviceList) {
            classCategoryExportDataInterfaceMap.put(service.getType(), service);
        }
    }

    public void exportData(Environment env, String classname, String attributes,Boolean joinToOneSheet, HttpServletResponse response) {
        MetaClassBO metaClassBO = metaModelService.getClassByName(classname);
        ClassCategory classCategory = metaClassBO.getClassCategory();
        ExportDataInterface exportDataInterface = null;
            exportDataInterface = classCategoryExportDataInterfaceMap.get(classCategory);
        // No exporter for this category: the client still gets a classname.xlsx attachment,
        // holding a workbook with no sheets. Failures while writing are only logged.
        if (exportDataInterface == null){

            try {
                response.setHeader("Content-disposition",
                        "attachment;fileName=" + classname + ".xlsx");
                response.setContentType("application/vnd.ms-excel;charset=UTF-8");
                try (XSSFWorkbook workBook = new XSSFWorkbook()) {
                    workBook.write(response.getOutputStream());
                }
            } catch (Exception e) {
                System.out.println(e);
                logger.error("", e);
            }
        }
        else
            exportDataInterface.exportData(env,classname,attributes,joinToOneSheet,response);
    }


}
