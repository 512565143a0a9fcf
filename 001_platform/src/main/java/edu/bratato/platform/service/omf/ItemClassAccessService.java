/*
 * Creates, updates and deletes objects of entity classes, where each object is a map from
 * attribute name to value. Internal item classes are keyed by "oid" and written through
 * objectAccessService core calls; external item classes live in another data source and are keyed
 * by their configured primary key column. Each write first checks class- and attribute-level
 * rights through ruleDao and loads class metadata. It then runs before-scripts, stored procedures
 * and plugin hooks, writes, logs through systemLogService, re-reads the stored rows and runs
 * after-scripts. The batch methods send each event to these methods, or to RelationAccessService
 * for relation classes. nextCreate walks a tree of create events and swaps "_tobe:" placeholders
 * for real oids through one shared map.
 */
package edu.bratato.platform.service.omf;

import com.google.common.base.Strings;

import edu.bratato.platform.dao.dwf3s.DataSourceUtils;
import edu.bratato.platform.dao.modeler.IMetaResourceDao;
import edu.bratato.platform.dao.modeler.impl.RuleDao;
import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaDataSourceDO;
import edu.bratato.platform.domain.modeler.MetaRelationDO;
import edu.bratato.platform.domain.modeler.valuetype.AttributeValueType;
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.domain.system.valuetype.LogType;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.plugins.datatype.DataModelPluginManager;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.bo.MetaAttributeBO;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.modeler.bo.MetaRelationBO;
import edu.bratato.platform.service.omf.bo.CudEvent;
import edu.bratato.platform.service.omf.bo.NextCreateEvent;
import edu.bratato.platform.service.omf.consts.DefaultAction;
import edu.bratato.platform.service.omf.consts.ItemConst;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.service.system.SystemLogService;
import edu.bratato.platform.utils.EncodingGenerator;
import edu.bratato.platform.utils.EnvironmentBuilder;
import edu.bratato.platform.utils.ModelerConvertor;
import edu.bratato.platform.utils.UUIDGenerator;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 处理对实体类的CUD操作
 */
@Service("itemClassAccessService")
public class ItemClassAccessService implements ApplicationContextAware {

    /**
     * Prefixes read by splitFlattenedRelObjs to split one flattened relation object into left,
     * relation and right maps; the prefix is cut off, so "left_name" becomes "name" in the left
     * map.
     */
    private static final String LEFT_PREFIX = "left_";
    private static final String REL_PREFIX = "relation_";
    private static final String RIGHT_PREFIX = "right_";

    /**
     * Set by the Spring container through setApplicationContext, because the class implements
     * ApplicationContextAware.
     */
    ApplicationContext applicationContext;
    /**
     * Environment built with all three constructor arguments null.
     */
    Environment NULL_ENV = new Environment(null, null, null);

    /**
     * Injected JPA entity manager. It is passed to the script and procedure executors, so they
     * share this service's persistence context, and it runs the workflow-instance query that can
     * block a delete.
     */
    @PersistenceContext
    EntityManager em;

    @Autowired
    ScriptExecuterService scriptExecuterService;

    /**
     * Runs stored procedures around internal deletes and updates, only when an Environment is
     * present.
     */
    @Autowired
    ProcedureExecuterService procedureExecuterService;

    @Autowired
    MetaModelService metaModelService;

    /**
     * Does the low-level reads, inserts, updates, deletes, field validation and duplicate checks
     * that the methods here wrap.
     */
    @Autowired
    ObjectAccessService objectAccessService;

    @Autowired
    IMetaResourceDao metaResourceDao;

    @Autowired
    DataModelPluginManager dataModelPluginManager;

    /**
     * Supplies the "id" value for classes that descend from IdItem.
     */
    @Autowired
    EncodingGenerator encodingGenerator;

    /**
     * Handles relation-class writes and the cascading removal of relation rows when an object is
     * deleted.
     */
    @Autowired
    RelationAccessService relationAccess;

    @Autowired
    EnvironmentBuilder environmentBuilder;

    /**
     * Gives the class-level ("CreateObjects", "EditObjects", "DeleteObj") and attribute-level
     * permission checks that gate every write here.
     */
    @Autowired
    RuleDao ruleDao;

    /**
     * Gets one onCUD call per object, with the elapsed milliseconds and the old and new states.
     */
    @Autowired
    SystemLogService systemLogService;

    /**
     * Class names that cannot be created, deleted or updated here when the class is also flagged
     * as system; a system class with another name is not blocked by this list.
     */
    private static List<String> sysClass = new ArrayList<>(Arrays.asList("User", "Group", "Component", "ComponentGroup"));

    /**
     * 批量添加实体类对象
     *
     * @param className     实体类的完整名称
     * @param objs          对象列表，{key：属性名,value：属性值}
     * @return              新创建的对象的oid列表
     */
    public List<String> addEntityObjectsFast(String className, List<Map<String, Object>> objs) {
        // Builds the Environment from the current context and delegates to the three-argument fast
        // insert.
        return addEntityObjectsFast(className, objs, environmentBuilder.buildEnvironment());
    }

    /**
     * Fast insert: it skips the system-class block, attribute permission filtering, field
     * validation, scripts, plugins and the re-read. It changes each caller map in place and
     * returns only the oids that addObjectCore reports.
     */
    @Transactional
    public List<String> addEntityObjectsFast(String className, List<Map<String, Object>> objs, Environment env) {
        // 权限检查
        if (!ruleDao.canDoClassAuthItem(env, className, "CreateObjects")) {
            // One failed class permission check rejects the whole list before anything is written.
            throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的新增权限", className));
        }

        // 参数检查
        MetaClassBO metaClassBO = metaModelService.getClassByName(className);
        // Only ItemClass and ExternalItemClass are accepted; relation and other categories are
        // refused with their display name.
        if(metaClassBO == null){
            throw new PlatformException("实体类" + className + "不存在");
        }
        if(metaClassBO.getClassCategory() != ClassCategory.ItemClass && metaClassBO.getClassCategory() != ClassCategory.ExternalItemClass){
            throw new PlatformException("类" + className + "是" + metaClassBO.getClassCategory().getDisplayName());
        }

        // Checked once for the whole list; an IdItem descendant gets a freshly generated "id" on
        // every object.
        boolean isIdItem = metaModelService.isAncestor("IdItem", className);

        List<String> ids = new ArrayList<>();
        for (Map obj : objs) {
            long startTime = System.currentTimeMillis();

            // A caller-supplied creator is kept, but lastModifier is overwritten whenever env is
            // present; with a null env both stay as given.
            if (obj.get("creator") == null && env != null) {
                obj.put("creator", env.getUserOid());
            }
            // The two timestamps come from separate Date instances, so they can differ by a
            // millisecond.
            obj.put("createTime", new Date());
            if (env != null) {
                obj.put("lastModifier", env.getUserOid());
            }
            obj.put("lastModifyTime", new Date());

            // 生成oid
            obj.put("oid", UUIDGenerator.getUUID());

            // 如果是IdItem,生成id
            if (isIdItem) {
                obj.put("id", encodingGenerator.getItemEncode(className));
            }

            // 直接向数据插入数据, 不检查属性合法性
            ids.add(objectAccessService.addObjectCore(metaClassBO, obj));

            // 记日志
            systemLogService.onCUD(env,
                    LogType.OBJECT_CREATE,
                    System.currentTimeMillis() - startTime,
                    metaClassBO,
                    null,
                    obj);
        }
        return ids;
    }

    /**
     * Checks create rights for every class before writing anything, so a failure on any class
     * stops the call with nothing inserted. It then inserts class by class in the input map's
     * iteration order, and the LinkedHashMap keeps that order in the result.
     */
    @Transactional
    public Map<String, List<Map<String, Object>>> addMultiEntitiesObjects(Map<String, List<Map<String, Object>>> input,
                                                                         Environment env) {
        for (Map.Entry<String, List<Map<String, Object>>> classToObjs : input.entrySet()) {
            // 权限检查
            if (!ruleDao.canDoClassAuthItem(env, classToObjs.getKey(), "CreateObjects")) {
                throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的新增权限",
                        classToObjs.getKey()));
            }
        }
        Map<String, List<Map<String, Object>>> ans = new LinkedHashMap<>();
        for (Map.Entry<String, List<Map<String, Object>>> classToObjs : input.entrySet()) {
            // Each class goes through the full insert path with generated oids and scripts
            // enabled.
            ans.put(classToObjs.getKey(), addEntityObjects(classToObjs.getKey(), classToObjs.getValue(), env, true));
        }
        return ans;
    }

    /**
     * Defaults: environment from environmentBuilder, generated oids, scripts enabled.
     */
    public List<Map<String, Object>> addEntityObjects(String className, List<Map<String, Object>> objs) {
        return addEntityObjects(className, objs, environmentBuilder.buildEnvironment(), true);
    }

    /**
     * Same as above but lets the caller keep their own oids by passing false.
     */
    public List<Map<String, Object>> addEntityObjects(String className, List<Map<String, Object>> objs, boolean generateOid) {
        return addEntityObjects(className, objs, environmentBuilder.buildEnvironment(), generateOid);
    }

    /**
     * Adds a switch that turns off before-create and after-create scripts.
     */
    public List<Map<String, Object>> addEntityObjects(String className, List<Map<String, Object>> objs, boolean generateOid, boolean runScript) {
        return addEntityObjects(className, objs, environmentBuilder.buildEnvironment(), generateOid, runScript);
    }

    @Transactional
    public List<Map<String, Object>> addEntityObjects(String className, List<Map<String, Object>> objs, Environment env, boolean generateOid) {
        // Scripts are enabled on this path.
        return addEntityObjects(className, objs, env, generateOid, true);
    }

    /**
     * 添加实体类对象
     * @param className     实体类名称
     * @param objs          对象列表
     * @param env           环境变量
     * @param generateOid   是否自动生成OID
     * @return              添加后的对象列表，含自动生成的属性值
     */
    @Transactional
    public List<Map<String, Object>> addEntityObjects(String className, List<Map<String, Object>> objs, Environment env, boolean generateOid, boolean runScript) {
        // 权限检查
        if (!ruleDao.canDoClassAuthItem(env, className, "CreateObjects")) {
            // Class-level create right is required before any metadata lookup.
            throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的新增权限", className));
        }

        // 参数检查
        MetaClassBO metaClassBO = metaModelService.getClassByName(className);
        if (metaClassBO == null) {
            throw new PlatformException("实体类" + className + "不存在");
        }
        if (metaClassBO.getClassCategory() != ClassCategory.ItemClass && metaClassBO.getClassCategory() != ClassCategory.ExternalItemClass) {
            throw new PlatformException("类" + className + "是" + metaClassBO.getClassCategory().getDisplayName());
        }
        // Only classes that are both flagged as system and named in sysClass are refused.
        if (metaClassBO.getIsSystem() && sysClass.contains(className)) {
            throw new PlatformException("系统类" + className + "不允许新增");
        }

        // Attribute names defined on the class; for external classes, keys outside this set (other
        // than "_customdata") are dropped before insert.
        Set<String> classAttrs = metaClassBO.getAttributes().stream()
                .map(MetaAttributeBO::getAttributeName)
                .collect(Collectors.toSet());
        List<String> ids = new ArrayList<>();
        Set<String> noAccessAttrs = new HashSet<>();
        Set<String> timeKeys = new HashSet<>();
        // Maps each object's key to its "_customdata" value so the value can be put back onto the
        // re-read object returned to the caller.
        Map<String, Object> customDataMap = new HashMap<>();

        List<Map<String, Object>> newObjs = new ArrayList<>();
        List<Map<String, Object>> insertedObjs = new ArrayList<>();
        boolean isIdItem = metaModelService.isAncestor("IdItem", className);
        // Both flags start true and are overwritten by each script run; once the executor returns
        // false, no further scripts of that kind run for the rest of the batch.
        boolean hasBeforeScript = true;
        boolean hasAfterScript = true;
        boolean isExternalEntity = metaClassBO.getClassCategory() == ClassCategory.ExternalItemClass;
        String tableName = ModelerConvertor.classNameToTableName(metaClassBO);
        // Internal classes are always keyed by "oid"; external classes use the configured key, and
        // a missing key stops the call here.
        String primaryKey = isExternalEntity ? metaClassBO.getPrimaryKey() : "oid";
        if (primaryKey == null) {
            throw new PlatformException("新增失败: 外部实体类" + className + "没有设置主键");
        }

        //获取该类所有没有新增权限的属性列表，以及日期类型的属性
        for (MetaAttributeBO metaAttributeBO : metaClassBO.getAttributes()) {
            // Attributes the user cannot create are collected here and stripped later.
            if (!ruleDao.canDoClassAttr(env, className, metaAttributeBO.getAttributeName(), "CreateObjects"))
                noAccessAttrs.add(metaAttributeBO.getAttributeName());
            // Both Date and TimeStamp attributes are normalised the same way below.
            if (AttributeValueType.Date.toString().equals(metaAttributeBO.getValueType())
                    || AttributeValueType.TimeStamp.toString().equals(metaAttributeBO.getValueType()))
                timeKeys.add(metaAttributeBO.getAttributeName());
        }

        // 根据属性类型将传入的时间格式转化为Long型时间戳
        for (Map<String, Object> obj : objs) {
            // A java.sql.Timestamp value is replaced by its epoch milliseconds, for example a
            // timestamp one second after the epoch becomes 1000L. Values of other types are left
            // alone.
            for (String timeKey : timeKeys) {
                if (obj.get(timeKey) instanceof java.sql.Timestamp) {
                    obj.put(timeKey, ((java.sql.Timestamp) obj.get(timeKey)).getTime());
                }
            }
            // Every object is validated before any is inserted, so one invalid object stops the
            // whole batch before the first write.
            objectAccessService.checkFieldsValid(isExternalEntity, metaClassBO, obj);
        }

        // 批量新增外部实体类的对象
        if (isExternalEntity) {
            // Looks up the configured key column in the external table schema; an empty list means
            // the column does not exist there.
            List<MetaAttributeDO> pkList = DataSourceUtils.getOriBandedPrimaryKey(
                    metaModelService.getExtTableSchema(metaClassBO.getDataSourceOid(), tableName),
                    primaryKey
            );
            if (pkList.size() < 1) {
                throw new PlatformException("新增失败: 当前类设置的主键" + primaryKey + "在表" +
                        tableName + "中不存在");
            }
            // The type of the first matching key column decides how keys are produced for every
            // object.
            AttributeValueType pkType = AttributeValueType.getAttributeValueType(pkList.get(0).getValueType());
            // pkGenerated is reset for each object, but autoincrement and insertMaxId are not.
            // Once any object sets them they apply to the single batch insert; after the loop,
            // pkGenerated holds the value from the last object.
            boolean pkGenerated = false;
            boolean autoincrement = false;
            boolean insertMaxId = false;

            for (Map<String, Object> obj : objs) {
                pkGenerated = false;
                // Read before the filters below, which can remove the "oid" key from the map.
                String oid = obj.get("oid") == null ? null : String.valueOf(obj.get("oid"));
                // Strips attributes without create rights, then any key the class does not define,
                // keeping "_customdata".
                obj.entrySet().removeIf(entry -> noAccessAttrs.contains(entry.getKey()));
                obj.entrySet().removeIf(entry -> !classAttrs.contains(entry.getKey()) && !entry.getKey().equals("_customdata"));

                if (generateOid) {
                    // Text-like key types (String, UUID, GUID, Clob) get a new UUID here, so the
                    // key is known before the insert.
                    if (pkType == AttributeValueType.String || pkType == AttributeValueType.UUID
                        || pkType == AttributeValueType.GUID || pkType == AttributeValueType.Clob) {
                        obj.put(primaryKey, UUIDGenerator.getUUID());
                        pkGenerated = true;
                    } else if (pkType == AttributeValueType.Integer) {
                        // Integer keys are left empty: an identity column lets the database assign
                        // them, otherwise insertMaxId asks addExtObjectsCore to produce one.
                        if (pkList.get(0).getIsIdentity()) {
                            autoincrement = true;
                        } else {
                            insertMaxId = true;
                        }
                    } else {
                        // Other key types need either an identity column or a caller-supplied oid;
                        // without both the call fails.
                        if (pkList.get(0).getIsIdentity()) {
                            // 自增主键由数据库生成
                        } else if (oid != null && !oid.isEmpty()) {
                            obj.put(primaryKey, oid);
                        } else {
                            throw new PlatformException("新增失败: 主键不是String/UUID/Integer型，且没有设置自增，且未指定oid");
                        }
                    }
                }
                else {
                    // Without generation, the caller's oid becomes the primary key value, e.g.
                    // {"oid":"A7"} with key "code" gets "code"="A7".
                    if (oid != null && !oid.isEmpty()) {
                        obj.put(primaryKey, oid);
                    } else {
                        throw new PlatformException("新增失败: 未指定oid");
                    }
                }

                // Only generated text keys are known at this point; other keys are collected after
                // the insert.
                if (pkGenerated) {
                    ids.add((String) obj.get(primaryKey));
                }
            }

            for (Map<String, Object> obj : objs) {
                // For these two classes the plt_ audit user columns come from the environment, and
                // the time columns are removed so input values for them are not written.
                if (className.equals("MetaDataSet") || className.equals("MetaDataSource")) {
                    if (env != null) {
                        obj.put("plt_lastmodifier", env.getUserOid());
                        obj.put("plt_creator", env.getUserOid());
                    }
                    obj.remove("plt_lastmodifytime");
                    obj.remove("plt_createtime");
                }

                // Keyed by the primary key value as it stands before the insert.
                if (obj.get("_customdata") != null) {
                    customDataMap.put((String) obj.get(primaryKey), obj.get("_customdata"));
                }

                //执行前处理脚本
                if (hasBeforeScript && env != null && runScript) {
                    // Runs once per object before the single batch insert, so a script can still
                    // change the map that gets written.
                    hasBeforeScript = scriptExecuterService.executePreScript(className, DefaultAction.BeforeCreate, env, em, obj);
                }
            }
            // All external objects are inserted in one call; a false result raises an error that
            // suggests the list may be empty.
            if (!objectAccessService.addExtObjectsCore(
                    metaModelService.getDataSourceByOid(metaClassBO.getDataSourceOid()),
                    metaClassBO,
                    objs,
                    autoincrement,
                    insertMaxId
            )) throw new PlatformException(String.format("外部实体类%s新增对象失败，可能传入对象为空", metaClassBO.getClassName()));
            // When keys were not generated here, each object's key is read from its map after the
            // insert. A null there is an error, so this path relies on the key being present in
            // the map once addExtObjectsCore returns.
            if (!pkGenerated) {
                for (Map<String, Object> obj : objs) {
                    if (obj.get(primaryKey) != null) {
                        ids.add(String.valueOf(obj.get(primaryKey)));
                    } else {
                        throw new PlatformException("新增失败: 自增oid返回错误");
                    }
                }
            }
        }

        // Runs for both kinds of class; for external classes only the plugin on-insert hook and
        // the log run here, since the insert has already happened.
        for (Map<String, Object> obj : objs) {
            long startTime = System.currentTimeMillis();

            if (!isExternalEntity) {
                // The "oid" key survives permission filtering even if the user lacks rights on
                // that attribute.
                obj.entrySet().removeIf(entry -> noAccessAttrs.contains(entry.getKey()) && !"oid".equals(entry.getKey()));
                // Caller-supplied audit fields are dropped; creator and lastModifier are then
                // taken from env, and with a null env a supplied creator is kept.
                obj.remove("createTime");
                obj.remove("lastModifyTime");
                obj.remove("lastModifier");
                if (env != null) {
                    obj.put("creator", env.getUserOid());
                    obj.put("lastModifier", env.getUserOid());
                }
                // 生成oid，或要求已指定oid
                if (generateOid) {
                    obj.put("oid", UUIDGenerator.getUUID());
                } else if (obj.get("oid") == null) {
                    throw new PlatformException("新增失败: 未指定oid");
                }
                if (obj.get("_customdata") != null) {
                    customDataMap.put((String) obj.get("oid"), obj.get("_customdata"));
                }

                // 如果是IdItem且未设置id,生成id
                if (isIdItem && Strings.isNullOrEmpty((String) obj.get("id")) && !metaClassBO.getIsSystem()) {
                    obj.put("id", encodingGenerator.getItemEncode(className));
                }

                //执行前处理脚本
                if (hasBeforeScript && env != null && runScript) {
                    hasBeforeScript = scriptExecuterService.executePreScript(className, DefaultAction.BeforeCreate, env, em, obj);
                }

                // Called after all map edits so the plugin sees the final values to be stored.
                dataModelPluginManager.beforeInsertObject(metaClassBO, obj);

                // 直接向数据插入数据, 不检查属性合法性
                ids.add(objectAccessService.addObjectCore(metaClassBO, obj));
            }

            // For external classes this fires after the batch insert, once per object.
            dataModelPluginManager.onInsertObject(metaClassBO, obj);

            // 记日志
            systemLogService.onCUD(env,
                    LogType.OBJECT_CREATE,
                    System.currentTimeMillis() - startTime,
                    metaClassBO,
                    null,
                    obj);
        }

        // Re-reads every new object by its key so the result shows stored defaults and generated
        // values; a missing row is an error.
        for (String oid : ids) {
            Map<String, Object> insertedObj = objectAccessService.getByOid(env, metaClassBO, oid);
            if (insertedObj == null) {
                throw new PlatformException("不存在主键为" + oid + "的对象");
            }
            // "_customdata" is put back onto the re-read map so callers get back what they sent.
            if (customDataMap.containsKey(insertedObj.get(primaryKey))) {
                insertedObj.put("_customdata", customDataMap.get(insertedObj.get(primaryKey)));
            }
            insertedObjs.add(insertedObj);
        }

        // noAfterScript becomes false only after a successful after-script that returned true; a
        // PlatformException from a script sets it back to true. When it ends true, the re-read
        // objects are returned as they are.
        boolean noAfterScript = true;
        for (Map<String, Object> obj : insertedObjs) {
            try {
                if (hasAfterScript && env != null && runScript) {
                    hasAfterScript = scriptExecuterService.executePostScript(className, DefaultAction.AfterCreate, env, em, obj);
                    if (hasAfterScript) {
                        noAfterScript = false;
                    }
                }
            } catch (PlatformException pe) {
                noAfterScript = true;
            }
        }
        if (noAfterScript) {
            return insertedObjs;
        }
        // Reads the objects a second time so changes made by after-scripts show up; objects that
        // no longer exist are skipped.
        for (String oid : ids) {
            Map<String, Object> newObj = objectAccessService.getByOid(env, metaClassBO, oid);
            if (newObj == null) {
                continue;
            }
            if (customDataMap.containsKey(newObj.get(primaryKey))) {
                newObj.put("_customdata", customDataMap.get(newObj.get(primaryKey)));
            }
            // Puts the key into "oid" and drops the original column for external classes, e.g.
            // {"id":42} becomes {"oid":"42"}.
            newObj.put("oid", String.valueOf(newObj.get(primaryKey)));
            if (!"oid".equals(primaryKey)) {
                newObj.remove(primaryKey);
            }
            newObjs.add(newObj);
        }
        return newObjs;
    }

    /**
    * 批量删除多个类的对象
    * @param input  key为类名，value为oid列表
    * @param env    环境变量
    *
    * 批量删除requestBody的key为类名，value为oid列表
     */
    public void deleteMultiEntitiesObjs(Map<String, List<String>> input, Environment env) {
        for (Map.Entry<String, List<String>> classToOids : input.entrySet()) {
            deleteByOids(classToOids.getKey(), classToOids.getValue(), env);
        }
    }

    /**
     * Defaults: environment from environmentBuilder, scripts enabled.
     */
    public void deleteByOids(String className, List<String> oids) {
        deleteByOids(className, oids, environmentBuilder.buildEnvironment());
    }

    public void deleteByOids(String className, List<String> oids, boolean runScript) {
        deleteByOids(className, oids, environmentBuilder.buildEnvironment(), runScript);
    }

    /**
     * Scripts are enabled on this path.
     */
    public void deleteByOids(String className, List<String> oids, Environment env) {
        deleteByOids(className, oids, env, true);
    }

    /**
     * 根据OID删除对象
     *
     * @param className 实体名称
     * @param oids      oids列表
     * @param env       环境变量
     */
    public void deleteByOids(String className, List<String> oids, Environment env, boolean runScript) {
        // Collects failures per oid instead of stopping at the first one.
        Map<String, String> failureOids = deleteObjsByOids(className, oids, env, runScript);
        if (failureOids.size() == 0) {
            return;
        }
        // Joins every failure message, each followed by a separator and newline, into one
        // exception; deletions that succeeded in the same call are not undone by this method
        // itself, which has no @Transactional.
        String errorMsg = "";
        for (Map.Entry<String, String> failureOid : failureOids.entrySet()) {
            errorMsg += failureOid.getValue() + "。\n";
        }
        throw new PlatformException(errorMsg);
    }

    /**
     * Deletes each oid on its own and returns a map from failed oid to its error message; an empty
     * map means every oid was deleted. Class-level problems (rights, unknown or refused class,
     * missing key) still throw.
     */
    public Map<String, String> deleteObjsByOids(String className, List<String> oids, Environment env, boolean runScript) {
        // 权限检查
        if (!ruleDao.canDoClassAuthItem(env, className, "DeleteObj")) {
            throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的删除权限", className));
        }

        MetaClassBO metaClassBO = metaModelService.getClassByName(className);
        if (metaClassBO == null) {
            throw new PlatformException("实体类" + className + "不存在");
        }
        if (metaClassBO.getClassCategory() != ClassCategory.ItemClass && metaClassBO.getClassCategory() != ClassCategory.ExternalItemClass) {
            throw new PlatformException("类" + className + "是" + metaClassBO.getClassCategory().getDisplayName());
        }
        if (metaClassBO.getIsSystem() && sysClass.contains(className)) {
            throw new PlatformException("系统类" + className + "不允许删除");
        }

        String tableName = ModelerConvertor.classNameToTableName(metaClassBO);
        boolean hasBeforeScript = true;
        boolean hasAfterScript = true;
        boolean isExternalEntity = metaClassBO.getClassCategory() == ClassCategory.ExternalItemClass;
        List<Map<String, Object>> delObjs = new ArrayList<>();

        // 去除重复oid
        if (oids.size() > 1) {
            HashSet oidset = new HashSet<>(oids);
            oids.clear();
            oids.addAll(oidset);
        }

        Map<String, String> failureOids = new HashMap<>();
        // The key setting and the key column are checked once for the whole list, so problems
        // there throw instead of being recorded per oid.
        if (isExternalEntity) {
            if (metaClassBO.getPrimaryKey() == null) {
                throw new PlatformException("删除失败: 外部实体类" + className + "没有设置主键");
            }
            List<MetaAttributeDO> pkList = DataSourceUtils.getOriBandedPrimaryKey(
                    metaModelService.getExtTableSchema(metaClassBO.getDataSourceOid(), tableName),
                    metaClassBO.getPrimaryKey()
            );
            if (pkList.size() < 1) {
                throw new PlatformException("删除失败: 当前类设置的主键" + metaClassBO.getPrimaryKey() + "在表" +
                        tableName + "中不存在");
            }
            for (String oid : oids) {
                try {
                    long startTime = System.currentTimeMillis();
                    // Loaded before deletion so scripts, the log and after-scripts get the
                    // object's last state.
                    Map<String, Object> obj = objectAccessService.getByOid(env, className, oid);

                    // 当对象不存在
                    if (obj == null) {
                        throw new PlatformException("不存在主键为" + oid + "的对象");
                    }
                    // An object whose currentProcess names a row that exists in plt_wfprocessinst
                    // cannot be deleted; an empty or missing currentProcess skips this check.
                    String curProcess = (String) obj.get("currentProcess");
                    if (curProcess != null && !curProcess.isEmpty()) {
                        String sql = "select oid from plt_wfprocessinst where oid=?1";
                        List<String> rst = em.createNativeQuery(sql).setParameter(1, curProcess).getResultList();
                        if (!rst.isEmpty()) {
                            throw new PlatformException("对象"+oid+"在流程"+curProcess+"中，无法删除");
                        }
                    }
                    // Added before the delete steps, so any object that reaches this point gets an
                    // after-script even if a later step fails.
                    delObjs.add(obj);

                    // 执行前处理脚本
                    if (hasBeforeScript && env != null && runScript) {
                        hasBeforeScript = scriptExecuterService.executePreScript(className, DefaultAction.BeforeDelete, env, em, obj);
                    }

                    // Plugin hooks get only the oid for deletes, not the object map.
                    dataModelPluginManager.beforeDeleteObject(metaClassBO, oid);

                    // 直接删除对象
                    if (!deleteExternalEntityObjs(env, className, Collections.singletonList(oid))) {
                        throw new PlatformException(String.format("外部实体类%s删除对象%s失败", metaClassBO.getClassName(), oid));
                    }
                    dataModelPluginManager.onDeleteObject(metaClassBO, oid);

                    // 记日志
                    systemLogService.onCUD(env,
                            LogType.OBJECT_DELETE,
                            System.currentTimeMillis() - startTime,
                            metaClassBO,
                            obj,
                            null);
                } catch (Exception e) {
                    // Any exception is stored as this oid's failure message and the loop moves on;
                    // work already done for this oid, such as its before-script, is not reversed
                    // here.
                    failureOids.put(oid, e.getMessage());
                }
            }
        } else {
            // Internal objects also get stored procedures before and after, and deleteObjAndRel
            // removes their relation rows along with them.
            for (String oid : oids) {
                try {
                    long startTime = System.currentTimeMillis();
                    Map<String, Object> obj = objectAccessService.getByOid(env, className, oid);

                    // 当对象不存在
                    if (obj == null) {
                        throw new PlatformException("不存在主键为" + oid + "的对象");
                    }
                    String curProcess = (String) obj.get("currentProcess");
                    if (curProcess != null && !curProcess.isEmpty()) {
                        String sql = "select oid from plt_wfprocessinst where oid=?1";
                        List<String> rst = em.createNativeQuery(sql).setParameter(1, curProcess).getResultList();
                        if (!rst.isEmpty()) {
                            throw new PlatformException("对象" + oid + "在流程" + curProcess + "中，无法删除");
                        }
                    }
                    delObjs.add(obj);

                    // 执行前处理脚本
                    if (hasBeforeScript && env != null && runScript) {
                        hasBeforeScript = scriptExecuterService.executePreScript(className, DefaultAction.BeforeDelete, env, em, obj);
                    }

                    // Procedures run only with an Environment, just like scripts.
                    if (env != null) {
                        // 运行存储过程
                        procedureExecuterService.executeProcedure(em, DefaultAction.BeforeDelete, obj, env, metaClassBO.getClassCategory(), tableName, className);
                    }

                    dataModelPluginManager.beforeDeleteObject(metaClassBO, oid);

                    // Relations are removed first, then the object row itself.
                    deleteObjAndRel(className, oid, env, tableName);

                    dataModelPluginManager.onDeleteObject(metaClassBO, oid);

                    if (env != null) {
                        procedureExecuterService.executeProcedure(em, DefaultAction.AfterDelete, obj, env, metaClassBO.getClassCategory(), tableName, className);
                    }

                    // 记日志
                    systemLogService.onCUD(env,
                            LogType.OBJECT_DELETE,
                            System.currentTimeMillis() - startTime,
                            metaClassBO,
                            obj,
                            null);
                } catch (Exception e) {
                    failureOids.put(oid, e.getMessage());
                }
            }
        }
        // 执行后处理脚本
        for (Map obj : delObjs) {
            try{
                if (hasAfterScript && env != null && runScript) {
                    hasAfterScript = scriptExecuterService.executePostScript(className, DefaultAction.AfterDelete, env, em, obj);
                }
            } catch (PlatformException pe) {
            }
        }
        return failureOids;
    }

    /**
     * Deletes external rows by primary key value after confirming the class is external and the
     * user has DeleteObj rights; returns the core call's success flag.
     */
    public boolean deleteExternalEntityObjs(Environment env, String className, List<String> primaryKeyValues){
        MetaClassBO metaClassBO = metaModelService.getClassByName(className);
        if (metaClassBO.getClassCategory() != ClassCategory.ExternalItemClass) {
            throw new PlatformException("类" + className + "是" + metaClassBO.getClassCategory().getDisplayName());
        }
        MetaDataSourceDO dataSource = metaModelService.getDataSourceByOid(metaClassBO.getDataSourceOid());
        // 权限检查
        if (!ruleDao.canDoClassAuthItem(env, metaClassBO.getClassName(), "DeleteObj")) {
            throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的删除权限", metaClassBO.getClassName()));
        }
        return objectAccessService.deleteExtObjectsCore(dataSource, metaClassBO, primaryKeyValues);
    }

    /**
     * Removes every relation row in which the object is the left or right side, then deletes the
     * object's own row from tableName. Each relation class is searched in turn with a condition
     * string appended to the query.
     */
    public void deleteObjAndRel(String className, String oid, Environment env, String tableName) {
        // 权限检查
        if (!ruleDao.canDoClassAuthItem(env, className, "DeleteObj")) {
            throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的删除权限", className));
        }
        List<MetaRelationDO> rlist = metaModelService.getAllRelationsAsLeft(className);
        for (MetaRelationDO metaRelationDO : rlist) {
            // Finds rows of this relation class whose plt_leftoid equals the escaped oid, then
            // deletes each one through relationAccess.
            List<Map<String, Object>> rtr = objectAccessService.getByCondition(env,
                    metaRelationDO.getClassName(),
                    "and plt_leftoid='" + escapeSqlLiteral(oid) + "'");
            for (Map<String, Object> rel : rtr) {
                relationAccess.deleteByOid(metaRelationDO.getClassName(), (String) rel.get("oid"), env);
            }

        }
        rlist = metaModelService.getAllRelationsAsRight(className);
        for (MetaRelationDO metaRelationDO : rlist) {
            // Same as above for relations that have this class on the right side, matching on
            // plt_rightoid.
            List<Map<String, Object>> rtl = objectAccessService.getByCondition(env,
                    metaRelationDO.getClassName(),
                    "and plt_rightoid='" + escapeSqlLiteral(oid) + "'");
            for (Map<String, Object> rel : rtl) {
                relationAccess.deleteByOid(metaRelationDO.getClassName(), (String) rel.get("oid"), env);
            }
        }

        // Runs last, once no relation row refers to the oid any more.
        objectAccessService.deleteByOidCore(tableName, oid);

    }

    /**
     * Makes a value fit inside a single-quoted SQL literal by doubling backslashes and then single
     * quotes, e.g. O'Brien becomes O''Brien and a\b becomes a\\b. Backslashes go first so the
     * added quotes are not touched. A null input returns null.
     */
    private static String escapeSqlLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Checks edit rights for every class first, then updates each class in map order with scripts
     * on and time checks off; the LinkedHashMap keeps that order in the result.
     */
    @Transactional
    public Map<String, List<Map<String, Object>>> updateMultiEntitiesObjects(Map<String, List<Map<String, Object>>> input, Environment env) {
        for (Map.Entry<String, List<Map<String, Object>>> classToObjs : input.entrySet()) {
            // 权限检查
            if (!ruleDao.canDoClassAuthItem(env, classToObjs.getKey(), "EditObjects")) {
                throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的编辑权限", classToObjs.getKey()));
            }
        }
        Map<String, List<Map<String, Object>>> ans = new LinkedHashMap<>();
        for (Map.Entry<String, List<Map<String, Object>>> classToObjs : input.entrySet()) {
            ans.put(classToObjs.getKey(), updateEntityObjs(classToObjs.getKey(), classToObjs.getValue(), env));
        }
        return ans;
    }

    /**
     * Defaults: environment from environmentBuilder, scripts on, no time check.
     */
    public List<Map<String, Object>> updateExternalEntityObjs(String className, List<Map<String, Object>> objs) {
        return updateExternalEntityObjs(className, objs, environmentBuilder.buildEnvironment());
    }

    /**
     * Scripts can be switched off; the time check stays off.
     */
    public List<Map<String, Object>> updateExternalEntityObjs(String className, List<Map<String, Object>> objs, boolean runScript) {
        return updateExternalEntityObjs(className, objs, environmentBuilder.buildEnvironment(), runScript, false);
    }

    /**
     * Scripts on, no time check.
     */
    public List<Map<String, Object>> updateExternalEntityObjs(String className, List<Map<String, Object>> objs, Environment env) {
        return updateExternalEntityObjs(className, objs, env, true, false);
    }

    /**
     * 批量更新外部实体对象
     * @param className     类名
     * @param objs          待更新对象列表
     * @param env           环境变量
     * @param runScript     是否运行附加的脚本
     * @param timeCheck     是否进行时间检查（只允许当前对象比旧对象更新）
     *                      1. 如果对象中包含lastModifyTime, 且lastModifyTime与数据库中的oid对应记录的lastModifyTime一致, 则更新
     *                      2. 如果对象中包含lastModifyTime, 且lastModifyTime与数据库中的oid对应记录的lastModifyTime不一致, 则抛出异常
     *                      3. 如果对象中未包含lastModifyTime, 但timeCheck为false, 则更新
     *                      4. 如果对象中未包含lastModifyTime, 但timeCheck为true, 则抛出异常
     * @return              更新后的对象列表
     */
    @Transactional
    public List<Map<String, Object>> updateExternalEntityObjs(String className, List<Map<String, Object>> objs, Environment env, boolean runScript, boolean timeCheck) {
        // External updates need the class-level edit right before any metadata lookup.
        if (!ruleDao.canDoClassAuthItem(env, className, "EditObjects")) {
            throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的编辑权限", className));
        }
        MetaClassBO metaClassBO = metaModelService.getClassByName(className);
        if (metaClassBO == null) {
            throw new PlatformException("外部实体类" + className + "不存在");
        }
        if (metaClassBO.getClassCategory() != ClassCategory.ExternalItemClass) {
            throw new PlatformException("类" + className + "是" + metaClassBO.getClassCategory().getDisplayName());
        }

        Set<String> classAttrs = metaClassBO.getAttributes().stream()
                .map(MetaAttributeBO::getAttributeName)
                .collect(Collectors.toSet());
        String tableName = ModelerConvertor.classNameToTableName(metaClassBO);
        // Without a configured key, or with a key missing from the external table, nothing is
        // updated.
        String primaryKey = metaClassBO.getPrimaryKey();
        if (primaryKey == null) {
            throw new PlatformException("更新失败: 外部实体类" + className + "没有设置主键");
        }
        List<MetaAttributeDO> pkList = DataSourceUtils.getOriBandedPrimaryKey(
                metaModelService.getExtTableSchema(metaClassBO.getDataSourceOid(), tableName),
                primaryKey
        );
        if (pkList.size() < 1) {
            throw new PlatformException("更新失败: 当前类设置的主键" + primaryKey + "在表" +
                    tableName + "中不存在");
        }
        // Used when re-reading: Integer keys are turned into strings for getByOid.
        AttributeValueType pkType = AttributeValueType.getAttributeValueType(pkList.get(0).getValueType());
        Map<String, Map<String, Object>> oldObjs = new HashMap<>();
        List<Map<String, Object>> newObjs = new ArrayList<>();
        List<Map<String, Object>> updatedObjs = new ArrayList<>();
        Map<String, Object> customDataMap = new HashMap<>();
        Set<String> noAccessAttrs = new HashSet<>();
        boolean hasBeforeScript = true;
        boolean hasAfterScript = true;

        // 判断该类哪些属性没有编辑权限
        for (MetaAttributeBO metaAttributeBO : metaClassBO.getAttributes()) {
            if (!ruleDao.canDoClassAttr(env, className, metaAttributeBO.getAttributeName(), "EditObjects")) {
                noAccessAttrs.add(metaAttributeBO.getAttributeName());
            }
        }

        // 1.检查每个对象是否存在，若存在，收集对象的旧状态
        // 2.去除没有编辑权限的属性
        for (int i = 0; i < objs.size(); i++) {
            Map<String, Object> obj = objs.get(i);
            // The caller's "oid" carries the key value and is copied into the key column as a
            // string, e.g. {"oid":7} with key "id" gets "id"="7".
            String oid = obj.get("oid") == null ? null : String.valueOf(obj.get("oid"));
            if (oid == null) {
                throw new PlatformException("传入的第" + i + "个对象没有指定主键");
            }
            obj.put(primaryKey, oid);
            // Filtering comes before the time checks below, so those checks only see
            // lastModifyTime if it is a class attribute the user may edit.
            obj.entrySet().removeIf(entry -> noAccessAttrs.contains(entry.getKey()));
            obj.entrySet().removeIf(entry -> !classAttrs.contains(entry.getKey()) && !entry.getKey().equals("_customdata"));

            //检查该OID对象是否存在
            Map<String, Object> oldObj = objectAccessService.getByOid(env, className, oid);
            if (oldObj == null) {
                throw new PlatformException("更新失败: 主键" + primaryKey + "为" + oid + "的对象不存在");
            }

            // 检查lastModifyTime
            if (obj.get("lastModifyTime") != null && oldObj.get("lastModifyTime") != null) {
                Long oldTime = ((java.sql.Timestamp) oldObj.get("lastModifyTime")).getTime();
                if (!oldTime.equals(obj.get("lastModifyTime"))) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    throw new PlatformException("更新失败：当前对象已于" + sdf.format(new Date(oldTime)) + "被他人修改，请刷新后重试");
                }
            }

            // 前端传入对象的时间戳和数据库中对象的时间戳比较 判断当前对象时间戳是否更新
            if (timeCheck) {
                Object currTime = obj.get("lastModifyTime");
                if (currTime == null) {
                    throw new PlatformException("更新失败：oid为" + oid + "的对象没有传入修改时间");
                }
                else {
                    long currModifyTime;
                    long oldModifyTime = 0;
                    if (currTime instanceof java.sql.Timestamp) {
                        Timestamp currModifyTimestamp = (java.sql.Timestamp) currTime;
                        currModifyTime = currModifyTimestamp.getTime();
                    } else if (currTime instanceof Long) {
                        currModifyTime = (long) currTime;
                    } else {
                        throw new PlatformException("更新失败：oid为" + oid + "的对象传入的修改时间格式错误");
                    }

                    Timestamp oldModifyTimestamp = (Timestamp) oldObj.get("lastModifyTime");
                    if (oldModifyTimestamp != null) {
                        oldModifyTime = oldModifyTimestamp.getTime();
                    }

                    if (currModifyTime < oldModifyTime) {
                        throw new PlatformException("更新失败：oid为" + oid + "的对象已被修改，请刷新后重试");
                    }
                }
            }

            // Removed so the caller's time value is not written into the row.
            if (obj.get("lastModifyTime") != null) {
                objs.get(i).remove("lastModifyTime");
            }

            if (obj.get("_customdata") != null) {
                customDataMap.put(oid, obj.get("_customdata"));
            }

            oldObjs.put(oid, oldObj);
            // Validated after all filtering so only the fields that will be written are checked.
            objectAccessService.checkFieldsValid(true, metaClassBO, obj);
        }

        // 逐个更新对象
        for (Map<String, Object> obj : objs) {
            long startTime = System.currentTimeMillis();
            // For these two classes only the last-modifier column is set from the environment;
            // creator and the time columns are removed so they are not overwritten.
            if (className.equals("MetaDataSet") || className.equals("MetaDataSource")) {
                if (env != null) {
                    obj.put("plt_lastmodifier", env.getUserOid());
                }
                obj.remove("plt_lastmodifytime");
                obj.remove("plt_createtime");
                obj.remove("plt_creator");
            }

            // 执行前处理脚本
            if (hasBeforeScript && env != null && runScript) {
                hasBeforeScript = scriptExecuterService.executePreScript(className, DefaultAction.BeforeUpdate, env, em, obj);
            }

            dataModelPluginManager.beforeUpdateObject(metaClassBO, obj);

            // The data source is looked up again for each object, and each object is updated on
            // its own.
            MetaDataSourceDO dataSource = metaModelService.getDataSourceByOid(metaClassBO.getDataSourceOid());
            // A false result from the core update stops the batch with an error.
            if (!objectAccessService.updateExtObjectsCore(dataSource, metaClassBO, Collections.singletonList(obj), pkList)) {
                throw new PlatformException(String.format("外部实体类%s更新对象失败",
                    metaClassBO.getClassName()));
            }
            dataModelPluginManager.onUpdateObject(metaClassBO, obj);

            // The key value was stored as a string above; Integer keys go through String.valueOf
            // before the lookup.
            Map<String, Object> updatedObj = objectAccessService.getByOid(
                    env,
                    metaClassBO,
                    pkType == AttributeValueType.Integer ? String.valueOf(obj.get(primaryKey)) : (String) obj.get(primaryKey)
            );
            if (updatedObj == null) {
                throw new PlatformException("不存在主键" + primaryKey + "为" + obj.get(primaryKey) + "的对象");
            }
            if (customDataMap.containsKey(updatedObj.get(primaryKey))) {
                updatedObj.put("_customdata", customDataMap.get(updatedObj.get(primaryKey)));
            }
            updatedObjs.add(updatedObj);

            // 记日志
            systemLogService.onCUD(env,
                    LogType.OBJECT_UPDATE,
                    System.currentTimeMillis() - startTime,
                    metaClassBO,
                    oldObjs.get(String.valueOf(obj.get(primaryKey))),
                    updatedObj);
        }
        // An after-script that returns true marks the results for a re-read; a PlatformException
        // is ignored and does not change noAfterScript.
        boolean noAfterScript = true;
        for (Map<String, Object> updatedObj : updatedObjs) {
            try {
                if (hasAfterScript && env != null && runScript) {
                    String oid = (String) updatedObj.get("oid");
                    hasAfterScript = scriptExecuterService.executePostScript(className, DefaultAction.AfterUpdate, env, em, updatedObj, oldObjs.get(oid));
                    if (hasAfterScript) {
                        noAfterScript = false;
                    }
                }
            } catch (PlatformException pe) {
            }
        }
        if (noAfterScript) {
            return updatedObjs;
        }
        // Re-reads after the after-scripts and moves the key into "oid", dropping the original
        // column unless the key is "oid" itself.
        for (Map<String, Object> obj : objs) {
            Map<String, Object> newObj = objectAccessService.getByOid(
                    env,
                    metaClassBO,
                    pkType == AttributeValueType.Integer ? String.valueOf(obj.get(primaryKey)) : (String) obj.get(primaryKey)
            );
            if (newObj == null) {
                continue;
            }
            if (customDataMap.containsKey(newObj.get(primaryKey))) {
                newObj.put("_customdata", customDataMap.get(newObj.get(primaryKey)));
            }
            newObj.put("oid", newObj.get(primaryKey));
            if (!"oid".equals(primaryKey)) {
                newObj.remove(primaryKey);
            }
            newObjs.add(newObj);
        }
        return newObjs;
    }

    /**
     * Defaults: environment from environmentBuilder, scripts on, no time check.
     */
    public List<Map<String, Object>> updateEntityObjs(String className, List<Map<String, Object>> objs) {
        return updateEntityObjs(className, objs, environmentBuilder.buildEnvironment());
    }

    /**
     * Scripts can be switched off; the time check stays off.
     */
    public List<Map<String, Object>> updateEntityObjs(String className, List<Map<String, Object>> objs, boolean runScript) {
        return updateEntityObjs(className, objs, environmentBuilder.buildEnvironment(), runScript, false);
    }

    /**
     * Scripts on, no time check.
     */
    public List<Map<String, Object>> updateEntityObjs(String className, List<Map<String, Object>> objs, Environment env) {
        return updateEntityObjs(className, objs, env, true, false);
    }

    /**
     * 批量更新实体对象
     * @param className     类名
     * @param objs          待更新对象列表
     * @param env           环境变量
     * @param runScript     是否运行附加的脚本
     * @param timeCheck     是否进行时间检查（只允许当前对象比旧对象更新）
     * @return              更新后的对象列表
     */
    @Transactional
    public List<Map<String, Object>> updateEntityObjs(String className, List<Map<String, Object>> objs, Environment env, boolean runScript, boolean timeCheck) {
        // Class-level edit right is checked before the category test, including for external
        // classes that are handed off below.
        if (!ruleDao.canDoClassAuthItem(env, className, "EditObjects")) {
            throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的编辑权限", className));
        }
        MetaClassBO metaClassBO = metaModelService.getClassByName(className);
        if (metaClassBO == null) {
            throw new PlatformException("实体类" + className + "不存在");
        }
        if (metaClassBO.getClassCategory() != ClassCategory.ItemClass && metaClassBO.getClassCategory() != ClassCategory.ExternalItemClass) {
            throw new PlatformException("类" + className + "是" + metaClassBO.getClassCategory().getDisplayName());
        }
        // Only system classes named in sysClass are blocked.
        if (metaClassBO.getIsSystem() && sysClass.contains(className)) {
            throw new PlatformException("系统类" + className + "不允许修改");
        }
        // External classes are delegated with the runScript and timeCheck passed to this method.
        if (metaClassBO.getClassCategory() == ClassCategory.ExternalItemClass) {
            return updateExternalEntityObjs(className, objs, env, runScript, timeCheck);
        }

        String tableName = ModelerConvertor.classNameToTableName(metaClassBO);
        Set<String> noAccessAttrs = new HashSet<>();

        // 日期类型的属性
        Set<String> timeKeys = new HashSet<>();

        // Same single-run rule as in create: once a script run returns false, that kind of script
        // is skipped for the rest of the batch.
        boolean hasBeforeScript = true;
        boolean hasAfterScript = true;
        List<Map<String, Object>> newObjs = new ArrayList<>();
        List<Map<String, Object>> updatedObjs = new ArrayList<>();
        Map<String, Map<String, Object>> oldObjs = new HashMap<>();
        Map<String, Object> customDataMap = new HashMap<>();
        List<String> ids = new ArrayList<>();

        // 判断该类哪些属性没有编辑权限
        for (MetaAttributeBO metaAttributeBO : metaClassBO.getAttributes()) {
            if (!ruleDao.canDoClassAttr(env, className, metaAttributeBO.getAttributeName(), "EditObjects")) {
                noAccessAttrs.add(metaAttributeBO.getAttributeName());
            }
            if (AttributeValueType.Date.toString().equals(metaAttributeBO.getValueType())
                    || AttributeValueType.TimeStamp.toString().equals(metaAttributeBO.getValueType())) {
                timeKeys.add(metaAttributeBO.getAttributeName());
            }
        }

        // 1.检查每个对象是否存在，若存在，收集对象的旧状态
        for (int i = 0; i < objs.size(); i++) {
            Map<String, Object> obj = objs.get(i);
            // The oid must be a non-empty String; a value of another type fails the cast.
            String oid = (String) obj.get("oid");
            if (oid == null || oid.equals("")) {
                throw new PlatformException("传入的第" + i + "个对象没有指定oid");
            }

            // 根据属性类型将传入的时间格式转化为Long型时间戳
            for (String timeKey : timeKeys) {
                if (obj.get(timeKey) instanceof java.sql.Timestamp) {
                    obj.put(timeKey, ((java.sql.Timestamp) obj.get(timeKey)).getTime());
                }
            }

            // Validated before the existence check, so an invalid object fails even if it does not
            // exist.
            objectAccessService.checkFieldsValid(false, metaClassBO, obj);

            Map<String, Object> oldObj = objectAccessService.getByOid(env, className, oid);
            if (oldObj == null) {
                throw new PlatformException("更新失败: oid为" + oid + "的对象不存在");
            }
            // 如果前端传入的对象中含有时间戳字段 则还需要判断时间戳
            // 前端传入对象的时间戳和数据库中oid相同的对象的时间戳比较
            if (obj.get("lastModifyTime") != null && oldObj.get("lastModifyTime") != null) {
                Long oldTime = ((java.sql.Timestamp) oldObj.get("lastModifyTime")).getTime();
                if (!oldTime.equals(obj.get("lastModifyTime"))) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    throw new PlatformException("更新失败：当前对象已于" + sdf.format(new Date(oldTime)) + "被他人修改，请刷新后重试");
                }
            }

            // 前端传入对象的时间戳和数据库中对象的时间戳比较 判断当前对象时间戳是否更新
            if (timeCheck) {
                Object currTime = obj.get("lastModifyTime");
                if (currTime == null) {
                    throw new PlatformException("更新失败：oid为" + oid + "的对象没有传入修改时间");
                }
                else {
                    long currModifyTime;
                    long oldModifyTime = 0;
                    if (currTime instanceof Long) {
                        currModifyTime = (long) currTime;
                    } else {
                        throw new PlatformException("更新失败：oid为" + oid + "的对象传入的修改时间格式错误");
                    }

                    Timestamp oldModifyTimestamp = (Timestamp) oldObj.get("lastModifyTime");
                    if (oldModifyTimestamp != null) {
                        oldModifyTime = oldModifyTimestamp.getTime();
                    }

                    if (currModifyTime < oldModifyTime) {
                        throw new PlatformException("更新失败：oid为" + oid + "的对象已被修改，请刷新后重试");
                    }
                }
            }

            if (obj.get("_customdata") != null) {
                customDataMap.put(oid, obj.get("_customdata"));
            }
            // Kept for the log entry and as the old state given to after-scripts.
            oldObjs.put(oid, oldObj);
        }

        for (Map<String, Object> obj : objs) {
            long startTime = System.currentTimeMillis();

            // 避免修改原来obj的键值对 复制一个obj的拷贝
            obj = new HashMap<>(obj);
            String oid = (String) obj.get("oid");

            // Drops system attributes and attributes without edit rights; both removals may take
            // out "oid", so it is put back right after.
            for (String sysAttr : ItemConst.SYS_ATTRIBUTE) {
                obj.remove(sysAttr);
            }

            obj.entrySet().removeIf(entry -> noAccessAttrs.contains(entry.getKey()));//去除没有编辑权限的属性
            obj.put("oid", oid);

            // Creation fields and the modify time are never written from input; lastModifier comes
            // from the environment, or is removed when there is none.
            obj.remove("creator");
            obj.remove("createTime");
            obj.remove("lastModifyTime");
            if (env != null) {
                obj.put("lastModifier", env.getUserOid());
            } else {
                obj.remove("lastModifier");
            }


            //执行前处理脚本
            if (hasBeforeScript && env != null && runScript) {
                // Runs on the copy, so script changes affect what is written but not the caller's
                // map.
                hasBeforeScript = scriptExecuterService.executePreScript(className, DefaultAction.BeforeUpdate, env, em, obj);
            }

            // Stored procedures run only with an Environment; the category is always passed as
            // ItemClass here.
            if (env != null) {
                //运行存储过程
                procedureExecuterService.executeProcedure(em, DefaultAction.BeforeUpdate, obj, env, ClassCategory.ItemClass, tableName, className);
            }

            dataModelPluginManager.beforeUpdateObject(metaClassBO, obj);

            // timeKeys is passed on so the core update can treat those attributes as time values.
            ids.add(objectAccessService.updateObjectCore(metaClassBO, tableName, obj, timeKeys));

            dataModelPluginManager.onUpdateObject(metaClassBO, obj);

            if (env != null) {
                //运行存储过程
                procedureExecuterService.executeProcedure(em, DefaultAction.AfterUpdate, obj, env, ClassCategory.ItemClass, tableName, className);
            }

            // The row is re-read right after the update so the log and result show the stored
            // values.
            Map<String, Object> updatedObj = objectAccessService.getByOid(env, metaClassBO, oid);
            if (updatedObj == null) {
                throw new PlatformException("不存在主键为" + oid + "的对象");
            }
            if (customDataMap.containsKey(oid)) {
                updatedObj.put("_customdata", customDataMap.get(oid));
            }
            updatedObjs.add(updatedObj);

            // 记日志
            systemLogService.onCUD(env,
                    LogType.OBJECT_UPDATE,
                    System.currentTimeMillis() - startTime,
                    metaClassBO,
                    oldObjs.get(oid),
                    updatedObj);
        }

        // A successful after-script that returned true marks the results for a re-read; a
        // PlatformException from a script sets the flag back so the first results are returned.
        boolean noAfterScript = true;
        for (Map<String, Object> updatedObj : updatedObjs) {
            try {
                if (hasAfterScript && env != null && runScript) {
                    String oid = (String) updatedObj.get("oid");
                    hasAfterScript = scriptExecuterService.executePostScript(className, DefaultAction.AfterUpdate, env, em, updatedObj, oldObjs.get(oid));
                    if (hasAfterScript) {
                        noAfterScript = false;
                    }
                }
            } catch (PlatformException pe) {
                noAfterScript = true;
            }
        }
        if (noAfterScript) {
            return updatedObjs;
        }
        // Re-reads each object by oid so the result reflects changes made by after-scripts, then
        // puts back "_customdata".
        for (Map<String, Object> obj : updatedObjs) {
            String oid = (String) obj.get("oid");
            Map<String, Object> newObj = objectAccessService.getByOid(env, metaClassBO, oid);
            if (customDataMap.containsKey(oid)) {
                newObj.put("_customdata", customDataMap.get(oid));
            }
            newObjs.add(newObj);
        }
        return newObjs;
    }

    /**
     * 执行一系列cudEvent,一旦中间某一步出错事务整体回滚
     * @param events    CudEvent列表
     * @return          每一个cud_event返回结果的列表
     */
    @Transactional
    public List<Object> cudBatch(List<CudEvent> events) {
        List<Object> ans = new ArrayList<>();
        // One Environment for the whole batch; create and createOrUpdate events still build their
        // own through the overloads they call.
        Environment env = environmentBuilder.buildEnvironment();
        for (CudEvent cudEvent : events) {
            String className = cudEvent.getClassName();
            MetaClassBO metaClassBO = metaModelService.getClassByName(className);
            // 属性查重
            if (cudEvent.getDupCheckAttrs() != null) {
                List<String> selfDupAttrList = objectAccessService.duplicateValueSelfCheck(cudEvent.getObjs(), cudEvent.getDupCheckAttrs());
                if (selfDupAttrList.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (String attr : selfDupAttrList) {
                        sb.append(attr).append(",");
                    }
                    if (sb.length() > 0) {
                        sb.deleteCharAt(sb.length() - 1);
                    }
                    throw new PlatformException("输入属性" + sb.toString() + "重复");
                }
                for (Map<String, Object> obj : cudEvent.getObjs()) {
                    List<String> dupAttrList = objectAccessService.duplicateValueCheck(metaClassBO, obj, cudEvent.getDupCheckAttrs());
                    if (dupAttrList.size() > 0) {
                        StringBuilder sb = new StringBuilder();
                        for (String attr : dupAttrList) {
                            sb.append(attr).append(",");
                        }
                        if (sb.length() > 0) {
                            sb.deleteCharAt(sb.length() - 1);
                        }
                        throw new PlatformException("属性" + sb.toString() + "与数据库中数据重复");
                    }
                }
            }

            // Relation classes go to relationAccess; entity classes use this service's methods;
            // createOrUpdate uses createOrUpdateObjects for both.
            if (metaClassBO.getClassCategory().equals(ClassCategory.RelationClass)) {
                switch (cudEvent.getAction()) {
                    case create:
                        if (cudEvent.getObjs() == null) {
                            throw new PlatformException("未传入objs");
                        }
                        ans.add(relationAccess.addRelations(className, cudEvent.getObjs(), env));
                        break;
                    case update:
                        if (cudEvent.getObjs() == null) {
                            throw new PlatformException("未传入objs");
                        }
                        ans.add(relationAccess.updateRelations(className, cudEvent.getObjs(), env));
                        break;
                    case delete:
                        // Deletes go through deleteByOids, which throws if any oid fails; a
                        // successful delete adds true to the results.
                        if (cudEvent.getOids() == null) {
                            throw new PlatformException("未传入oids");
                        }
                        relationAccess.deleteByOids(className, cudEvent.getOids(), env);
                        ans.add(true);
                        break;
                    case createOrUpdate:
                        if (cudEvent.getObjs() == null) {
                            throw new PlatformException("未传入objs");
                        }
                        ans.add(createOrUpdateObjects(className, cudEvent.getObjs()));
                        break;
                }
            } else {
                // Any exception ends the loop and leaves this method, so later events are not run.
                switch (cudEvent.getAction()) {
                    case create:
                        if (cudEvent.getObjs() == null) {
                            throw new PlatformException("未传入objs");
                        }
                        ans.add(addEntityObjects(className, cudEvent.getObjs()));
                        break;
                    case update:
                        if (cudEvent.getObjs() == null) {
                            throw new PlatformException("未传入objs");
                        }
                        ans.add(updateEntityObjs(className, cudEvent.getObjs(), env));
                        break;
                    case delete:
                        if (cudEvent.getOids() == null) {
                            throw new PlatformException("未传入oids");
                        }
                        deleteByOids(className, cudEvent.getOids(), env);
                        ans.add(true);
                        break;
                    case createOrUpdate:
                        if (cudEvent.getObjs() == null) {
                            throw new PlatformException("未传入objs");
                        }
                        ans.add(createOrUpdateObjects(className, cudEvent.getObjs()));
                        break;
                }
            }
        }
        return ans;
    }

    /**
     * Runs each event on its own: a failure is recorded with the event and its message and the
     * loop goes on. "success" holds results only for events that succeeded, so its positions do
     * not line up with the input events.
     */
    public Map<String, List<Object>> cudBatchReturnAllByEvent(List<CudEvent> events) {
        Map<String, List<Object>> result = new HashMap<>();
        List<Object> ans = new ArrayList<>();
        List<Object> ansFailedList = new ArrayList<>();
        Environment env = environmentBuilder.buildEnvironment();
        for (CudEvent cudEvent : events) {
            try {
                String className = cudEvent.getClassName();
                MetaClassBO metaClassBO = metaModelService.getClassByName(className);
                boolean isDuplicated = false;

                //属性重复性校验，如果重复则添加失败列表，跳过该类
                if (cudEvent.getObjs() != null) {
                     for (Map<String, Object> obj : cudEvent.getObjs()) {
                        if (objectAccessService.duplicateValueCheck(metaClassBO, obj, cudEvent.getDupCheckAttrs()).size() > 0) {
                            isDuplicated = true;
                            break;
                        }
                    }
                    // A duplicated event is recorded with a fixed message and skipped, without
                    // running its action.
                    if (isDuplicated) {
                        Map<String, Object> ansFailed = new HashMap<>();
                        ansFailed.put("cudEvent", cudEvent);
                        ansFailed.put("errorInfo", "Duplicate attribute");
                        ansFailedList.add(ansFailed);
                        continue;
                    }
                }

                if (metaClassBO.getClassCategory().equals(ClassCategory.RelationClass)) {
                    switch (cudEvent.getAction()) {
                        case create:
                            if (cudEvent.getObjs() == null) {
                                throw new PlatformException("未传入objs");
                            }
                            ans.add(relationAccess.addRelations(className, cudEvent.getObjs(), env));
                            break;
                        case update:
                            if (cudEvent.getObjs() == null) {
                                throw new PlatformException("未传入objs");
                            }
                            ans.add(relationAccess.updateRelations(className, cudEvent.getObjs(), env));
                            break;
                        case delete:
                            if (cudEvent.getOids() == null) {
                                throw new PlatformException("未传入oids");
                            }
                            relationAccess.deleteByOids(className, cudEvent.getOids(), env);
                            ans.add(true);
                            break;
                        case createOrUpdate:
                            if (cudEvent.getObjs() == null) {
                                throw new PlatformException("未传入objs");
                            }
                            ans.add(createOrUpdateObjects(className, cudEvent.getObjs()));
                            break;
                    }
                } else {
                    switch (cudEvent.getAction()) {
                        case create:
                            if (cudEvent.getObjs() == null) {
                                throw new PlatformException("未传入objs");
                            }
                            ans.add(addEntityObjects(className, cudEvent.getObjs()));
                            break;
                        case update:
                            if (cudEvent.getObjs() == null) {
                                throw new PlatformException("未传入objs");
                            }
                            ans.add(updateEntityObjs(className, cudEvent.getObjs(), env));
                            break;
                        case delete:
                            if (cudEvent.getOids() == null) {
                                throw new PlatformException("未传入oids");
                            }
                            deleteByOids(className, cudEvent.getOids(), env);
                            ans.add(true);
                            break;
                        case createOrUpdate:
                            if (cudEvent.getObjs() == null) {
                                throw new PlatformException("未传入objs");
                            }
                            ans.add(createOrUpdateObjects(className, cudEvent.getObjs()));
                            break;
                    }
                }
            } catch (Exception e) {
                Map<String, Object> ansFailed = new HashMap<>();
                ansFailed.put("cudEvent", cudEvent);
                ansFailed.put("errorInfo", e.getMessage());
                ansFailedList.add(ansFailed);
            }
        }
        result.put("success", ans);
        result.put("failure", ansFailedList);
        return result;
    }

    /**
     * Like the per-event version, but handles each object and each oid on its own. A failure entry
     * holds a copy of the event with only the objects and oids that failed, so the caller can
     * resend just those.
     */
    public Map<String, List<Object>> cudBatchReturnAllByObj(List<CudEvent> events) {
        Map<String, List<Object>> result = new HashMap<>();
        List<Object> ans = new ArrayList<>();
        List<Object> failedEvents = new ArrayList<>();
        Environment env = environmentBuilder.buildEnvironment();
        for (CudEvent cudEvent : events) {
            CudEvent failedEvent = new CudEvent();
            List<Map<String, Object>> failedObjs = new ArrayList<>();
            List<String> failedOids = new ArrayList<>();

            String className = cudEvent.getClassName();
            failedEvent.setClassName(className);
            failedEvent.setAction(cudEvent.getAction());
            MetaClassBO metaClassBO;
            // If the class cannot be loaded, the whole event is recorded as failed and skipped.
            try {
                metaClassBO = metaModelService.getClassByName(className);
            } catch (Exception e) {
                Map<String, Object> wrongClass = new HashMap<>();
                wrongClass.put("errorInfo", e.getMessage());
                wrongClass.put("cudEvent", cudEvent);
                failedEvents.add(wrongClass);
                continue;
            }
            if (cudEvent.getObjs() != null) {
                for (Map<String, Object> obj : cudEvent.getObjs()) {
                    // Each object gets its own database duplicate check; a duplicate or a check
                    // error records that object and moves to the next.
                    if (cudEvent.getDupCheckAttrs() != null) {
                        failedEvent.setDupCheckAttrs(cudEvent.getDupCheckAttrs());
                        try {
                            List<String> dupAttrList = objectAccessService.duplicateValueCheck(metaClassBO, obj, cudEvent.getDupCheckAttrs());
                            if (dupAttrList.size() > 0) {
                                StringBuilder sb = new StringBuilder();
                                for (String attr : dupAttrList) {
                                    sb.append(attr).append(",");
                                }
                                if (sb.length() > 0) {
                                    sb.deleteCharAt(sb.length() - 1);
                                }
                                Map<String, Object> failedObj = new HashMap<>();
                                failedObj.put("errorInfo", "属性" + sb.toString() + "重复");
                                failedObj.put("obj", obj);
                                failedObjs.add(failedObj);
                                continue;
                            }
                        } catch (Exception e) {
                            Map<String, Object> failedObj = new HashMap<>();
                            failedObj.put("errorInfo", e.getMessage());
                            failedObj.put("obj", obj);
                            failedObjs.add(failedObj);
                            continue;
                        }
                    }
                    try {
                        // Each object is written alone as a singleton list; an event whose action
                        // is delete leaves its objs untouched, since this switch has no delete
                        // case.
                        switch (cudEvent.getAction()) {
                            case create:
                                if (metaClassBO.getClassCategory().equals(ClassCategory.RelationClass)) {
                                    ans.add(relationAccess.addRelations(className, Collections.singletonList(obj), env));
                                } else {
                                    ans.add(addEntityObjects(className, Collections.singletonList(obj)));
                                }
                                break;
                            case update:
                                if (metaClassBO.getClassCategory().equals(ClassCategory.RelationClass)) {
                                    ans.add(relationAccess.updateRelations(className, Collections.singletonList(obj), env));
                                } else {
                                    ans.add(updateEntityObjs(className, Collections.singletonList(obj), env));
                                }
                                break;
                            case createOrUpdate:
                                ans.add(createOrUpdateObjects(className, Collections.singletonList(obj)));
                                break;
                        }
                    } catch (Exception e) {
                        Map<String, Object> failedObj = new HashMap<>();
                        failedObj.put("errorInfo", e.getMessage());
                        failedObj.put("obj", obj);
                        failedObjs.add(failedObj);
                    }
                }
                // objs on the failure copy is null when every object succeeded.
                failedEvent.setObjs(failedObjs.size() > 0 ? failedObjs : null);
            }
            // Deletes use the failure-map methods, so one bad oid does not stop the others.
            if (cudEvent.getOids() != null && CudEvent.ActionType.delete.equals(cudEvent.getAction())) {
                Map<String, String> failureOids;
                if (metaClassBO.getClassCategory().equals(ClassCategory.RelationClass)) {
                    failureOids = relationAccess.deleteObjsByOids(className, cudEvent.getOids(), env, true);
                } else {
                    failureOids = deleteObjsByOids(className, cudEvent.getOids(), env, true);
                }
                if (failureOids.size() > 0) {
                    failureOids.forEach((oid, errMsg) -> {
                        failedOids.add(oid);
                    });
                }
                // Adds one true for each deleted oid, e.g. 5 oids with 2 failures gives 3 true
                // entries.
                for (int i = 0; i < cudEvent.getOids().size() - failureOids.size(); i++) {
                    ans.add(true);
                }
                failedEvent.setOids(failedOids.size() > 0 ? failedOids : null);
            }
            // Events with no failed object or oid produce no failure entry.
            if (failedObjs.size() > 0 || failedOids.size() > 0) {
                Map<String, Object> wrongEvent = new HashMap<>();
                wrongEvent.put("cudEvent", failedEvent);
                failedEvents.add(wrongEvent);
            }
        }
        result.put("success", ans);
        result.put("failure", failedEvents);
        return result;
    }

    /**
     * Called by the Spring container to hand over the ApplicationContext.
     */
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }


    /**
    * 按照有向无环图依次创建
    * curLevel表示层级，后面的会用到前面的结果，不允许循环引用
    *
     */
    @Transactional
    public List<NextCreateEvent> nextCreate(List<NextCreateEvent> events) {
        // Starts at level 0 with an empty placeholder map and the current environment.
        return nextCreate(events, 0, new HashMap<>(), environmentBuilder.buildEnvironment());
    }

    /**
     * tobe2oid is shared across all events and recursion levels, so a "_tobe:" placeholder
     * resolved earlier is replaced in any later or deeper object. curLevel is only normalised to
     * at least 0 and increased by one for children. The result mirrors the input tree and holds
     * the oids created or updated.
     */
    @Transactional
    public List<NextCreateEvent> nextCreate(List<NextCreateEvent> events, Integer curLevel, Map<String, String> tobe2oid, Environment env) {
        // result container
        List<NextCreateEvent> oidTree = new ArrayList<>();
        if (curLevel == null || curLevel < 0) {
            curLevel = 0;
        }

        for (NextCreateEvent event : events) {
            NextCreateEvent oidNode = new NextCreateEvent();
            String className = event.getClassName();
            List<Map<String, Object>> objs = event.getObjs();
            // Fails early on an unknown class name.
            MetaClassBO metaClassBO = objectAccessService.checkClassExists(className);
            oidNode.setClassName(className);

            List<Map<String, Object>> oidNodeChildren = new ArrayList<>();
            for (Map<String, Object> obj : objs) {
                Map<String, Object> oidNodeChild = new HashMap<>();
                // Replaces placeholders already resolved by earlier objects before this object is
                // handled.
                replaceTobe(obj, tobe2oid);

                // extract _nextCreate children first
                List<NextCreateEvent> children = null;
                // Children are taken out so "_nextCreate" is not stored as an attribute; they run
                // after this object so they can refer to its oid.
                if (obj.get("_nextCreate") != null) {
                    children = childrenToNextCreateEvents((List<Map<String, Object>>) obj.get("_nextCreate"));
                    obj.remove("_nextCreate");
                }

                if (metaClassBO.getClassCategory().equals(ClassCategory.RelationClass)) {
                    MetaRelationBO metaRelationBO = (MetaRelationBO)metaClassBO;
                    String relationTobe = null;
                    String leftTobe = null;
                    String rightTobe = null;
                    String leftClass = metaRelationBO.getLeftClass();
                    String rightClass = metaRelationBO.getRightClass();

                    // standardize input format
                    if (obj.get("relation_leftOid") == null || obj.get("relation_rightOid") == null) {
                        throw new PlatformException("请传入关联类的左右类对象oid");
                    }
                    obj.put("left_oid", obj.get("relation_leftOid"));
                    obj.put("right_oid", obj.get("relation_rightOid"));

                    // A placeholder oid is removed from the map and remembered, so the matching
                    // object is created with a new oid that then fills in the placeholder.
                    if (obj.get("relation_oid") != null && String.valueOf(obj.get("relation_oid")).startsWith("_tobe:")) {
                        relationTobe = String.valueOf(obj.get("relation_oid"));
                        obj.remove("relation_oid");
                    }
                    if (obj.get("left_oid") != null && String.valueOf(obj.get("left_oid")).startsWith("_tobe:")) {
                        leftTobe = String.valueOf(obj.get("left_oid"));
                        obj.remove("left_oid");
                    }
                    if (obj.get("right_oid") != null && String.valueOf(obj.get("right_oid")).startsWith("_tobe:")) {
                        rightTobe = String.valueOf(obj.get("right_oid"));
                        obj.remove("right_oid");
                    }
                    String relationOid = obj.get("relation_oid") == null? null: String.valueOf(obj.get("relation_oid"));
                    String leftOid = obj.get("left_oid") == null? null: String.valueOf(obj.get("left_oid"));
                    String rightOid = obj.get("right_oid") == null? null: String.valueOf(obj.get("right_oid"));

                    // Splits the flat map into left, relation and right parts by key prefix, in
                    // that order.
                    List<Map<String, Object>> objList = splitFlattenedRelObjs(obj);
                    Map<String, Object> leftObj = objList.get(0);
                    Map<String, Object> relObj = objList.get(1);
                    Map<String, Object> rightObj = objList.get(2);

                    // update left obj / right obj
                    if (leftTobe == null && rightTobe == null) {
                        if (rightObj.size() > 1) {
                            updateEntityObj(rightClass, rightOid, rightObj, oidNodeChild, "right_oid");
                        }
                        if (leftObj.size() > 1) {
                            updateEntityObj(leftClass, leftOid, leftObj, oidNodeChild, "left_oid");
                        }
                    }
                    // Only one side may be new. The new side is created and its placeholder mapped
                    // to the new oid, the other side is updated if it has fields, and replaceTobe
                    // then writes the real oid into the relation's leftOid or rightOid. Example:
                    // relation_leftOid "_tobe:L1", new oid "abc", relation leftOid becomes "abc".
                    if (leftTobe != null && rightTobe != null) {
                        throw new PlatformException("不允许左右类对象都以\"_tobe:\"的形式存在");
                    } else if (leftTobe != null) {
                        leftOid = (String) addEntityObjects(leftClass, Collections.singletonList(leftObj), env, true).get(0).get("oid");
                        tobe2oid.put(leftTobe, leftOid);
                        oidNodeChild.put("left_oid", leftOid);
                        if (rightObj.size() > 1) {
                            updateEntityObj(rightClass, rightOid, rightObj, oidNodeChild, "right_oid");
                        }
                        replaceTobe(relObj, tobe2oid);
                    } else if (rightTobe != null) {
                        rightOid = (String) addEntityObjects(rightClass, Collections.singletonList(rightObj), env, true).get(0).get("oid");
                        tobe2oid.put(rightTobe, rightOid);
                        oidNodeChild.put("right_oid", rightOid);
                        if (leftObj.size() > 1) {
                            updateEntityObj(leftClass, leftOid, leftObj, oidNodeChild, "left_oid");
                        }
                        replaceTobe(relObj, tobe2oid);
                    }

                    // update relation obj
                    if (relationOid == null || relationOid.isEmpty()) {
                        relationOid = (String) relationAccess.addRelations(className, Collections.singletonList(relObj), env, true).get(0).get("oid");
                        oidNodeChild.put("relation_oid", relationOid);
                    } else {
                        if (objectAccessService.getByOid(metaRelationBO, relationOid) == null) {
                            throw new PlatformException("类" + className + "不存在oid为" + relationOid + "的对象");
                        }
                        List<Map<String ,Object>> resObjs = relationAccess.updateRelations(className, Collections.singletonList(relObj));
                        try {
                            // A result with no rows leaves relation_oid out of the node instead of
                            // failing.
                            oidNodeChild.put("relation_oid", resObjs.get(0).get("oid"));
                        } catch (Exception e) {
                        }
                    }
                    // Maps the relation's own placeholder to its oid so later objects can refer to
                    // it.
                    if (relationTobe != null) {
                        tobe2oid.put(relationTobe, relationOid);
                    }
                } else {
                    // Entity objects follow the same rule: no real oid means create (filling in
                    // any placeholder), a given oid must exist and is updated.
                    String tobe = null;
                    if (obj.get("oid") != null && String.valueOf(obj.get("oid")).startsWith("_tobe:")) {
                        tobe = String.valueOf(obj.get("oid"));
                        obj.remove("oid");
                    }
                    String oid = obj.get("oid") == null? null: String.valueOf(obj.get("oid"));
                    if (oid == null || oid.isEmpty()) {
                        oid = (String) addEntityObjects(className, Collections.singletonList(obj), env, true).get(0).get("oid");
                        oidNodeChild.put("oid", oid);
                    } else {
                        // first check the existence of the object
                        if (objectAccessService.getByOid(metaClassBO, oid) == null) {
                            throw new PlatformException("类" + className + "不存在oid为" + oid + "的对象");
                        }
                        List<Map<String ,Object>> resObjs = updateEntityObjs(className, Collections.singletonList(obj));
                        try {
                            oidNodeChild.put("oid", resObjs.get(0).get("oid"));
                        } catch (Exception e) {
                        }
                    }
                    if (tobe != null) {
                        tobe2oid.put(tobe, oid);
                    }
                }

                // proceed with _nextCreates
                if (children != null) {
                    oidNodeChild.put("_nextCreate", nextCreate(children, curLevel + 1, tobe2oid, env));
                }
                // Objects that produced no entry are left out, and objs is null when a node has
                // none.
                if (oidNodeChild.size() > 0) {
                    oidNodeChildren.add(oidNodeChild);
                }
            }
            oidNode.setObjs(oidNodeChildren.size() == 0? null: oidNodeChildren);
            oidTree.add(oidNode);
        }
        return oidTree;
    }

    /**
     * Updates one existing side object of a relation, failing if its oid is unknown, and records
     * the returned oid under resultMapKey; an empty result is ignored.
     */
    private void updateEntityObj(String className, String oid, Map<String, Object> obj, Map<String, Object> resultMap, String resultMapKey) {
        if (objectAccessService.getByOid(metaModelService.getClassByName(className), oid) == null) {
            throw new PlatformException("类" + className + "不存在oid为" + oid + "的对象");
        }
        List<Map<String ,Object>> resObjs = updateEntityObjs(className, Collections.singletonList(obj));
        try {
            resultMap.put(resultMapKey, resObjs.get(0).get("oid"));
        } catch (Exception e) {
        }
    }

    /**
     * Applies replaceTobe to each map in the list.
     */
    private void replaceTobes(List<Map<String, Object>> objs, Map<String, String> tobe2oid) {
        for (Map<String, Object> obj : objs) {
            replaceTobe(obj, tobe2oid);
        }
    }

    /**
     * Replaces each String value starting with "_tobe:" by its known oid. Changing the value of an
     * existing key during entrySet iteration is not a structural change, so the iteration
     * continues. An unknown placeholder is registered with a null oid and the value is left as it
     * is.
     */
    private void replaceTobe(Map<String, Object> obj, Map<String, String> tobe2oid) {
        for (Map.Entry<String, Object> each: obj.entrySet()) {
            if (each.getValue() instanceof String && String.valueOf(each.getValue()).startsWith("_tobe:")) {
                String oid = tobe2oid.get(each.getValue());
                if (oid == null) {
                    tobe2oid.put((String)each.getValue(), null);
                } else {
                    obj.put(each.getKey(), oid);
                }
            }
        }
    }

    /**
     * Turns raw "_nextCreate" maps into events; each needs "className" and "objs", and objs is
     * cast without checking.
     */
    private List<NextCreateEvent> childrenToNextCreateEvents(List<Map<String, Object>> children) {
        List<NextCreateEvent> res = new ArrayList<>();
        for (Map<String, Object> each: children) {
            if (each.get("className") == null) {
                throw new PlatformException("NextCreateEvent中没有className");
            } else if (each.get("objs") == null) {
                throw new PlatformException("NextCreateEvent中没有objs");
            }
            NextCreateEvent nextCreateEvent = new NextCreateEvent();
            nextCreateEvent.setClassName((String) each.get("className"));
            nextCreateEvent.setObjs((List<Map<String, Object>>) each.get("objs"));
            res.add(nextCreateEvent);
        }
        return res;
    }

    /**
     * Returns three maps: left, relation, right. Keys with none of the prefixes are dropped. For
     * example {"left_oid":"a","relation_note":"n","right_oid":"b","x":1} gives {"oid":"a"},
     * {"note":"n"} and {"oid":"b"}.
     */
    private List<Map<String, Object>> splitFlattenedRelObjs(Map<String, Object> obj) {
        List<Map<String, Object>> res = new ArrayList<>();
        Map<String, Object> relObj = new HashMap<>();
        Map<String, Object> leftObj = new HashMap<>();
        Map<String, Object> rightObj = new HashMap<>();
        for (Map.Entry<String, Object> entry : obj.entrySet()) {
            if (entry.getKey().startsWith(ItemClassAccessService.REL_PREFIX)) {
                relObj.put(entry.getKey().substring(ItemClassAccessService.REL_PREFIX.length()), entry.getValue());
            }
            if (entry.getKey().startsWith(ItemClassAccessService.LEFT_PREFIX)) {
                leftObj.put(entry.getKey().substring(ItemClassAccessService.LEFT_PREFIX.length()), entry.getValue());
            }
            if  (entry.getKey().startsWith(ItemClassAccessService.RIGHT_PREFIX)) {
                rightObj.put(entry.getKey().substring(ItemClassAccessService.RIGHT_PREFIX.length()), entry.getValue());
            }
        }
        res.add(leftObj);
        res.add(relObj);
        res.add(rightObj);
        return res;
    }

    /**
     * Uses its own Environment for every object. With no oid the object is created with a
     * generated oid. With an oid that does not exist it is created with that oid, and with one
     * that exists it is updated. Each result list holds the first element of the call's output.
     */
    private List<Object> createOrUpdateObjects(String className, List<Map<String, Object>> objs) {
        Object resObj;
        List<Object> ans = new ArrayList<>();
        Environment env = environmentBuilder.buildEnvironment();
        MetaClassBO metaClassBO = metaModelService.getClassByName(className);
        for (Map<String, Object> obj : objs) {
            String oid = obj.get("oid") == null ? null : String.valueOf(obj.get("oid"));
            if (oid == null || oid.isEmpty()) {
                // create with no given oid
                if (metaClassBO.getClassCategory().equals(ClassCategory.RelationClass)) {
                    resObj = relationAccess.addRelations(className, Collections.singletonList(obj), env, true).get(0);
                } else {
                    resObj = addEntityObjects(className, Collections.singletonList(obj), env, true).get(0);
                }
            } else {
                // first try to update
                Map<String, Object> oldObj = objectAccessService.getByOid(metaClassBO, oid);
                if (oldObj == null) {
                    if (metaClassBO.getClassCategory().equals(ClassCategory.RelationClass)) {
                        resObj = relationAccess.addRelations(className, Collections.singletonList(obj), env, false).get(0);
                    } else {
                        resObj = addEntityObjects(className, Collections.singletonList(obj), env, false).get(0);
                    }
                } else {
                    if (metaClassBO.getClassCategory().equals(ClassCategory.RelationClass)) {
                        resObj = relationAccess.updateRelations(className, Collections.singletonList(obj)).get(0);
                    } else {
                        resObj = updateEntityObjs(className, Collections.singletonList(obj)).get(0);
                    }
                }
            }
            ans.add(resObj);
        }
        return ans;
    }

}
