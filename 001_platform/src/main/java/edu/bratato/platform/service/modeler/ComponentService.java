/*
 * Manages components and component groups. A component is a custom view stored through
 * CustomViewService under the class name "Component", and a group is a ComponentGroupDO. A
 * ComponentDO row links one component to one group and carries the display name, icon and note
 * shown for it. Creating a component rewrites its v3 content, stores the view with its owner
 * cleared, and then links it to the group whose oid the caller put in the owner field. Creating a
 * link checks that the group and the component view exist and that no link exists yet for that
 * component, so a group must exist before components are created in it. getTree joins all groups,
 * links and views into one structure per group. All public methods run in the class-level
 * transaction when called through the Spring bean.
 */
package edu.bratato.platform.service.modeler;

import edu.bratato.platform.domain.modeler.ComponentDO;
import edu.bratato.platform.domain.modeler.ComponentGroupDO;
import edu.bratato.platform.domain.modeler.CustomViewDO;
import edu.bratato.platform.domain.modeler.valuetype.AppFormType;
import edu.bratato.platform.domain.modeler.valuetype.DeviceType;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.bo.ComponentBO;
import edu.bratato.platform.service.modeler.bo.ComponentChild;
import edu.bratato.platform.service.modeler.bo.ComponentTree;
import edu.bratato.platform.service.modeler.bo.MetaViewBO;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.utils.EnvironmentBuilder;
import edu.bratato.platform.utils.UUIDGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ComponentService {
    @PersistenceContext
    EntityManager em;

    @Autowired
    EnvironmentBuilder environmentBuilder;

    @Autowired
    CustomViewService customViewService;

    /**
     * This className value is written onto every component view, and all view lookups here filter
     * by it.
     */
    private static String ComponentClassName = "Component";

    private static String ComponentGroupClassName = "ComponentGroup";

    /**
     * This name is reserved. checkCompGroup rejects any group carrying it on create or update, and
     * deleteCompGroup refuses to remove a group with this name.
     */
    private static String DefaultGroupName = "Uncategorized";

    //get CustomViewDO不获取v3content
    private static String noContentSelectConcat = "select NEW CustomViewDO(" +
            "obj.oid, obj.className, obj.widgetAnnotation, " +
            "obj.deviceType, obj.formType," +
            "obj.owner, obj.viewName, " +
            "obj.uid, obj.displayName, " +
            "obj.note,obj.modifyTime, " +
            "obj.createTime, obj.lastModifier, " +
            "obj.creator, obj.thumbnail" +
            ") from CustomViewDO obj where ";

    //创建组件并创建组件和组件分组的关系
    public List<String> createComponent(List<ComponentBO> componentBOS, boolean useOwnOid) {
        // Oids are collected in input order. An entry that fails validation aborts the loop after
        // the earlier entries in the same call have already been written.
        List<String> oids = new ArrayList<>();
        for (ComponentBO componentBO : componentBOS) {
            MetaViewBO metaViewBO = componentBO.getMetaViewBO();

            // Missing device and form types default to PC values.
            if (metaViewBO.getDeviceType() == null) {
                metaViewBO.setDeviceType(DeviceType.actPc);
            }
            if (metaViewBO.getFormType() == null) {
                metaViewBO.setFormType(AppFormType.PC);
            }
            // A null, empty or whitespace-only owner counts as no group and is rejected before
            // anything is written for this entry.
            String groupId;
            if(metaViewBO.getOwner() != null && !metaViewBO.getOwner().trim().isEmpty()){
                groupId = metaViewBO.getOwner();
            }else{
                groupId = null;
            }

            if(groupId == null){
                throw new PlatformException("请在owner字段传入分组id");
            }

            // oid全一来替换v3content
            String newV3content = customViewService.updateV3Content(ComponentClassName, metaViewBO.getV3Content(), metaViewBO.getViewName());
            metaViewBO.setV3Content(newV3content);

            // 不设置Owner，用ComponentService.createComp2CompGroup与分组产生联系
            // get oid from created views
            metaViewBO.setClassName(ComponentClassName);
            // The group id was captured in groupId above, so clearing the owner here loses
            // nothing. The link row made below is the only record of group membership.
            metaViewBO.setOwner(null);
            // One view is created per call, so element 0 of the returned list is that view's oid.
            // useOwnOid is passed through to decide whether the BO's own oid is kept.
            String oid = customViewService.createViewBO(Collections.singletonList(metaViewBO), useOwnOid).get(0);
            oids.add(oid);

            // A null display name is filled from the view during validation in
            // createComp2CompGroup, while a null icon or note is stored as is.
            ComponentDO gen = generateComp2CompGroupDO(groupId, oid, metaViewBO.getDisplayName(), componentBO.getIcon(), metaViewBO.getNote());
            //note、icon可为空
            //gen分组校验并创建关系
            createComp2CompGroup(gen);
        }
        return oids;
    }

    /**
     * Updates the view first and then replaces its group link, even when the group is unchanged.
     */
    public void updateComponent(ComponentBO componentBO){
        MetaViewBO metaViewBO = componentBO.getMetaViewBO();

        // 检验组件存在
        CustomViewDO oldCustomDO = customViewService.getCustomViewByOidAndClassName(metaViewBO.getOid(), ComponentClassName, true);
        if(oldCustomDO == null){
            throw new PlatformException("不存在oid为" + metaViewBO.getOid() + "的组件");
        }

        // 修改自定义视图
        if(metaViewBO.getDeviceType() == null){
            metaViewBO.setDeviceType(DeviceType.actPc);
        }
        if(metaViewBO.getFormType() == null){
            metaViewBO.setFormType(AppFormType.PC);
        }
        metaViewBO.setClassName(ComponentClassName);

        // 传输时将Owner设置成分组Id，分组Id和组件oid可以根据组件oid找到组件
        // 取原分组Id
        String oldGroupId;
        // getCompGroupByComponent throws when the component has no link. A link whose group row is
        // gone causes a null dereference here. Either failure is swallowed, so the component is
        // treated as ungrouped and simply gains a link below.
        try {
            oldGroupId = getCompGroupByComponent(metaViewBO.getOid()).getOid();
        } catch (Exception e) {
            oldGroupId = null;
        }

        // 取新分组id
        String currGroupId;
        if(metaViewBO.getOwner() != null && !metaViewBO.getOwner().trim().isEmpty()){
            currGroupId = metaViewBO.getOwner();
        }else{
            currGroupId = null;
        }
        // The new group is checked before any write, so a blank owner leaves both the view and its
        // link untouched.
        if(currGroupId == null){
            throw new PlatformException("请在owner字段传入分组id");
        }

        metaViewBO.setOwner(null);
        // The view itself is updated through CustomViewService.
        customViewService.updateCustomViewBO(metaViewBO);

        // The old link must be removed before creating the new one, because createComp2CompGroup
        // rejects a component that already has any link. Reversing the order would always fail for
        // a component that had a group.
        if(oldGroupId != null && !oldGroupId.trim().isEmpty()){
            // 删除原来的组件与组件分组的绑定关系
            deleteComp2CompGroup(oldGroupId, oldCustomDO.getOid());
        }
        // 创建新的组件与组件分组的绑定关系
        ComponentDO gen = generateComp2CompGroupDO(currGroupId, oldCustomDO.getOid(), metaViewBO.getDisplayName(), componentBO.getIcon(), metaViewBO.getNote());
        // The new link gets a fresh oid, so the relation oid reported by getTree changes after
        // every update.
        createComp2CompGroup(gen);
    }

    public void deleteComponent(String oid){
        // 检验组件存在
        if(customViewService.getCustomViewByOidAndClassName(oid, ComponentClassName, false) == null){
            throw new PlatformException("不存在oid为" + oid + "的组件");
        }

        // 删除组件
        CustomViewDO oldView = em.find(CustomViewDO.class, oid);
        if(oldView == null){
            throw new PlatformException("不存在oid为" + oid + "的组件");
        }
        em.remove(oldView);
        // The flush writes the view deletion before the bulk JPQL delete of its links runs.
        em.flush();
        // 删除组件与组件分组关系
        deleteComp2CompGroupByCompId(oid);
    }

    public ComponentGroupDO createCompGroup(ComponentGroupDO compGroup, boolean useOwnOid){
        // The creator and modifier come from the environment built for the current request.
        return createCompGroup(compGroup, environmentBuilder.buildEnvironment(), useOwnOid);
    }

    public ComponentGroupDO createCompGroup(ComponentGroupDO compGroup, Environment env, boolean useOwnOid){
        // 校验组件分组合法（组件分组英文名不能重复）
        checkCompGroup(compGroup, true);
        // oid默认需要自己生成
        if(!useOwnOid){
            compGroup.setOid(UUIDGenerator.getUUID());
        }
        compGroup.setCreator(env.getUserOid());
        compGroup.setCreateTime(new Date());
        compGroup.setLastModifier(env.getUserOid());
        em.persist(compGroup);
        // Flushing sends the insert immediately, so database errors surface inside this call
        // rather than at commit.
        em.flush();
        return compGroup;
    }

    public ComponentGroupDO updateCompGroup(ComponentGroupDO compGroup){
        return updateCompGroup(compGroup, environmentBuilder.buildEnvironment());
    }

    public ComponentGroupDO updateCompGroup(ComponentGroupDO compGroup, Environment env){
        // 校验组件分组合法（不能改组件分组英文名）
        ComponentGroupDO oldCompGroup = checkCompGroup(compGroup, false);
        // 不允许修改组件分组英文名
        if(!oldCompGroup.getName().equals(compGroup.getName())){
            throw new PlatformException("组件分组英文名不允许修改");
        }
        // Creator and create time are copied from the stored row so that a caller cannot change
        // them.
        compGroup.setCreateTime(oldCompGroup.getCreateTime());
        compGroup.setCreator(oldCompGroup.getCreator());
        compGroup.setLastModifier(env.getUserOid());
        // merge copies the state into the managed instance; the method returns the caller's
        // object, not the managed one.
        em.merge(compGroup);
        em.flush();
        return compGroup;
    }

    public void deleteCompGroup(String oid){
        // 校验组件分组存在
        ComponentGroupDO oldCompGroup = getCompGroupByOid(oid);
        // 校验存在
        if(oldCompGroup == null){
            throw new PlatformException("不存在oid为" + oid + "的组件分组");
        }
        // 校验非默认分组
        if(oldCompGroup.getName().equals(DefaultGroupName)){
            throw new PlatformException("组件分组" + DefaultGroupName + "不允许删除");
        }
        // 删除该分组下的组件与组件分组关系
        Query query = em.createQuery("delete from ComponentDO obj where obj.componentGroupOid = :groupId");
        query.setParameter("groupId", oid);
        query.executeUpdate();
        em.remove(oldCompGroup);
        em.flush();
    }

    // 获取所有组件分组
    public List<ComponentGroupDO> getAllCompGroup(){
        // Newest-modified first. This ordering also fixes the order of groups in getTree.
        TypedQuery<ComponentGroupDO> query = em.createQuery("select obj from ComponentGroupDO obj order by obj.lastModifyTime desc", ComponentGroupDO.class);
        return query.getResultList();
    }

    // oid取组件分组
    public ComponentGroupDO getCompGroupByOid(String oid){
        return em.find(ComponentGroupDO.class, oid);
    }

    // 英文名取组件分组
    public ComponentGroupDO getCompGroupByName(String name){
        // If several groups share a name, the most recently modified one is returned. The result
        // is null when none match.
        TypedQuery<ComponentGroupDO> query = em.createQuery("select obj from ComponentGroupDO obj where obj.name = :name order by obj.lastModifyTime desc", ComponentGroupDO.class);
        query.setParameter("name", name);
        List<ComponentGroupDO> res = query.getResultList();
        return res.size() == 0 ? null : res.get(0);
    }

    // 校验组件分组合法
    private ComponentGroupDO checkCompGroup(ComponentGroupDO compGroup, boolean isCreate){
        // On create the passed object itself is returned, and on update the stored row is returned
        // for the caller to compare against.
        ComponentGroupDO oldCompGroup = compGroup;
        if(!isCreate){
            if(compGroup.getOid() == null || compGroup.getOid().trim().isEmpty()){
                throw new PlatformException("组件分组oid为空");
            }
            oldCompGroup = getCompGroupByOid(compGroup.getOid());
            if(oldCompGroup == null){
                throw new PlatformException("oid为" + compGroup.getOid() + "的组件分组不存在");
            }
        }
        // 校验name
        if(compGroup.getName() == null || compGroup.getName().trim().isEmpty()){
            throw new PlatformException("组件分组英文名为空");
        }
        // 校验默认组件分组
        if(compGroup.getName().equals(DefaultGroupName)){
            PlatformException e = new PlatformException("组件分组" + DefaultGroupName + "已存在且不允许修改");
            PlatformException.throwExistedError(e);
        }
        // 校验英文名合法性
        if(!compGroup.getName().matches("^[a-zA-Z0-9]*$")){
            throw new PlatformException("组件分组英文名只能包含字母和数字");
        }
        // 校验name不能重复
        if(isCreate && getCompGroupByName(compGroup.getName()) != null){
            PlatformException e = new PlatformException("已存在英文名为" + compGroup.getName() + "的组件分组");
            PlatformException.throwDupNameError(e);
        }
        return oldCompGroup;
    }

    // 创建组件与组件分组的映射
    public ComponentDO createComp2CompGroup(ComponentDO comp2CompGroup){
        return createComp2CompGroup(comp2CompGroup, environmentBuilder.buildEnvironment());
    }

    public ComponentDO createComp2CompGroup(ComponentDO comp2CompGroup, Environment env){
        // 检验合法
        checkComp2CompGroup(comp2CompGroup, true);
        // Any oid on the incoming link is always replaced by a new UUID.
        comp2CompGroup.setOid(UUIDGenerator.getUUID());
        comp2CompGroup.setCreator(env.getUserOid());
        comp2CompGroup.setCreateTime(new Date());
        comp2CompGroup.setLastModifier(env.getUserOid());
        em.persist(comp2CompGroup);
        em.flush();
        return comp2CompGroup;
    }

    public ComponentDO updateComp2CompGroup(ComponentDO comp2CompGroup){
        return updateComp2CompGroup(comp2CompGroup, environmentBuilder.buildEnvironment());
    }

    public ComponentDO updateComp2CompGroup(ComponentDO comp2CompGroup, Environment env){
        // 校验合法
        ComponentDO oldComp2CompGroup = checkComp2CompGroup(comp2CompGroup, false);
        // 不能修改组件
        if(oldComp2CompGroup.getComponentOid() != null){
            comp2CompGroup.setComponentOid(oldComp2CompGroup.getComponentOid());
        }
        comp2CompGroup.setCreateTime(oldComp2CompGroup.getCreateTime());
        comp2CompGroup.setCreator(oldComp2CompGroup.getCreator());
        comp2CompGroup.setLastModifier(env.getUserOid());
        em.merge(comp2CompGroup);
        em.flush();
        return comp2CompGroup;
    }

    public void deleteComp2CompGroup(String groupId, String compId){
        // 校验存在
        ComponentDO oldComp2CompGroup = getComp2CompGroup(groupId, compId);
        if(oldComp2CompGroup == null){
            throw new PlatformException("不存在组件分组oid为" + groupId + "，组件oid为" + compId + "的组件与组件分组");
        }
        em.remove(oldComp2CompGroup);
        em.flush();
    }

    public void deleteComp2CompGroup(String oid){
        // 校验存在
        ComponentDO oldComp2CompGroup = getComp2CompGroupByOid(oid);
        if(oldComp2CompGroup == null){
            throw new PlatformException("不存在oid为" + oid + "的组件与组件分组");
        }
        em.remove(oldComp2CompGroup);
        em.flush();
    }

    // 由组件oid直接删除组件与组件分组关系
    public void deleteComp2CompGroupByCompId(String compId){
        // This bulk delete does not check existence, so zero matching rows is not an error. Being
        // a JPQL bulk delete, it bypasses any ComponentDO instances already loaded in the
        // persistence context.
        Query query = em.createQuery("delete from ComponentDO obj where obj.componentOid = :compId");
        query.setParameter("compId", compId);
        query.executeUpdate();
    }

    // 获取所有组件与组件分组关系
    public List<ComponentDO> getComp2CompGroups(){
        TypedQuery<ComponentDO> query = em.createQuery("select obj from ComponentDO obj order by obj.lastModifyTime desc", ComponentDO.class);
        List<ComponentDO> res = query.getResultList();
        return res;
    }

    // oid取组件与组件分组关系
    public ComponentDO getComp2CompGroupByOid(String oid){
        return em.find(ComponentDO.class, oid);
    }

    // 取组件与组件分组关系
    public ComponentDO getComp2CompGroup(String groupId, String compId){
        // Returns the newest matching link, or null when there is none.
        TypedQuery<ComponentDO> query = em.createQuery("select obj from ComponentDO obj where obj.componentGroupOid = " +
                ":groupId and obj.componentOid = :compId order by obj.lastModifyTime desc", ComponentDO.class);
        query.setParameter("groupId", groupId);
        query.setParameter("compId", compId);
        List<ComponentDO> res = query.getResultList();
        return res.size() == 0 ? null : res.get(0);
    }

    public List<ComponentDO> getComp2CompGroupsByCompId(String compId){
        TypedQuery<ComponentDO> query = em.createQuery("select obj from ComponentDO obj where obj.componentOid = " +
                ":compId order by obj.lastModifyTime desc", ComponentDO.class);
        query.setParameter("compId", compId);
        List<ComponentDO> res = query.getResultList();
        return res;
    }

    public List<ComponentDO> getComp2CompGroupsByGroupId(String groupId){
        TypedQuery<ComponentDO> query = em.createQuery("select obj from ComponentDO obj where obj.componentGroupOid = " +
                ":groupId order by obj.lastModifyTime desc", ComponentDO.class);
        query.setParameter("groupId", groupId);
        List<ComponentDO> res = query.getResultList();
        return res;
    }

    // 通过分组oid和组件oid生成组件与组件分组的映射，以便使用已有API
    private ComponentDO generateComp2CompGroupDO(String groupId, String compId, String compDisplayName, String compIcon, String compNote){
        ComponentDO componentDO = new ComponentDO();
        componentDO.setComponentGroupOid(groupId);
        componentDO.setComponentOid(compId);
        componentDO.setComponentDisplayName(compDisplayName);
        componentDO.setComponentIcon(compIcon);
        componentDO.setComponentNote(compNote);
        return componentDO;
    }

    // 校验组件与组件分组关系表是否合法
    private ComponentDO checkComp2CompGroup(ComponentDO comp2CompGroup, boolean isCreate){
        // 校验组件分组存在
        if(comp2CompGroup.getComponentGroupOid() == null || comp2CompGroup.getComponentGroupOid().trim().isEmpty()){
            // The group must exist before the component is checked.
            throw new PlatformException("组件分组oid为空");
        }else if(getCompGroupByOid(comp2CompGroup.getComponentGroupOid()) == null){
            throw new PlatformException("oid为" + comp2CompGroup.getComponentGroupOid() + "的组件分组不存在");
        }
        // 校验组件存在
        if(comp2CompGroup.getComponentOid() == null || comp2CompGroup.getComponentOid().trim().isEmpty()){
            throw new PlatformException("组件oid为空");
        }else{
            // The component oid must point to a view stored with the component class name.
            CustomViewDO customViewDO = customViewService.getCustomViewByOidAndClassName(comp2CompGroup.getComponentOid(), ComponentClassName, false);
            if(customViewDO == null){
                throw new PlatformException("oid为" + comp2CompGroup.getComponentOid() + "的组件不存在");
            }
            // This stays null on create; on update it holds the stored link that the caller copies
            // audit fields from.
            ComponentDO oldComp2CompGroup = null;
            if(!isCreate){
                if(comp2CompGroup.getOid() == null || comp2CompGroup.getOid().trim().isEmpty()){
                    throw new PlatformException("组件与组件分组oid为空");
                }
                oldComp2CompGroup = getComp2CompGroupByOid(comp2CompGroup.getOid());
                if(oldComp2CompGroup == null){
                    throw new PlatformException("oid为" + comp2CompGroup.getOid() + "的组件与组件分组不存在");
                }
            }else{
                // if name is null, get it from custom view
                if(comp2CompGroup.getComponentDisplayName() == null){
                    // Only a null display name is filled from the view; an empty string is kept.
                    comp2CompGroup.setComponentDisplayName(customViewDO.getDisplayName());
                }
                // 校验组件与组件分组只能存在一条，一个组件一个分组
                List<ComponentDO> c2cgs = getComp2CompGroupsByCompId(comp2CompGroup.getComponentOid());
                // Any existing link for the component blocks creation, and the message names the
                // group of the newest one.
                if(c2cgs.size() > 0){
                    throw new PlatformException("组件" + comp2CompGroup.getComponentOid() + "已处于组件分组" + c2cgs.get(0).getComponentGroupOid() + "下");
                }
            }
            return oldComp2CompGroup;
        }
    }

    // 通过组件分组id获取该分组下所有组件
    public List<ComponentBO> getComponentsByGroupId(String groupId, boolean needV3Content){
        // 校验组件分组存在
        List<ComponentDO> c2cgs = getComp2CompGroupsByGroupId(groupId);
        // 校验存在
        if(c2cgs.size() == 0){
            // A missing group and an existing group with no links produce the same error.
            throw new PlatformException("oid为" + groupId + "的组件分组不存在或分组下不存在任何组件");
        }
        List<String> oids = new ArrayList<>();
        // Both maps are keyed by component oid so the link's icon and display name can be attached
        // to each fetched view.
        Map<String, String> iconMap = new HashMap<>();
        Map<String, String> displaynameMap = new HashMap<>();
        for (ComponentDO c2cg : c2cgs) {
            oids.add(c2cg.getComponentOid());
            iconMap.put(c2cg.getComponentOid(), c2cg.getComponentIcon());
            displaynameMap.put(c2cg.getComponentOid(), c2cg.getComponentDisplayName());
        }
        // 按oid列表一次取出所有组件
        List<MetaViewBO> metaViewBOS = customViewService.getCustomViewByOidsAndClassName(oids, ComponentClassName, needV3Content);
        // This only fails when no view at all is found; links whose view is missing are silently
        // dropped from the result.
        if(metaViewBOS.size() == 0){
            throw new PlatformException("oid为" + oids.toString() + "的组件都不存在");
        }
        List<ComponentBO> res = new ArrayList<>();
        for (MetaViewBO view : metaViewBOS) {
            ComponentBO each = new ComponentBO();
            each.setIcon(iconMap.get(view.getOid()));
            // The display name stored on the link overrides the view's own display name.
            view.setDisplayName(displaynameMap.get(view.getOid()));
            each.setMetaViewBO(view);
            res.add(each);
        }
        return res;
    }

    // 通过组件oid获取它所在的组件分组
    public ComponentGroupDO getCompGroupByComponent(String compId){
        // 校验组件分组存在
        List<ComponentDO> c2cgs = getComp2CompGroupsByCompId(compId);
        // 校验存在
        if(c2cgs.size() == 0){
            throw new PlatformException("oid为" + compId + "的组件不存在或组件不在任何分组下");
        }
        // The newest link decides the group. The result is null if that group row no longer
        // exists.
        String groupId = c2cgs.get(0).getComponentGroupOid();
        ComponentGroupDO res = getCompGroupByOid(groupId);
        return res;
    }

    // 取map，便于树形展示使用
    // 用groupoid/compoid 作为key去取component、group、c2cg信息
    private Map<String, Map<String, String>> getComp2CompGroupMap(){
        return getComp2CompGroupMap(getComp2CompGroups());
    }

    /**
     * Builds four maps under a combined "groupOid/componentOid" key, for example "g1/c9". Because
     * the list is ordered newest first and later puts overwrite earlier ones, the oldest link wins
     * when a key repeats.
     */
    private Map<String, Map<String, String>> getComp2CompGroupMap(List<ComponentDO> componentDOS){
        Map<String, Map<String, String>> res = new HashMap<>();
        Map<String, String> oidMap = new HashMap<>();
        Map<String, String> iconMap = new HashMap<>();
        Map<String, String> displayNameMap = new HashMap<>();
        Map<String, String> noteMap = new HashMap<>();
        for (ComponentDO each : componentDOS) {
            String key = each.getComponentGroupOid() + "/" + each.getComponentOid();
            oidMap.put(key, each.getOid());
            iconMap.put(key, each.getComponentIcon());
            displayNameMap.put(key, each.getComponentDisplayName());
            noteMap.put(key, each.getComponentNote());
        }
        // These key names are the ones getTree reads back.
        res.put("oidMap", oidMap);
        res.put("iconMap", iconMap);
        res.put("displayNameMap", displayNameMap);
        res.put("noteMap", noteMap);
        return res;
    }

    // 取树形展示
    // 组件与组件分组的关系需一起返回
    public List<ComponentTree> getTree(boolean needV3Content){
        List<ComponentTree> res = new ArrayList<>();
        // 用key取component、group、c2cg信息
        Map<String, Map<String, String>> c2cgMap = getComp2CompGroupMap();
        Map<String, String> oidMap = c2cgMap.get("oidMap");
        Map<String, String> displayNameMap = c2cgMap.get("displayNameMap");
        Map<String, String> noteMap = c2cgMap.get("noteMap");
        for (ComponentGroupDO group : getAllCompGroup()) {
            ComponentTree tree = new ComponentTree();
            List<ComponentChild> children = new ArrayList<>();
            List<ComponentBO> components;
            // Any failure, such as a group with no links or no surviving views, yields an empty
            // child list, but the group is still listed.
            try {
                components = getComponentsByGroupId(group.getOid(), needV3Content);
            }catch (Exception e){
                components = new ArrayList<>();
            }
            for (ComponentBO component : components) {
                ComponentChild componentChild = new ComponentChild();
                MetaViewBO view = component.getMetaViewBO();
                // Display name and note come from the link for this group and component pair,
                // replacing whatever the view carries.
                view.setDisplayName(displayNameMap.get(group.getOid()+"/"+view.getOid()));
                view.setNote(noteMap.get(group.getOid()+"/"+view.getOid()));
                componentChild.setMetaViewBO(view);
                componentChild.setRelationOid(oidMap.get(group.getOid()+"/"+view.getOid()));
                componentChild.setComponentIcon(component.getIcon());
                // 只保留存在组件与组件分组关系的组件
                if (componentChild.getRelationOid() != null) {
                    children.add(componentChild);
                }
            }
            tree.setGroup(group);
            tree.setChildren(children);
            res.add(tree);
        }
        return res;
    }

}
