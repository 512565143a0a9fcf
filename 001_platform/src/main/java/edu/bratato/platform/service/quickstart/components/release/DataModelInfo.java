/*
 * Holds every class to publish from one workbook and releases them in list order, collecting each
 * class's ReleaseInfo as a child of a model-level ReleaseInfo keyed DataModel.
 */
package edu.bratato.platform.service.quickstart.components.release;

import edu.bratato.platform.service.quickstart.components.release.components.ReleaseInfo;

import java.util.ArrayList;
import java.util.List;

public class DataModelInfo {

    List<ClassInfo> classInfoList;

    ReleaseInfo releaseInfo;

    public List<ClassInfo> getClassInfoList() {
        return classInfoList;
    }

    public void setClassInfoList(List<ClassInfo> classInfoList) {
        this.classInfoList = classInfoList;
    }

    public ReleaseInfo getReleaseInfo() {
        return releaseInfo;
    }

    public void setReleaseInfo(ReleaseInfo releaseInfo) {
        this.releaseInfo = releaseInfo;
    }

    public void release() {
        releaseInfo = new ReleaseInfo();
        releaseInfo.setType("Model");
        releaseInfo.setKey("DataModel");
        // The model result is set to success up front and never changed here, so a failed class
        // shows only in its own child entry, and later classes are still released.
        releaseInfo.setSuccess(true);

        releaseInfo.setChildren(new ArrayList<>());
        for (int i = 0; i < classInfoList.size(); i++) {
            classInfoList.get(i).release();
            releaseInfo.getChildren().add(classInfoList.get(i).getReleaseInfo());
        }
    }
}
