/*
 * Builds a user-group tree by pairing each Group with its child nodes and, optionally, its users;
 * a whole hierarchy hangs from one root node and is serialized together with it.
 */
package edu.bratato.platform.service.org.bo;

import edu.bratato.platform.domain.itemclass.org.Group;
import edu.bratato.platform.domain.itemclass.org.User;

import java.io.Serializable;
import java.util.List;

/**
 * 用户组树的节点: 用户组本身、子组节点、(可选的)组内用户.
 * 叶子节点的childrenGroups可以为null.
 */
public class GroupNode implements Serializable {

    /**
     * Changing this value makes nodes serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private Group group;
    private List<GroupNode> childrenGroups;
    private List<User> users;

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public List<GroupNode> getChildrenGroups() {
        return childrenGroups;
    }

    public void setChildrenGroups(List<GroupNode> childrenGroups) {
        this.childrenGroups = childrenGroups;
    }

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }
}
