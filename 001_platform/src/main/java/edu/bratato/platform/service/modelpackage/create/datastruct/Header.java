/*
 * Holds the header fields of a model package and converts them to and from an ordered key-value
 * map. getMap writes each field under a fixed key. setMap reads the same keys back by turning
 * every value into text and parsing the flag and status from that text. So a getMap result cast to
 * LinkedHashMap restores the same values through setMap only while no field is null.
 */
package edu.bratato.platform.service.modelpackage.create.datastruct;

import java.util.LinkedHashMap;
import java.util.Map;

public class Header {
    /**
     * CodePartFilesCreator names its part archive with this value followed by "_part.zip".
     */
    String UUID;
    String start; // 启动图UUID
    String version;
    String modelPackageName;
    String modelPackageIcon; // 模型包图标UUID
    String modelPackageDescription;
    String xTime; //术语
    String xxTime; //缩写
    String xxxTime; //语义
    Boolean released;
    String packageMetaVersion;
    ReleaseStatus releaseStatus;

    /**
     * Insertion order fixes the key order wherever the map is serialized; the Boolean and the enum
     * go in as objects, not text.
     */
    public Map<String, Object> getMap() {
        Map<String, Object> headerObj = new LinkedHashMap<>();
        // The first six keys are capitalized (Start, Version, ModelPackageName...) while the rest
        // reuse field names; setMap must use identical spellings or a value reads as missing.
        headerObj.put("UUID", UUID);
        headerObj.put("Start", start);
        headerObj.put("Version", version);
        headerObj.put("ModelPackageName", modelPackageName);
        headerObj.put("ModelPackageIcon", modelPackageIcon);
        headerObj.put("ModelPackageDescription", modelPackageDescription);
        headerObj.put("xTime", xTime);
        headerObj.put("xxTime", xxTime);
        headerObj.put("xxxTime", xxxTime);
        headerObj.put("released", released);
        headerObj.put("packageMetaVersion", packageMetaVersion);
        headerObj.put("releaseStatus", releaseStatus);
        return headerObj;
    }

    /**
     * Every value passes through String.valueOf, so a missing key or null value becomes the text
     * "null" rather than a null reference, and a number 3 under Version becomes "3".
     */
    public void setMap(LinkedHashMap<String, Object> headerObj) {
        this.UUID = String.valueOf(headerObj.get("UUID"));
        this.start = String.valueOf(headerObj.get("Start"));
        this.version = String.valueOf(headerObj.get("Version"));
        this.modelPackageName = String.valueOf(headerObj.get("ModelPackageName"));
        this.modelPackageIcon = String.valueOf(headerObj.get("ModelPackageIcon"));
        this.modelPackageDescription = String.valueOf(headerObj.get("ModelPackageDescription"));
        this.xTime = String.valueOf(headerObj.get("xTime"));
        this.xxTime = String.valueOf(headerObj.get("xxTime"));
        this.xxxTime = String.valueOf(headerObj.get("xxxTime"));
        // True only for the text "true" in any letter case; a missing key gives "null" and so
        // false, never null.
        this.released = Boolean.valueOf(String.valueOf(headerObj.get("released")));
        this.packageMetaVersion = String.valueOf(headerObj.get("packageMetaVersion"));
        // The text must match a constant name exactly, e.g. "FullSuccess"; "fullsuccess", or
        // "null" from a missing key, makes valueOf throw IllegalArgumentException.
        String s = String.valueOf(headerObj.get("releaseStatus"));
        this.releaseStatus = ReleaseStatus.valueOf(s);
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getModelPackageName() {
        return modelPackageName;
    }

    public void setModelPackageName(String modelPackageName) {
        this.modelPackageName = modelPackageName;
    }

    public String getModelPackageIcon() {
        return modelPackageIcon;
    }

    public void setModelPackageIcon(String modelPackageIcon) {
        this.modelPackageIcon = modelPackageIcon;
    }

    public String getModelPackageDescription() {
        return modelPackageDescription;
    }

    public void setModelPackageDescription(String modelPackageDescription) {
        this.modelPackageDescription = modelPackageDescription;
    }

    public String getxTime() {
        return xTime;
    }

    public void setxTime(String xTime) {
        this.xTime = xTime;
    }

    public String getXxTime() {
        return xxTime;
    }

    public void setXxTime(String xxTime) {
        this.xxTime = xxTime;
    }

    public String getXxxTime() {
        return xxxTime;
    }

    public void setXxxTime(String xxxTime) {
        this.xxxTime = xxxTime;
    }

    public Boolean getReleased() {
        return released;
    }

    public void setReleased(Boolean released) {
        this.released = released;
    }

    public String getPackageMetaVersion() {
        return packageMetaVersion;
    }

    public void setPackageMetaVersion(String packageMetaVersion) {
        this.packageMetaVersion = packageMetaVersion;
    }

    public ReleaseStatus getReleaseStatus() {
        return releaseStatus;
    }

    public void setReleaseStatus(ReleaseStatus releaseStatus) {
        this.releaseStatus = releaseStatus;
    }
}
