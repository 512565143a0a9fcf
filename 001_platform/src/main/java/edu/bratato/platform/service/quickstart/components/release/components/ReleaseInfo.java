/*
 * One node in a tree of release outcomes: each node records one published item, whether it
 * succeeded, a failure reason and the resulting object, with nested results below it.
 */
package edu.bratato.platform.service.quickstart.components.release.components;

import java.util.List;

/**
 * 发布结果：type 为 Model / InternalEntityClass / Attribute，key 为对应名称，
 * children 为下一层的发布结果
 */
public class ReleaseInfo {

    String type;

    String key;

    /**
     * Boxed, so it is null until a result is recorded; unboxing it directly then throws
     * NullPointerException.
     */
    Boolean success;

    //失败原因
    String explanation;

    //发布成功后得到的对象
    Object destObj;

    /**
     * Not initialized, so a node without children holds null rather than an empty list.
     */
    List<ReleaseInfo> children;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public Object getDestObj() {
        return destObj;
    }

    public void setDestObj(Object destObj) {
        this.destObj = destObj;
    }

    public List<ReleaseInfo> getChildren() {
        return children;
    }

    public void setChildren(List<ReleaseInfo> children) {
        this.children = children;
    }
}
