/*
 * Imports data class by class, calling importData on each entry in list order.
 */
package edu.bratato.platform.service.quickstart.components.importdata;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ImportDataManager {

    /**
     * 逐个sheet导入数据；各类的成败写入其 classInfo.releaseInfo，错误信息写回sheet
     */
    public void importData(List<ClassAndSheetInfo> classAndSheetInfoList) {
        // If one entry throws, later entries are not imported; an empty list does nothing.
        for (ClassAndSheetInfo classAndSheetInfo : classAndSheetInfoList) {
            classAndSheetInfo.importData();
        }
    }
}
