/*
 * Holds a whole archive of metamodel, authority and organisation data as flat lists, so the set
 * can be written and read back through Java serialization as one object. Each field starts as an
 * empty ArrayList, so a freshly built snapshot returns empty lists rather than null. The class is
 * package-private, so only code in the service package can create or read it. The lists fall into
 * three groups: metamodel definitions, application and authority-item records, and itemclass
 * instance data.
 */
package edu.bratato.platform.service;

import edu.bratato.platform.domain.app.AppInfoDO;
import edu.bratato.platform.domain.itemclass.opr.QueryOprConfig;
import edu.bratato.platform.domain.itemclass.org.Group;
import edu.bratato.platform.domain.itemclass.org.Group2Group;
import edu.bratato.platform.domain.itemclass.org.User;
import edu.bratato.platform.domain.itemclass.org.User2Group;
import edu.bratato.platform.domain.itemclass.rules.AccessRule;
import edu.bratato.platform.domain.itemclass.rules.Condition;
import edu.bratato.platform.domain.modeler.AuthGro2GroDO;
import edu.bratato.platform.domain.modeler.AuthItem2GroDO;
import edu.bratato.platform.domain.modeler.AuthItemGroDO;
import edu.bratato.platform.domain.modeler.AuthorityItemDO;
import edu.bratato.platform.domain.modeler.ClassToAttributeDO;
import edu.bratato.platform.domain.modeler.CustomViewDO;
import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.MetaRelationDO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 存档快照：模型、权限及组织实例数据
 */
class Snapshot implements Serializable {

    /**
     * The fixed version ID lets streams written before a field change still load. During
     * deserialization the field initializers do not run, so a field absent from an older stream
     * comes back null, not as an empty list. Changing this number makes earlier snapshots fail
     * with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    //    元模型
    List<MetaClassDO> metaClassDOS = new ArrayList<>();
    //    元属性
    List<MetaAttributeDO> metaAttributeDOS = new ArrayList<>();
    //    自定义视图
    List<CustomViewDO> customViewDOS = new ArrayList<>();
    //    元类和元属性的映射
    List<ClassToAttributeDO> classToAttributeDOS = new ArrayList<>();
    //    查询操作配置
    List<QueryOprConfig> queryOprConfigs = new ArrayList<>();
    //    元关系
    List<MetaRelationDO> metaRelationDOS = new ArrayList<>();

    //    应用信息
    List<AppInfoDO> appInfoDOS = new ArrayList<>();
    //    权限项
    List<AuthorityItemDO> authorityItemDOS = new ArrayList<>();
    /**
     * The AuthItemGroDO, AuthItem2GroDO and AuthGro2GroDO records are kept as separate flat lists
     * beside authorityItemDOS; nothing in this class checks the references between them.
     */
    List<AuthItemGroDO> authItemGroDOS = new ArrayList<>();
    List<AuthItem2GroDO> authItem2GroDOS = new ArrayList<>();
    List<AuthGro2GroDO> authGro2GroDOS = new ArrayList<>();

//      以下是itemclass的实例数据
    List<User> users  = new ArrayList<>();
    /**
     * Groups and the Group2Group and User2Group link records form the organisation data alongside
     * users; like every list here, each is written as a whole with the snapshot.
     */
    List<Group> groups = new ArrayList<>();
    List<Group2Group> group2Groups = new ArrayList<>();
    List<User2Group> user2Groups = new ArrayList<>();
    /**
     * Writing a snapshot succeeds only when every element in every list is itself Serializable;
     * otherwise ObjectOutputStream throws NotSerializableException.
     */
    List<Condition> conditions = new ArrayList<>();
    List<AccessRule> accessRules = new ArrayList<>();

    /**
     * Getters return the live list, not a copy, so adding to a returned list changes what the
     * snapshot will serialize.
     */
    public List<AppInfoDO> getAppInfoDOS() {
        return appInfoDOS;
    }

    /**
     * Setters store the caller's list reference as given. Passing null replaces the default empty
     * list, and the matching getter then returns null.
     */
    public void setAppInfoDOS(List<AppInfoDO> appInfoDOS) {
        this.appInfoDOS = appInfoDOS;
    }

    public List<MetaRelationDO> getMetaRelationDOS() {
        return metaRelationDOS;
    }

    public void setMetaRelationDOS(List<MetaRelationDO> metaRelationDOS) {
        this.metaRelationDOS = metaRelationDOS;
    }

    public List<MetaClassDO> getMetaClassDOS() {
        return metaClassDOS;
    }

    public void setMetaClassDOS(List<MetaClassDO> metaClassDOS) {
        this.metaClassDOS = metaClassDOS;
    }

    public List<MetaAttributeDO> getMetaAttributeDOS() {
        return metaAttributeDOS;
    }

    public void setMetaAttributeDOS(List<MetaAttributeDO> metaAttributeDOS) {
        this.metaAttributeDOS = metaAttributeDOS;
    }

    public List<CustomViewDO> getCustomViewDOS() {
        return customViewDOS;
    }

    public void setCustomViewDOS(List<CustomViewDO> customViewDOS) {
        this.customViewDOS = customViewDOS;
    }

    public List<ClassToAttributeDO> getClassToAttributeDOS() {
        return classToAttributeDOS;
    }

    public void setClassToAttributeDOS(List<ClassToAttributeDO> classToAttributeDOS) {
        this.classToAttributeDOS = classToAttributeDOS;
    }

    public List<QueryOprConfig> getQueryOprConfigs() {
        return queryOprConfigs;
    }

    public void setQueryOprConfigs(List<QueryOprConfig> queryOprConfigs) {
        this.queryOprConfigs = queryOprConfigs;
    }

    public List<AuthorityItemDO> getAuthorityItemDOS() {
        return authorityItemDOS;
    }

    public void setAuthorityItemDOS(List<AuthorityItemDO> authorityItemDOS) {
        this.authorityItemDOS = authorityItemDOS;
    }

    public List<AuthItemGroDO> getAuthItemGroDOS() {
        return authItemGroDOS;
    }

    public void setAuthItemGroDOS(List<AuthItemGroDO> authItemGroDOS) {
        this.authItemGroDOS = authItemGroDOS;
    }

    public List<AuthItem2GroDO> getAuthItem2GroDOS() {
        return authItem2GroDOS;
    }

    public void setAuthItem2GroDOS(List<AuthItem2GroDO> authItem2GroDOS) {
        this.authItem2GroDOS = authItem2GroDOS;
    }

    public List<AuthGro2GroDO> getAuthGro2GroDOS() {
        return authGro2GroDOS;
    }

    public void setAuthGro2GroDOS(List<AuthGro2GroDO> authGro2GroDOS) {
        this.authGro2GroDOS = authGro2GroDOS;
    }

    /**
     * The itemclass accessors from here on follow the same reference semantics as the model and
     * authority accessors above.
     */
    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    public List<Group2Group> getGroup2Groups() {
        return group2Groups;
    }

    public void setGroup2Groups(List<Group2Group> group2Groups) {
        this.group2Groups = group2Groups;
    }

    public List<User2Group> getUser2Groups() {
        return user2Groups;
    }

    public void setUser2Groups(List<User2Group> user2Groups) {
        this.user2Groups = user2Groups;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public void setConditions(List<Condition> conditions) {
        this.conditions = conditions;
    }

    public List<AccessRule> getAccessRules() {
        return accessRules;
    }

    /**
     * Each of the seventeen fields has exactly one getter and one setter.
     */
    public void setAccessRules(List<AccessRule> accessRules) {
        this.accessRules = accessRules;
    }
}
