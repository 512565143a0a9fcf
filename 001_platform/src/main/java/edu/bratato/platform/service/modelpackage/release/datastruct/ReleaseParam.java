/*
 * Carries the settings of one release, which each sub-releaser receives and hands on to its parts.
 * The uuid names the code-part zip file and its temporary folder, and it is passed to every print
 * call for that release. Fields are package-private, so classes in this package can read them
 * without the getters.
 */
package edu.bratato.platform.service.modelpackage.release.datastruct;

import java.util.List;

public class ReleaseParam {

    String uuid;
    String tomcatUrl;
    String baseUrl;

    String baseObjOther;

    List<DupInfo> overrideInfo;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTomcatUrl() {
        return tomcatUrl;
    }

    public void setTomcatUrl(String tomcatUrl) {
        this.tomcatUrl = tomcatUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseObjOther() {
        return baseObjOther;
    }

    public void setBaseObjOther(String baseObjOther) {
        this.baseObjOther = baseObjOther;
    }

    public List<DupInfo> getOverrideInfo() {
        return overrideInfo;
    }

    public void setOverrideInfo(List<DupInfo> overrideInfo) {
        this.overrideInfo = overrideInfo;
    }
}
