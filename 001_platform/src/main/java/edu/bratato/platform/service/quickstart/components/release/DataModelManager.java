/*
 * Turns the sheet and column selections parsed from a workbook into a DataModelInfo, and runs or
 * reads its release. transformInfoFromExcelToDataModelInfo keeps only sheets and columns marked
 * for use. releaseDataModelInfo must run before getReleaseInfo returns anything but null. The
 * sheet indexes and data start rows recorded here are what the import step later uses to find
 * data.
 */
package edu.bratato.platform.service.quickstart.components.release;

import edu.bratato.platform.service.quickstart.components.release.components.ReleaseInfo;
import edu.bratato.platform.service.quickstart.rsp.InfoFromColumn;
import edu.bratato.platform.service.quickstart.rsp.InfoFromExcel;
import edu.bratato.platform.service.quickstart.rsp.InfoFromSheet;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class DataModelManager {

    public DataModelInfo transformInfoFromExcelToDataModelInfo(InfoFromExcel infoFromExcel) {
        DataModelInfo dataModelInfo = new DataModelInfo();
        List<ClassInfo> classInfoList = new ArrayList<>();


        List<InfoFromSheet> infoFromSheetList = infoFromExcel.getAllSheetInfo();

        for (int i = 0; i < infoFromSheetList.size(); i++) {
            InfoFromSheet infoFromSheet = infoFromSheetList.get(i);

            // 若不对此表进行处理，则略过
            if (!infoFromSheet.getUseThisSheet()) {
                continue;
            }

            ClassInfo classInfo = new ClassInfo();

            classInfo.setClassName(infoFromSheet.getClassName());

            classInfo.setDisplayName(infoFromSheet.getDisplayName());

            classInfo.setZoneName(infoFromSheet.getZoneName());

            classInfo.setIsTree(infoFromSheet.getIsTree());

            // This is the position in the full sheet list, skipped sheets included; if sheet 0 is
            // unused, the next class still gets index 1.
            classInfo.setSheetIndex(i);

            // Zero-based: data follows the header row, and also the display-name row when the
            // second row holds display names.
            if (infoFromExcel.getUseSecondRowAsDisplayName()) {
                classInfo.setDataStartIndex(2);
            } else {
                classInfo.setDataStartIndex(1);
            }

            List<InfoFromColumn> infoFromColumnList = infoFromSheet.getInfoFromColumnList();

            List<AttrInfo> attrInfoList = new ArrayList<>();
            for (int j = 0; j < infoFromColumnList.size(); j++) {
                InfoFromColumn infoFromColumn = infoFromColumnList.get(j);

                // 若不对此列进行处理，则略过
                if (!infoFromColumn.getUseThisColumn()) {
                    continue;
                }

                AttrInfo attrInfo = new AttrInfo();
                attrInfo.setAttributeName(infoFromColumn.getAttributeName());
                attrInfo.setDisplayName(infoFromColumn.getDisplayName());
                attrInfo.setDataType(infoFromColumn.getDataType());
                // The column index comes from the column info rather than j, so skipped columns do
                // not shift later ones.
                attrInfo.setColumnIndex(infoFromColumn.getIndex());

                attrInfoList.add(attrInfo);
            }

            classInfo.setAttrInfoList(attrInfoList);

            classInfoList.add(classInfo);
        }

        dataModelInfo.setClassInfoList(classInfoList);

        return dataModelInfo;
    }

    public void releaseDataModelInfo(DataModelInfo dataModelInfo) {
        dataModelInfo.release();
    }

    /**
     * Null until releaseDataModelInfo has run for this model.
     */
    public ReleaseInfo getReleaseInfo(DataModelInfo dataModelInfo) {
        return dataModelInfo.getReleaseInfo();
    }
}
