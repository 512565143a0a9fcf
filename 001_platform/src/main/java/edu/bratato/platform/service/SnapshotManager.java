/*
 * Exports selected platform configuration (meta model, views, apps, authority items, organisation,
 * access rules) as one Java-serialized Snapshot, and imports such a snapshot back into the
 * database. Export gathers the requested groups from the DAOs and services into a Snapshot, then
 * serializes it to boxed bytes. Import records the current class model, bulk-deletes the tables it
 * replaces, deserializes through a class filter and merges every entity through the shared
 * EntityManager. It then diffs the old and new class models and drives the DataModelPluginManager
 * create, delete, bind and untie callbacks. Both methods take the same item keys, and
 * view_func_authitem_app only has an effect together with data_model.
 */
package edu.bratato.platform.service;

import com.fasterxml.jackson.core.JsonProcessingException;

import edu.bratato.platform.dao.app.AppInfoDao;
import edu.bratato.platform.dao.itemclass.QueryOprConfigDao;
import edu.bratato.platform.dao.modeler.IAuthGro2GroDao;
import edu.bratato.platform.dao.modeler.IAuthItemGroDao;
import edu.bratato.platform.dao.modeler.IAuthorityItemDao;
import edu.bratato.platform.dao.modeler.impl.AuthItem2GroDaoImpl;
import edu.bratato.platform.dao.modeler.impl.ClassToAttrDaoImpl;
import edu.bratato.platform.dao.modeler.impl.RuleDao;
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
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.plugins.datatype.DataModelPluginManager;
import edu.bratato.platform.service.modeler.CustomViewService;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.bo.MetaAttributeBO;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.org.OrgService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SnapshotManager {

    @PersistenceContext
    EntityManager em;

    @Autowired
    DataModelPluginManager dataModelPluginManager;
    @Autowired
    MetaModelService metaModelService;
    @Autowired
    ClassToAttrDaoImpl classToAttrDao;
    @Autowired
    CustomViewService customViewService;
    @Autowired
    QueryOprConfigDao queryOprConfigDao;
    @Autowired
    AppInfoDao appInfoDao;
    @Autowired
    IAuthorityItemDao authorityItemDao;
    @Autowired
    IAuthGro2GroDao authGro2GroDao;
    @Autowired
    IAuthItemGroDao authItemGroDao;
    @Autowired
    AuthItem2GroDaoImpl authItem2GroDao;
    @Autowired
    OrgService orgService;
    @Autowired
    RuleDao ruleDao;

    Logger logger = LoggerFactory.getLogger(SnapshotManager.class);

    /**
     * JPQL entity names that a full data_model plus view_func_authitem_app import clears, deleted
     * in this array order. Org and rule entities are not listed, so importing them merges over
     * existing rows instead of replacing them.
     */
    String[] tables = new String[]{
            MetaClassDO.class.getSimpleName(),
            MetaAttributeDO.class.getSimpleName(),
            CustomViewDO.class.getSimpleName(),
            ClassToAttributeDO.class.getSimpleName(),
            QueryOprConfig.class.getSimpleName(),
            MetaRelationDO.class.getSimpleName(),
            AppInfoDO.class.getSimpleName(),
            AuthorityItemDO.class.getSimpleName(),
            AuthItemGroDO.class.getSimpleName(),
            AuthItem2GroDO.class.getSimpleName(),
            AuthGro2GroDO.class.getSimpleName()
    };

    /**
     * Exact package names: a class matches only if its package equals one entry, so
     * java.util.ArrayList passes but java.util.concurrent.ConcurrentHashMap does not.
     */
    private static final String[] SNAPSHOT_JDK_PACKAGES = new String[]{
            "java.lang", "java.util", "java.math", "java.sql", "java.time"
    };

    /**
     * Decides which classes the import stream may resolve: primitives, anything under the platform
     * or Hibernate package prefixes, and classes directly in the listed JDK packages; every other
     * class, including one in the default package, is rejected.
     */
    private static boolean isSnapshotClass(Class<?> clazz) {
        Class<?> type = clazz;
        // Unwraps nested arrays so the element type is checked, e.g. MetaClassDO[][] is judged as
        // MetaClassDO.
        while (type.isArray()) {
            type = type.getComponentType();
        }
        if (type.isPrimitive()) {
            return true;
        }
        String name = type.getName();
        if (name.startsWith("edu.bratato.platform.") || name.startsWith("org.hibernate.")) {
            return true;
        }
        int idx = name.lastIndexOf('.');
        // A name without a dot gives an empty package, which matches no entry. Example:
        // java.time.LocalDate gives java.time and is accepted.
        String pkg = idx < 0 ? "" : name.substring(0, idx);
        return ArrayUtils.contains(SNAPSHOT_JDK_PACKAGES, pkg);
    }

    /**
     * Returns a new filtered list and leaves the input untouched; classes with a null category are
     * kept because null differs from ModuleClass, matching the import's delete query.
     */
    private List<MetaClassDO> removeModuleClass(List<MetaClassDO> metaClassDOS){
        return metaClassDOS.stream().filter(metaClassDO -> {
          return metaClassDO.getClassCategory() != ClassCategory.ModuleClass;
        }).collect(Collectors.toList());
    }

    /**
     * @param exportItem
     *  data_model 数据模型和运营模型
     *  org_model  组织结构
     *  view_func_authitem_app 视图/功能/权限项/应用
     *  rule_condition 数据权限条件和规则
     */
    @Transactional
    public Byte[] exportSnapshot(List<String> exportItem){

        // Snapshot fields for groups that are not requested are never set here, so an import must
        // ask only for groups the export included.
        Snapshot snapshot = new Snapshot();
        if(exportItem.contains("data_model")){
            // The full data model branch also carries views, query operation configs, apps and all
            // authority tables; without this key only the core model tables are exported.
            if(exportItem.contains("view_func_authitem_app")){
                //ALL
                snapshot.metaClassDOS = metaModelService.getAllMetaClassEn();
                snapshot.classToAttributeDOS = classToAttrDao.getAll();
                snapshot.customViewDOS = customViewService.getAll();
                snapshot.metaAttributeDOS = metaModelService.getAllMetaAttributeEn();
                snapshot.queryOprConfigs = queryOprConfigDao.findAll();
                snapshot.metaRelationDOS = metaModelService.getAllRelationDO();
                snapshot.appInfoDOS = appInfoDao.getAll();
                snapshot.authorityItemDOS = authorityItemDao.getAllAuthItem();
                snapshot.authItemGroDOS = authItemGroDao.getAllAuthGro();
                snapshot.authGro2GroDOS = authGro2GroDao.getAllAuthGro2Gro();
                snapshot.authItem2GroDOS = authItem2GroDao.getAll();
            }
            else {
                //except 视图/功能/权限项/应用
                //移除模块类
                snapshot.metaClassDOS = removeModuleClass(metaModelService.getAllMetaClassEn());
                snapshot.classToAttributeDOS = classToAttrDao.getAll();
                snapshot.metaAttributeDOS = metaModelService.getAllMetaAttributeEn();
                snapshot.metaRelationDOS = metaModelService.getAllRelationDO();
            }
        }
        // Organisation export does not depend on the data_model key.
        if(exportItem.contains("org_model")){
            //ALL
            snapshot.users = orgService.getUsersByCondition("");
            snapshot.groups = orgService.getAllGroups();
            snapshot.user2Groups = orgService.getAllUser2Group();
            snapshot.group2Groups = orgService.getAllGroup2Group();
        }
        if(exportItem.contains("rule_condition")){
            snapshot.conditions = ruleDao.getAllConditions();
            snapshot.accessRules = ruleDao.getAllRules();
        }

        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(snapshot);
            // Boxes each byte into a Byte, so a 1000-byte stream becomes a 1000-element Byte
            // array.
            Byte[] ans = ArrayUtils.toObject(byteArrayOutputStream.toByteArray());
            objectOutputStream.close();
            return ans;
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only when serialization throws; the stack trace is printed and callers receive
        // null instead of an exception.
        return null;
    }


    /**
     * @param importItem
     *  data_model 数据模型和运营模型
     *  org_model  组织结构
     *  view_func_authitem_app 视图/功能/权限项/应用
     *  rule_condition 数据权限条件和规则
     */
    @Transactional
    public String importSnapshot(List<String> importItem, byte[] bytes) {

        StringBuilder verbose = new StringBuilder();

        try{
            // Captured before anything is deleted, because the diff after the merges compares this
            // model with the imported one.
            List<MetaClassBO>  oldMetaClasses = metaModelService.getItemClassAndRelations();
            // 删除快照表中的内容
            if (importItem.contains("data_model") && importItem.contains("view_func_authitem_app")) {
                for (String entityName : tables) {
                    // JPQL bulk deletes run straight against the database and bypass the
                    // persistence context.
                    em.createQuery("delete from " + entityName).executeUpdate();
                }
            } else if (importItem.contains("data_model")) {
                // 只导入数据模型时, 仅删除将被导入的表内容, 模块类保留
                em.createQuery("delete from MetaClassDO c where c.classCategory is null or c.classCategory <> :module")
                        .setParameter("module", ClassCategory.ModuleClass).executeUpdate();
                for (String entityName : new String[]{MetaAttributeDO.class.getSimpleName(),
                        ClassToAttributeDO.class.getSimpleName(), MetaRelationDO.class.getSimpleName()}) {
                    em.createQuery("delete from " + entityName).executeUpdate();
                }
            }

            // 导入数据快照，并将内容写入数据库
            ByteArrayInputStream byteInputStream = new ByteArrayInputStream(bytes);
            // Every class met in the stream, including nested field types, passes through
            // resolveClass, so one disallowed class aborts the whole read with
            // InvalidClassException.
            ObjectInputStream objectInputStream = new ObjectInputStream(byteInputStream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    Class<?> clazz = super.resolveClass(desc);
                    if (!isSnapshotClass(clazz)) {
                        throw new InvalidClassException(desc.getName(), "class not permitted in snapshot");
                    }
                    return clazz;
                }
            };
            // The read happens after the deletes; a failure here ends in the PlatformException
            // thrown by the outer catch.
            Snapshot snapshot = (Snapshot)objectInputStream.readObject();
            objectInputStream.close();
            // Clearing detaches entities loaded earlier, for example by getItemClassAndRelations,
            // so merge does not reuse instances that the bulk deletes made stale.
            em.flush();
            em.clear();

            if(importItem.contains("data_model")){
                if (importItem.contains("view_func_authitem_app")) {
                    //ALL
                    for (MetaClassDO metaClassDO : snapshot.getMetaClassDOS()) {
                        // merge copies each detached entity into the context, updating the row
                        // with the same identifier or inserting a new one; the returned managed
                        // copy is not needed.
                        em.merge(metaClassDO);
                    }
                    for (ClassToAttributeDO classToAttributeDO : snapshot.getClassToAttributeDOS()) {
                        em.merge(classToAttributeDO);
                    }
                    for (CustomViewDO customViewDO : snapshot.getCustomViewDOS()) {
                        em.merge(customViewDO);
                    }
                    for (MetaAttributeDO metaAttributeDO : snapshot.getMetaAttributeDOS()) {
                        em.merge(metaAttributeDO);
                    }
                    for (QueryOprConfig queryOprConfig : snapshot.getQueryOprConfigs()) {
                        em.merge(queryOprConfig);
                    }
                    for (MetaRelationDO metaRelationDO : snapshot.getMetaRelationDOS()) {
                        em.merge(metaRelationDO);
                    }
                    for (AppInfoDO appInfoDO : snapshot.getAppInfoDOS()) {
                        em.merge(appInfoDO);
                    }
                    for (AuthorityItemDO authorityItemDO : snapshot.getAuthorityItemDOS()) {
                        em.merge(authorityItemDO);
                    }
                    for (AuthItemGroDO authItemGroDO : snapshot.getAuthItemGroDOS()) {
                        em.merge(authItemGroDO);
                    }
                    for (AuthItem2GroDO authItem2GroDO : snapshot.getAuthItem2GroDOS()) {
                        em.merge(authItem2GroDO);
                    }
                    for (AuthGro2GroDO authGro2GroDO : snapshot.getAuthGro2GroDOS()) {
                        em.merge(authGro2GroDO);
                    }
                } else {
                    //except 视图/功能/权限项/应用
                    //移除模块类
                    for (MetaClassDO metaClassDO : removeModuleClass(snapshot.getMetaClassDOS())) {
                        em.merge(metaClassDO);
                    }
                    for (ClassToAttributeDO classToAttributeDO : snapshot.getClassToAttributeDOS()) {
                        em.merge(classToAttributeDO);
                    }
                    for (MetaAttributeDO metaAttributeDO : snapshot.getMetaAttributeDOS()) {
                        em.merge(metaAttributeDO);
                    }
                    for (MetaRelationDO metaRelationDO : snapshot.getMetaRelationDOS()) {
                        em.merge(metaRelationDO);
                    }
                }
            }
            // No delete precedes these merges, so users, groups and links that are absent from the
            // snapshot stay in the database.
            if(importItem.contains("org_model")){
                //ALL
                for (User user : snapshot.getUsers()) {
                    em.merge(user);
                }
                for (Group group : snapshot.getGroups()) {
                    em.merge(group);
                }
                for (User2Group user2Group : snapshot.getUser2Groups()) {
                    em.merge(user2Group);
                }
                for (Group2Group group2Group : snapshot.getGroup2Groups()) {
                    em.merge(group2Group);
                }
            }
            if(importItem.contains("rule_condition")){
                for (Condition condition : snapshot.getConditions()) {
                    em.merge(condition);
                }
                for (AccessRule accessRule : snapshot.getAccessRules()) {
                    em.merge(accessRule);
                }
            }

            // 快照表的内容已经写入数据库
            em.flush();

            List<MetaClassBO>  newMetaClasses = metaModelService.getItemClassAndRelations();

            //新旧类名
            Set<String> oldClassNames = new HashSet<>();
            for(MetaClassBO metaClassBO : oldMetaClasses){
                oldClassNames.add(metaClassBO.getClassName());
            }
            Set<String> newClassNames = new HashSet<>();
            for(MetaClassBO metaClassBO : newMetaClasses){
                newClassNames.add(metaClassBO.getClassName());
            }

            // Name lookup for the imported classes, used to fetch the new attribute list of a
            // class that exists on both sides.
            Map<String,MetaClassBO> newClassMap = new HashMap<>();
            for(MetaClassBO metaClassBO : newMetaClasses){
                newClassMap.put(metaClassBO.getClassName(),metaClassBO);
            }

            //找到新旧快照同名的类，查找列的变化，并进行运营命令处理
            for(MetaClassBO oldMetaClassBO:oldMetaClasses){
                // Only classes present before and after are diffed here; classes found on one side
                // only are handled by the delete and create loops below.
                if(!newClassNames.contains(oldMetaClassBO.getClassName()))continue;

                //old的列
                Set<String> oldCols = new HashSet<>();
                Map<String,MetaAttributeBO> oldAttrMap = new HashMap<>();
                for(MetaAttributeBO metaAttributeBO : oldMetaClassBO.getAttributes()){
                    oldCols.add(metaAttributeBO.getAttributeName());
                    oldAttrMap.put(metaAttributeBO.getAttributeName(),metaAttributeBO);
                }

                //new的列
                Set<String> newCols = new HashSet<>();
                Map<String,MetaAttributeBO> newAttrMap = new HashMap<>();
                // The lookup cannot return null because the name was just found in newClassNames.
                for(MetaAttributeBO metaAttributeBO : newClassMap.get(oldMetaClassBO.getClassName()).getAttributes()){
                    newCols.add(metaAttributeBO.getAttributeName());
                    newAttrMap.put(metaAttributeBO.getAttributeName(),metaAttributeBO);
                }

                //旧属性删除的
                for(String oldColName : oldCols){
                    if(!newCols.contains(oldColName)){
                        MetaAttributeDO attributeDO = new MetaAttributeDO();
                        metaModelService.attrEnToMetaAttr(attributeDO,oldAttrMap.get(oldColName));
                        MetaClassDO metaClassDO = new MetaClassDO();
                        // The class DO passed to the plugin is always built from the old class BO,
                        // for removed and added attributes alike.
                        metaModelService.classToClassEn(oldMetaClassBO,metaClassDO);
                        dataModelPluginManager.onUntieAttr(attributeDO,metaClassDO);
                    }
                }

                //新属性增加的
                for(String newColName : newCols){
                    if(!oldCols.contains(newColName)){
                        MetaAttributeDO attributeDO = new MetaAttributeDO();
                        metaModelService.attrEnToMetaAttr(attributeDO,newAttrMap.get(newColName));
                        MetaClassDO metaClassDO = new MetaClassDO();
                        metaModelService.classToClassEn(oldMetaClassBO,metaClassDO);
                        dataModelPluginManager.onBindAttrToClass(attributeDO,metaClassDO);
                    }
                }

            }

            //产生删除命令
            for(MetaClassBO metaClassBO:oldMetaClasses){
                if(!newClassNames.contains(metaClassBO.getClassName())){
                    dataModelPluginManager.onDeleteClass(metaClassBO);
                }
            }

            //产生创建命令
            for(MetaClassBO newMetaClassBO : newMetaClasses){
                if(!oldClassNames.contains(newMetaClassBO.getClassName())){
                    // A create failure does not abort the import: the new class is deleted from
                    // the model, and a warning is logged and added to the returned text.
                    try {
                        dataModelPluginManager.onCreateClass(newMetaClassBO);
                    }
                    catch (Exception e){
                        //不为其创建数据库表（同名表已存在）,删除该实体类
                        metaModelService.deleteClass(newMetaClassBO,false,true);
                        logger.warn("快照中包含的类"+newMetaClassBO.getClassName()+"无法为之创建数据库表，因为同名表已存在..");
                        verbose.append("warning: 快照中包含的类"+ newMetaClassBO.getClassName()+"无法为之创建数据库表，因为同名表已存在，已忽略此实体类\n");
                    }
                }
            }

        } catch (Exception e) {
            // Every failure, including a rejected snapshot class, is logged and rethrown as
            // PlatformException.
            logger.error("",e);
            throw new PlatformException(e);
        }
        // Holds one warning line for each imported class that could not be created, and is empty
        // when there were none.
        return verbose.toString();
    }
}
