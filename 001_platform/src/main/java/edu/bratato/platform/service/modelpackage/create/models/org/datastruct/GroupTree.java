package edu.bratato.platform.service.modelpackage.create.models.org.datastruct;

import edu.bratato.platform.domain.itemclass.org.Group;

import java.util.LinkedList;
import java.util.List;

/**
 * 用户组树: 用户组本身及其子用户组树. 写入模型包YAML, 释放时(GroupTreeCC)再读回.
 * The list starts empty rather than null, so callers can add to it directly.
 */
public class GroupTree {
    Group self;
    List<GroupTree> children = new LinkedList<>();

    public Group getSelf() {
        return self;
    }

    public void setSelf(Group self) {
        this.self = self;
    }

    public List<GroupTree> getChildren() {
        return children;
    }

    public void setChildren(List<GroupTree> children) {
        this.children = children;
    }
}
