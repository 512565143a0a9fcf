/*
 * Validates, stores and deletes form components and their groups through the two DAO interfaces,
 * and builds a tree of groups with their components. Each public write method has an overload
 * without an Environment, which builds one from environmentBuilder and delegates; the Environment
 * supplies the user oid stamped into creator and last-modifier fields. Batch creates check every
 * item before any item is saved. Deletes refuse system entries, and they refuse groups that still
 * hold components, hidden ones included. The tree uses one hidden flag for both lists and joins
 * components to groups by group oid.
 */
package edu.bratato.platform.service.modeler;

import edu.bratato.platform.dao.modeler.IFormComponentDao;
import edu.bratato.platform.dao.modeler.IFormComponentGroupDao;
import edu.bratato.platform.domain.modeler.FormComponentDO;
import edu.bratato.platform.domain.modeler.FormComponentGroupDO;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.bo.FormComponentTree;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.utils.EnvironmentBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class FormComponentService {

    /**
     * Used only by updateFormComponentGroup, to detach the loaded group before its fields are
     * overwritten, so the edits reach the database through the DAO update rather than through the
     * persistence context.
     */
    @PersistenceContext
    EntityManager em;

    @Autowired
    EnvironmentBuilder environmentBuilder;

    @Autowired
    IFormComponentDao iFormComponentDao;

    @Autowired
    IFormComponentGroupDao iFormComponentGroupDao;


    /**
     * 创建表单控件
     *
     * @param formComponentDOS 表单控件集合
     * @return 表单控件ids
     */
    @Transactional
    public List<String> createFormComponent(List<FormComponentDO> formComponentDOS) {
        // The built Environment is the only source of the user oid that createFC writes as creator
        // and last modifier.
        Environment env = environmentBuilder.buildEnvironment();
        return createFormComponent(env, formComponentDOS);
    }

    /**
     * 创建表单控件
     *
     * @param formComponentDOS 表单控件集合
     * @return 表单控件oid
     */
    @Transactional
    public List<String> createFormComponent(Environment env, List<FormComponentDO> formComponentDOS) {
        // The returned oids follow the order of the input list.
        List<String> oids = new ArrayList<>();
        //check attributes
        Set<String> names = new HashSet<>();
        // All items are checked in a first pass, so a bad item throws before createFC runs for any
        // item. The names set catches a name repeated inside the batch, which the database lookup
        // in checkFormComponentLegal cannot see because nothing is saved yet. For example,
        // ["col_a", "col_a"] passes the database check twice, and the second add returns false.
        formComponentDOS.forEach(formComponentDO -> {
            checkFormComponentLegal(formComponentDO, true);
            if (!names.add(formComponentDO.getName())) {
                throw new PlatformException("已存在英文名为" + formComponentDO.getName() + "的控件");
            }
        });
        //create
        formComponentDOS.forEach(formComponentDO -> oids.add(createFC(env, formComponentDO)));
        return oids;
    }

    /**
     * 更新表单控件
     *
     * @param formComponentDO 表单控件
     * @return 表单控件信息
     */
    @Transactional
    public FormComponentDO updateFormComponent(FormComponentDO formComponentDO) {
        Environment env = environmentBuilder.buildEnvironment();
        return updateFormComponent(env, formComponentDO);
    }

    /**
     * 更新表单控件
     *
     * @param formComponentDO 表单控件
     * @return 表单控件信息
     */
    @Transactional
    public FormComponentDO updateFormComponent(Environment env, FormComponentDO formComponentDO) {
        //check attributes
        checkFormComponentLegal(formComponentDO, false);
        // checkFormComponentLegal has already confirmed the oid exists, so this load only supplies
        // the stored values copied below.
        FormComponentDO old = getFormComponentById(formComponentDO.getOid());
        //更新表单控件时，不能更新以下信息
        formComponentDO.setModule(old.getModule());
        formComponentDO.setPath(old.getPath());
        formComponentDO.setName(old.getName());
        formComponentDO.setIsSystem(old.getIsSystem());
        // All other fields, such as displayName, icon, group and isHidden, are taken from the
        // caller's object as given. This is a full replacement, not a merge with the stored row.
        return updateFC(env, formComponentDO);
    }

    /**
     * 删除表单控件
     *
     * @param oid 表单控件id
     * @return 是否删除成功
     */
    @Transactional
    public boolean deleteFormComponent(String oid) {
        Environment env = environmentBuilder.buildEnvironment();
        return deleteFormComponent(env, oid);
    }

    /**
     * 删除表单控件
     *
     * @param oid 表单控件id
     * @return 是否删除成功
     */
    @Transactional
    public boolean deleteFormComponent(Environment env, String oid) {
        return deleteFormComponents(env, Collections.singletonList(oid));
    }

    /**
     * 删除表单控件集合
     *
     * @param oids 表单控件id集合
     * @return 是否删除成功
     */
    @Transactional
    public boolean deleteFormComponents(List<String> oids) {
        Environment env = environmentBuilder.buildEnvironment();
        return deleteFormComponents(env, oids);
    }

    /**
     * 删除表单控件集合
     *
     * @param oids 表单控件id集合
     * @return 是否删除成功
     */
    @Transactional
    public boolean deleteFormComponents(Environment env, List<String> oids) {
        // PlatformException is unchecked, since it escapes forEach lambdas without being declared.
        // Under @Transactional, a failure on a later oid therefore rolls back deletes already
        // issued for earlier oids in the same call.
        oids.forEach(oid -> {
            // Throws for an unknown oid, so the whole batch fails rather than skipping it.
            FormComponentDO formComponentDO = getFormComponentById(oid);
            //系统默认控件不允许删除
            if (formComponentDO.getIsSystem()) {
                throw new PlatformException("表单控件" + formComponentDO.getName() + "为系统默认控件，不允许删除");
            }
            iFormComponentDao.delete(formComponentDO);
        });
        // Always true when it returns; every failure is reported by exception.
        return true;

    }

    /**
     * 查询所有表单控件信息
     *
     * @return 表单控件信息
     */
    public List<FormComponentDO> getAllFormComponents() {
        // The default leaves hidden components out.
        return getAllFormComponents(false);
    }

    /**
     * 查询所有表单控件信息
     *
     * @param withHidden true 带出隐藏 false 不带出隐藏
     * @return 表单控件信息
     */
    public List<FormComponentDO> getAllFormComponents(boolean withHidden) {
        return iFormComponentDao.getAll(withHidden);
    }

    /**
     * 根据 id 查询表单控件信息
     *
     * @param oid 控件id
     * @return 控件信息
     */
    public FormComponentDO getFormComponentById(String oid) {
        // Throws instead of returning null, so callers can use the result without a null check.
        FormComponentDO formComponentDO = iFormComponentDao.getById(oid);
        if (formComponentDO == null) {
            throw new PlatformException("oid为" + oid + "的表单控件分组不存在");
        }
        return formComponentDO;
    }

    /**
     * 根据 name 查询表单控件信息
     *
     * @param name 控件英文名
     * @return 控件信息
     */
    public FormComponentDO getFormComponentByName(String name) {
        FormComponentDO formComponentDO = iFormComponentDao.getByName(name);
        if (formComponentDO == null) {
            throw new PlatformException("英文名为" + name + "的表单控件分组不存在");
        }
        return formComponentDO;
    }

    /**
     * 根据自定义条件查询控件信息
     *
     * @param condition 查询条件
     * @return 查询到的控件信息
     */
    public List<FormComponentDO> getFormComponentsByCondition(String condition) {
        return getFormComponentsByCondition(condition, false);
    }

    /**
     * 根据自定义条件查询控件信息
     *
     * @param condition  查询条件
     * @param withHidden true 带出隐藏 false 不带出隐藏
     * @return 查询到的控件信息
     */
    public List<FormComponentDO> getFormComponentsByCondition(String condition, boolean withHidden) {
        // A null condition becomes an empty string before it reaches the DAO.
        if (condition == null) {
            condition = "";
        }
        return iFormComponentDao.getByCondition(condition, withHidden);
    }

    /**
     * 查询分组内控件信息
     *
     * @param groupId 分组id
     * @return 控件集合
     */
    public List<FormComponentDO> getFormComponentsByGroupId(String groupId) {
        return getFormComponentsByGroupId(groupId, false);
    }

    /**
     * 查询分组内控件信息
     *
     * @param groupId    分组id
     * @param withHidden true 带出隐藏 false 不带出隐藏
     * @return 控件集合
     */
    public List<FormComponentDO> getFormComponentsByGroupId(String groupId, boolean withHidden) {
        return iFormComponentDao.getByGroupId(groupId, withHidden);
    }

    /**
     * create FormComponent
     *
     * @param env              environment
     * @param formComponentDO  formComponentDO
     * @return oid
     */
    private String createFC(Environment env, FormComponentDO formComponentDO) {
        // Both timestamps come from separate Date objects, so they can differ by a few
        // milliseconds.
        formComponentDO.setCreateTime(new Date());
        formComponentDO.setLastModifyTime(new Date());
        formComponentDO.setCreator(env.getUserOid());
        formComponentDO.setLastModifier(env.getUserOid());
        // The oid returned is the one produced by the DAO's add.
        return iFormComponentDao.add(formComponentDO);
    }

    /**
     * update FormComponent
     *
     * @param env             environment
     * @param formComponentDO FormComponent
     * @return updated FormComponent
     */
    private FormComponentDO updateFC(Environment env, FormComponentDO formComponentDO) {
        // Only the modify time and modifier are set here; createTime and creator are left as they
        // are on the passed object.
        formComponentDO.setLastModifyTime(new Date());
        formComponentDO.setLastModifier(env.getUserOid());
        return iFormComponentDao.update(formComponentDO);
    }

    /**
     * check FormComponent name, displayName, path, icon and so on
     *
     * @param formComponentDO FormComponent
     * @param isCreate        isCreate = true create else update
     */
    private void checkFormComponentLegal(FormComponentDO formComponentDO, boolean isCreate) {
        // The first six checks each reject a null or blank field in turn. Format rules run only
        // after the icon check passes, and the length limits measure the untrimmed strings.
        if (formComponentDO.getName() == null || formComponentDO.getName().trim().isEmpty()) {
            throw new PlatformException("英文名为空");
        }
        if (formComponentDO.getDisplayName() == null || formComponentDO.getDisplayName().trim().isEmpty()) {
            throw new PlatformException("显示名为空");
        }
        if (formComponentDO.getFormComponentGroupOid() == null || formComponentDO.getFormComponentGroupOid().trim().isEmpty()) {
            throw new PlatformException("所属表单控件分组为空");
        }
        if (formComponentDO.getModule() == null || formComponentDO.getModule().trim().isEmpty()) {
            throw new PlatformException("所属模块为空");
        }
        if (formComponentDO.getPath() == null || formComponentDO.getPath().trim().isEmpty()) {
            throw new PlatformException("控件路径为空");
        }
        if (formComponentDO.getIcon() == null || formComponentDO.getIcon().trim().isEmpty()) {
            throw new PlatformException("控件图标为空");
        } else if (formComponentDO.getName().length() > 32) {
            throw new PlatformException("英文名超出长度限制(32)");
        } else if (!formComponentDO.getName().matches("^(?![0-9])[a-zA-Z0-9_]+$")) {
            throw new PlatformException("英文名只允许输入英文字母、数字、下划线，且不允许以数字开头");
        } else if (formComponentDO.getDisplayName().length() > 10) {
            throw new PlatformException("显示名超出长度限制(10)");
        } else if (formComponentDO.getModule().length() > 32) {
            throw new PlatformException("所属模块超出长度限制(32)");
        }

        // Called only for its exception: it throws if the referenced group oid does not exist.
        getFormComponentGroupById(formComponentDO.getFormComponentGroupOid());
        // A create must use a name not yet in the database. An update must carry an oid that
        // exists, and its name is not compared because updateFormComponent later restores the
        // stored name.
        if (isCreate) {
            if (iFormComponentDao.getByName(formComponentDO.getName()) != null) {
                throw new PlatformException("已存在英文名为" + formComponentDO.getName() + "的控件");
            }
        } else {
            if (formComponentDO.getOid() == null) {
                throw new PlatformException("oid为空");
            }
            if (iFormComponentDao.getById(formComponentDO.getOid()) == null) {
                throw new PlatformException("不存在oid为" + formComponentDO.getOid() + "的控件");
            }
        }

        // These defaults are written into the caller's object, so a null isHidden or isSystem is
        // saved as false.
        if (formComponentDO.getIsHidden() == null) {
            formComponentDO.setIsHidden(false);
        }

        if (formComponentDO.getIsSystem() == null) {
            formComponentDO.setIsSystem(false);
        }

        if (formComponentDO.getIcon() == null || formComponentDO.getIcon().trim().isEmpty()) {
            formComponentDO.setIcon("&#xe62f");
        }

    }


    /**
     * 创建表单控件分组
     *
     * @param formComponentGroupDOS 表单控件分组集合
     * @return 表单控件分组id
     */
    @Transactional
    public List<String> createFormComponentGroups(List<FormComponentGroupDO> formComponentGroupDOS) {
        Environment env = environmentBuilder.buildEnvironment();
        return createFormComponentGroups(env, formComponentGroupDOS);
    }

    /**
     * 创建表单控件分组
     *
     * @param formComponentGroupDOS 表单控件分组集合
     * @return 表单控件分组id
     */
    @Transactional
    public List<String> createFormComponentGroups(Environment env, List<FormComponentGroupDO> formComponentGroupDOS) {
        // Same two-pass pattern as createFormComponent: every group is validated, including
        // duplicates inside the batch, before any group is saved.
        List<String> oids = new ArrayList<>();
        //check attributes
        Set<String> names = new HashSet<>();
        formComponentGroupDOS.forEach(formComponentGroupDO -> {
            checkFormComponentGroupLegal(formComponentGroupDO, true);
            if (!names.add(formComponentGroupDO.getName())) {
                throw new PlatformException("已存在英文名为" + formComponentGroupDO.getName() + "的表单控件分组");
            }
        });
        //create
        formComponentGroupDOS.forEach(formComponentGroupDO -> oids.add(createFCGroup(env, formComponentGroupDO)));
        return oids;
    }

    /**
     * 更新表单控件分组
     *
     * @param formComponentGroupDO 表单控件分组
     * @return 表单控件分组信息
     */
    @Transactional
    public FormComponentGroupDO updateFormComponentGroup(FormComponentGroupDO formComponentGroupDO) {
        Environment env = environmentBuilder.buildEnvironment();
        return updateFormComponentGroup(env, formComponentGroupDO);
    }

    /**
     * 更新表单控件分组
     *
     * @param formComponentGroupDO 表单控件分组
     * @return 表单控件分组信息
     */
    @Transactional
    public FormComponentGroupDO updateFormComponentGroup(Environment env, FormComponentGroupDO formComponentGroupDO) {
        //check attributes
        checkFormComponentGroupLegal(formComponentGroupDO, false);
        // Unlike component updates, this is a partial update. The stored group is the base, and
        // only chosen fields are copied from the input.
        FormComponentGroupDO old = getFormComponentGroupById(formComponentGroupDO.getOid());

        // Once detached, the setters below change only the Java object; the change reaches the
        // database through updateFCGroup.
        em.detach(old);
        // Only displayName, isHidden and order are copied, and only when the input value is
        // non-null. Name, isSystem and the other stored fields stay as they were.
        boolean updated = false;
        if (formComponentGroupDO.getDisplayName() != null) {
            old.setDisplayName(formComponentGroupDO.getDisplayName());
            updated = true;
        }
        if (formComponentGroupDO.getIsHidden() != null) {
            old.setIsHidden(formComponentGroupDO.getIsHidden());
            updated = true;
        }
        if (formComponentGroupDO.getOrder() != null) {
            old.setOrder(formComponentGroupDO.getOrder());
            updated = true;
        }

        if (!updated) {
            throw new PlatformException("更新失败，中文名、是否隐藏、排序没有任何改动（其它属性不允许修改）");
        } else {
            // The detached stored object, not the caller's object, is stamped and passed to the
            // DAO update.
            return updateFCGroup(env, old);
        }

    }

    /**
     * 删除表单控件分组
     *
     * @param oid 表单控件分组id
     * @return 是否删除成功
     */
    @Transactional
    public boolean deleteFormComponentGroup(String oid) {
        Environment env = environmentBuilder.buildEnvironment();
        return deleteFormComponentGroup(env, oid);
    }

    /**
     * 删除表单控件分组
     *
     * @param oid 表单控件分组id
     * @return 是否删除成功
     */
    @Transactional
    public boolean deleteFormComponentGroup(Environment env, String oid) {
        return deleteFormComponentGroups(env, Collections.singletonList(oid));
    }

    /**
     * 删除表单控件分组集合
     *
     * @param oids 表单控件分组id集合
     * @return 是否删除成功
     */
    @Transactional
    public boolean deleteFormComponentGroups(List<String> oids) {
        Environment env = environmentBuilder.buildEnvironment();
        return deleteFormComponentGroups(env, oids);
    }

    /**
     * 删除表单控件分组集合
     *
     * @param oids 表单控件分组id集合
     * @return 是否删除成功
     */
    @Transactional
    public boolean deleteFormComponentGroups(Environment env, List<String> oids) {
        //存在控件的分组，不允许删除
        //系统默认的分组，不允许删除
        oids.forEach(oid -> {
            // Each group must exist. It must also contain no components, counted with hidden ones
            // included, and must not be a system group; the component check runs first. As with
            // components, an exception rolls back deletes already done in this call.
            FormComponentGroupDO formComponentGroupDO = getFormComponentGroupById(oid);
            if (getFormComponentsByGroupId(oid, true).size() > 0) {
                throw new PlatformException("表单控件分组" + formComponentGroupDO.getName() + "中有控件，不允许删除");
            }
            if (formComponentGroupDO.getIsSystem()) {
                throw new PlatformException("表单控件分组" + formComponentGroupDO.getName() + "为系统默认分组，不允许删除");
            }
            iFormComponentGroupDao.delete(formComponentGroupDO);
        });
        // Always true on return; refusals are exceptions.
        return true;

    }

    /**
     * 查询所有表单控件分组信息
     *
     * @return 控件分组信息
     */
    public List<FormComponentGroupDO> getAllFormComponentGroups() {
        // The default leaves hidden groups out.
        return getAllFormComponentGroups(false);
    }

    /**
     * 查询所有表单控件分组信息
     *
     * @param withHidden true 带出隐藏 false 不带出隐藏
     * @return 控件分组信息
     */
    public List<FormComponentGroupDO> getAllFormComponentGroups(boolean withHidden) {

        return iFormComponentGroupDao.getAll(withHidden);
    }

    /**
     * 根据 id 查询表单控件分组信息
     *
     * @param oid 控件分组id
     * @return 控件分组信息
     */
    public FormComponentGroupDO getFormComponentGroupById(String oid) {
        // Throws instead of returning null; checkFormComponentLegal and the delete path rely on
        // this.
        FormComponentGroupDO formComponentGroupDO = iFormComponentGroupDao.getById(oid);
        if (formComponentGroupDO == null) {
            throw new PlatformException("oid为" + oid + "的表单控件分组不存在");
        }
        return formComponentGroupDO;
    }

    /**
     * 根据 name 查询表单控件分组信息
     *
     * @param name 控件分组英文名
     * @return 控件分组信息
     */
    public FormComponentGroupDO getFormComponentGroupByName(String name) {
        FormComponentGroupDO formComponentGroupDO = iFormComponentGroupDao.getByName(name);
        if (formComponentGroupDO == null) {
            throw new PlatformException("英文名为" + name + "的表单控件分组不存在");
        }
        return formComponentGroupDO;
    }


    /**
     * create FormComponentGroup
     *
     * @param env                   environment
     * @param formComponentGroupDO  formComponentGroupDO
     * @return oid
     */
    private String createFCGroup(Environment env, FormComponentGroupDO formComponentGroupDO) {
        // Same audit stamping as createFC, applied to a group.
        formComponentGroupDO.setCreateTime(new Date());
        formComponentGroupDO.setLastModifyTime(new Date());
        formComponentGroupDO.setCreator(env.getUserOid());
        formComponentGroupDO.setLastModifier(env.getUserOid());
        return iFormComponentGroupDao.add(formComponentGroupDO);
    }

    /**
     * update FormComponentGroup
     *
     * @param env                   environment
     * @param formComponentGroupDO  formComponentGroupDO
     * @return updated FormComponentGroup
     */
    private FormComponentGroupDO updateFCGroup(Environment env, FormComponentGroupDO formComponentGroupDO) {
        // Leaves createTime and creator as they are on the passed object.
        formComponentGroupDO.setLastModifyTime(new Date());
        formComponentGroupDO.setLastModifier(env.getUserOid());
        return iFormComponentGroupDao.update(formComponentGroupDO);
    }

    /**
     * check FormComponentGroup name, displayName and so on
     *
     * @param formComponentGroupDO  formComponentGroupDO
     * @param isCreate              isCreate = true create else update
     */
    private void checkFormComponentGroupLegal(FormComponentGroupDO formComponentGroupDO, boolean isCreate) {
        // Groups need only a name and display name. There is no module, path or icon, and the
        // display-name limit is 15 rather than the component limit of 10.
        if (formComponentGroupDO.getName() == null || formComponentGroupDO.getName().trim().isEmpty()) {
            throw new PlatformException("英文名为空");
        }
        if (formComponentGroupDO.getDisplayName() == null || formComponentGroupDO.getDisplayName().trim().isEmpty()) {
            throw new PlatformException("显示名为空");
        }
        if (formComponentGroupDO.getName().length() > 32) {
            throw new PlatformException("英文名超出长度限制(32)");
        } else if (!formComponentGroupDO.getName().matches("^(?![0-9])[a-zA-Z0-9_]+$")) {
            throw new PlatformException("英文名只允许输入英文字母、数字、下划线，且不允许以数字开头");
        } else if (formComponentGroupDO.getDisplayName().length() > 15) {
            throw new PlatformException("显示名超出长度限制(15)");
        }

        // On create, the name must be new in the database. On update, the oid must be present and
        // must exist.
        if (isCreate) {
            if (iFormComponentGroupDao.getByName(formComponentGroupDO.getName()) != null) {
                throw new PlatformException("已存在英文名为" + formComponentGroupDO.getName() + "的表单控件分组");
            }
        } else {
            if (formComponentGroupDO.getOid() == null) {
                throw new PlatformException("oid为空");
            }
            if (iFormComponentGroupDao.getById(formComponentGroupDO.getOid()) == null) {
                throw new PlatformException("不存在oid为" + formComponentGroupDO.getOid() + "的表单控件分组");
            }
        }

        // These defaults are written into the caller's object before it is used.
        if (formComponentGroupDO.getIsHidden() == null) {
            formComponentGroupDO.setIsHidden(false);
        }

        if (formComponentGroupDO.getIsSystem() == null) {
            formComponentGroupDO.setIsSystem(false);
        }

    }

    /**
     * 得到包含组的控件树
     *
     * @param fcDisplayName 表单控件显示名，用于模糊查询
     * @return 控件树
     */
    public List<FormComponentTree> getTree(String fcDisplayName) {
        //默认为false
        return getTree(false, fcDisplayName);
    }

    /**
     * 得到包含组的控件树
     *
     * @param withHidden    true 带出隐藏 false 不带出隐藏
     * @param fcDisplayName 表单控件显示名，用于模糊查询
     * @return 控件树
     */
    public List<FormComponentTree> getTree(boolean withHidden, String fcDisplayName) {
        //是否带有值，不带值为全查询
        boolean fuzzySearch = fcDisplayName != null && !fcDisplayName.trim().isEmpty();

        // The search applies only when fcDisplayName has non-whitespace content. The filter then
        // uses the untrimmed text with String.contains, which is case-sensitive.
        List<FormComponentTree> res = new ArrayList<>();
        // Groups and components are fetched with the same withHidden flag. A component whose group
        // is not in this list, such as a visible component in a hidden group when withHidden is
        // false, appears nowhere in the tree.
        List<FormComponentGroupDO> groups = getAllFormComponentGroups(withHidden);
        //模糊查询，按显示名包含关系过滤
        final List<FormComponentDO> componentDOS = fuzzySearch
                ? getAllFormComponents(withHidden).stream()
                        .filter(fc -> fc.getDisplayName() != null && fc.getDisplayName().contains(fcDisplayName))
                        .collect(Collectors.toList())
                : getAllFormComponents(withHidden);
        // Components are bucketed by group oid, and those with no group are skipped. The contains
        // check drops duplicates using FormComponentDO equality; it is a linear scan, so a bucket
        // of n components costs O(n²).
        Map<String, List<FormComponentDO>> map = new HashMap<>();
        for (FormComponentDO component : componentDOS) {
            String groupId = component.getFormComponentGroupOid();
            if (groupId == null) {
                continue;
            }
            if (!map.containsKey(groupId)) {
                map.put(groupId, new ArrayList<>());
            }
            //元素去重
            if (!map.get(groupId).contains(component))
                map.get(groupId).add(component);
        }
        // Nodes keep the group order returned by the DAO, and children is null for a group with no
        // components. For example, take groups A and B where a search matches one component in A:
        // the search result is [A with 1 child], while a call without search text gives [A, B with
        // null children].
        for (FormComponentGroupDO group : groups) {
            FormComponentTree treeNode = new FormComponentTree();
            treeNode.setGroup(group);
            List<FormComponentDO> children = map.get(group.getOid());
            treeNode.setChildren(children);
            if (fuzzySearch && (children == null || children.size() <= 0)) {
                continue;
            }
            res.add(treeNode);
        }
        return res;
    }
}
