/*
 * Holds one node of the option tree; a whole tree is built by nesting nodes in children, and the
 * same class serves both for trees sent out and for trees read back, so every field has a public
 * getter and setter.
 */
package edu.bratato.platform.service.modelpackage.showup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 模型包选项树的节点: getOptions 返回的树, findDependency 与 createModelPackage 收回的树.
 * JSON 名为 keyInType, title, originTitle, type, checked, children, key2countName.
 */
public class ShowUpItem {
    /** 节点在其类型中的键(类名、oid、用户名等), 分类节点为分类名 */
    String keyInType;
    String title;
    String originTitle;
    /** "Category" 表示分类节点, 其余为被选模型的类型(ItemOnlyClass, Opr, User ...) */
    String type;
    /** 是否被勾选, 前端未传时为null */
    Boolean checked;
    /** 初始为空列表, 调用者直接 getChildren().add(...) */
    List<ShowUpItem> children = new ArrayList<>();
    /** 分类下各类型的键 -> 计数显示名, 只有顶层分类设置 */
    Map<String, String> key2countName;

    /**
     * Leaves every field null except children, which starts as an empty list.
     */
    public ShowUpItem() {
    }

    public String getKeyInType() {
        return keyInType;
    }

    public void setKeyInType(String keyInType) {
        this.keyInType = keyInType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOriginTitle() {
        return originTitle;
    }

    public void setOriginTitle(String originTitle) {
        this.originTitle = originTitle;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns null when the flag was never set, so unboxing it directly into a boolean throws
     * NullPointerException.
     */
    public Boolean getChecked() {
        return checked;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    public List<ShowUpItem> getChildren() {
        return children;
    }

    /**
     * Replaces the list outright; passing null makes later getChildren().add calls fail.
     */
    public void setChildren(List<ShowUpItem> children) {
        this.children = children;
    }

    public Map<String, String> getKey2countName() {
        return key2countName;
    }

    public void setKey2countName(Map<String, String> key2countName) {
        this.key2countName = key2countName;
    }
}
