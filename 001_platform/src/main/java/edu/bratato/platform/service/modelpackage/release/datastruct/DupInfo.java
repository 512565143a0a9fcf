/*
 * Describes one object and the object found to duplicate it, each as a type/key pair. Equality and
 * hashing use only the self pair, so a HashSet or HashMap of these holds one entry per self object
 * no matter which duplicate was recorded with it.
 */
package edu.bratato.platform.service.modelpackage.release.datastruct;

import java.util.Objects;

/**
 * 重复对象信息：self开头的属性记录自身对象，dup开头的属性记录与之重复的对象
 * 相等性只依据self的类型和名称判断
 */
public class DupInfo {
    private String selfType;
    private String selfKey;
    private String dupObjType;
    private String dupObjKey;

    public DupInfo() {
    }

    /**
     * The parameters give key before type for each object, the reverse of the field order, so
     * callers must pass selfKey first and selfType second.
     */
    public DupInfo(String selfKey, String selfType, String dupObjKey, String dupObjType) {
        this.selfType = selfType;
        this.selfKey = selfKey;
        this.dupObjType = dupObjType;
        this.dupObjKey = dupObjKey;
    }

    public String getSelfType() {
        return selfType;
    }

    public void setSelfType(String selfType) {
        this.selfType = selfType;
    }

    public String getSelfKey() {
        return selfKey;
    }

    public void setSelfKey(String selfKey) {
        this.selfKey = selfKey;
    }

    public String getDupObjType() {
        return dupObjType;
    }

    public void setDupObjType(String dupObjType) {
        this.dupObjType = dupObjType;
    }

    public String getDupObjKey() {
        return dupObjKey;
    }

    public void setDupObjKey(String dupObjKey) {
        this.dupObjKey = dupObjKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DupInfo dupInfo = (DupInfo) o;
        // The dup fields are ignored, so two records for the same self object with different
        // duplicates compare equal.
        return Objects.equals(selfType, dupInfo.selfType) &&
                Objects.equals(selfKey, dupInfo.selfKey);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two fields that equals compares, which keeps equal records in the
        // same hash bucket.
        return Objects.hash(selfType, selfKey);
    }
}
