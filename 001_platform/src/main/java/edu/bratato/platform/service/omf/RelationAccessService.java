/*
 * Creates, updates, deletes and reads relation objects: stored rows, each a map keyed by names
 * such as oid, leftOid and rightOid, that link one object of a left class to one object of a right
 * class. Most public overloads only supply a default Environment from environmentBuilder and
 * default flags, then delegate to one full method per operation. Create and update run in phases:
 * first a validation pass over the whole batch, then a write pass with plugin hooks, scripts,
 * procedures and log entries for each object, then a re-read from storage and a post-script pass
 * that decides which read is returned. The WithEntityObj variants take triples of left, right and
 * relation maps and may create or update the end objects through itemClassAccessService before
 * linking. Deletion runs each oid on its own and collects failure messages instead of stopping at
 * the first one.
 */
package edu.bratato.platform.service.omf;

import edu.bratato.platform.dao.modeler.impl.RuleDao;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.valuetype.AttributeValueType;
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.domain.system.valuetype.LogType;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.plugins.datatype.DataModelPluginManager;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.bo.MetaAttributeBO;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.modeler.bo.MetaRelationBO;
import edu.bratato.platform.service.omf.consts.DefaultAction;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.service.system.SystemLogService;
import edu.bratato.platform.utils.EnvironmentBuilder;
import edu.bratato.platform.utils.ModelerConvertor;
import edu.bratato.platform.utils.UUIDGenerator;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RelationAccessService {
    /**
     * Passed unchanged to every script and procedure executor call, so those run against the
     * persistence context injected here.
     */
    @PersistenceContext
    EntityManager em;

    @Autowired
    MetaModelService metaModelService;
    @Autowired
    ProcedureExecuterService procedureExecuterService;
    @Autowired
    ScriptExecuterService scriptExecuterService;
    @Autowired
    ObjectAccessService objectAccessService;
    @Autowired
    DataModelPluginManager dataModelPluginManager;
    @Autowired
    EnvironmentBuilder environmentBuilder;
    /**
     * Answers the class-level checks ("CreateObjects", "EditObjects", "DeleteObj") and the
     * per-attribute edit checks made before any write.
     */
    @Autowired
    RuleDao ruleDao;
    @Autowired
    ItemClassAccessService itemClassAccessService;
    @Autowired
    SystemLogService systemLogService;

    /**
     * Builds the current environment and delegates to the environment overload, which turns on
     * both oid generation and scripts.
     */
    public List<Map<String, Object>> addRelations(String relName, List<Map<String, Object>> relObjs) {
        return addRelations(relName, relObjs, environmentBuilder.buildEnvironment());  // TODO: 如果没有传入oid，则会自动生成一个UUID，此处警告此行为
    }

    /**
     * Same as the full method, but the environment is built from the current context rather than
     * passed in.
     */
    public List<Map<String, Object>> addRelations(String relName, List<Map<String, Object>> relObjs,
                                                  boolean generateOid,
                                                  boolean runScript) {
        return addRelations(relName, relObjs, environmentBuilder.buildEnvironment(), generateOid, runScript);
    }

    /**
     * Oids are always generated on this path; only script execution is left to the caller.
     */
    public List<Map<String, Object>> addRelations(String relName, List<Map<String, Object>> relObjs, boolean runScript) {
        return addRelations(relName, relObjs, environmentBuilder.buildEnvironment(), true, runScript);
    }

    /**
     * Scripts always run on this path; the caller decides only whether oids are generated.
     */
    @Transactional
    public List<Map<String, Object>> addRelations(String relName, List<Map<String, Object>> relObjs,
                                                  Environment env,
                                                  boolean generateOid) {
        return addRelations(relName, relObjs, env, generateOid, true);
    }

    public List<Map<String, Object>> addRelations(String relName, List<Map<String, Object>> relObjs, Environment env) {
        return addRelations(relName, relObjs, env, true, true);  // TODO: 如果没有传入oid，则会自动生成一个UUID，此处警告此行为
    }

    /**
     * Works in place on the caller's maps: it fills leftClass and rightClass, may overwrite oid,
     * removes the audit fields and sets creator. The returned list holds rows read back from
     * storage in input order, not the input maps. Example: two maps with valid ends and no
     * duplicates give two inserts, two log entries and two re-read rows. Any exception in the
     * validation pass stops the batch before anything is written.
     */
    @Transactional
    public List<Map<String, Object>> addRelations(String relName, List<Map<String, Object>> relObjs,
                                                  Environment env,
                                                  boolean generateOid,
                                                  boolean runScript) {
        /// 做类一级（元数据自带）的权限检验，防止同类中新增对象、编辑属性值、删除对象
        if (!ruleDao.canDoClassAuthItem(env, relName, "CreateObjects")) {
            throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的新增权限", relName));
        }

        // The relation metadata supplies the default end classes, the field rules for validation
        // and the target of every write and read below.
        MetaRelationBO metaRelationBO = metaModelService.getRelationByName(relName);
        if (metaRelationBO == null) {
            throw new PlatformException("关联类" + relName + "不存在");
        }
        // ids holds the keys returned by addObjectCore in input order; insertedObjs is the first
        // read-back, and newObjs the second one, used only when a post-script reports that it ran.
        List<String> ids = new ArrayList<>();
        List<Map<String, Object>> newObjs = new ArrayList<>();
        List<Map<String, Object>> insertedObjs = new ArrayList<>();

        /// 预检验
        int i = 1;
        for (Map<String, Object> obj : relObjs) {
            // String.valueOf lets a non-string oid such as a number pass; only a missing key or a
            // null value counts as absent.
            String oid = (obj.get("oid") == null) ? null : String.valueOf(obj.get("oid"));
            // A caller-supplied oid is mandatory only when generation is off. When it is on, the
            // value is replaced during insertion anyway.
            if (!generateOid && (oid == null || oid.isEmpty())) {
                throw new PlatformException("传入的第" + i + "个关联对象未指定oid");
            }
            // computeIfAbsent keeps a class name the caller already put in the map, and the
            // existence lookups below use that value. Only a missing key or a null value takes the
            // relation's metadata default.
            obj.computeIfAbsent("leftClass", k -> metaRelationBO.getLeftClass());
            obj.computeIfAbsent("rightClass", k -> metaRelationBO.getRightClass());
            // Both end oids must be strings; any other type fails this cast with a
            // ClassCastException before the emptiness check.
            String leftOid = (String) obj.get("leftOid");
            String rightOid = (String) obj.get("rightOid");

            // The checks run in a fixed order: both oids present, then the left object exists,
            // then the right one does. The first failure aborts the whole batch.
            if (leftOid == null || leftOid.isEmpty() || rightOid == null || rightOid.isEmpty()) {
                throw new PlatformException("传入的第" + i + "个关联对象未指定左类对象oid或右类对象oid");
            } else if (objectAccessService.getByOid(env, (String) obj.get("leftClass"),
                    leftOid) == null) {
                throw new PlatformException("新建关联对象失败: 欲关联oid为" + leftOid + "的实体对象, 然而此对象不存在");
            } else if (objectAccessService.getByOid(env, (String) obj.get("rightClass"),
                    rightOid) == null) {
                throw new PlatformException("新建关联对象失败: 欲关联oid为" + rightOid + "的实体对象, 然而此对象不存在");
            }

            // Only the exceptions thrown by the field validation matter here; its returned map is
            // not merged back into the input on this path.
            objectAccessService.checkFieldsValid(false, metaRelationBO, obj);

            i += 1;
        }

        /// 执行插入
        for (Map<String, Object> relObj : relObjs) {
            // Start time for the duration that onCUD records for this single insert.
            long startTime = System.currentTimeMillis();

            checkDuplicateRelation(relName, relObj, env);
            dataModelPluginManager.beforeInsertObject(metaRelationBO, relObj);

            if (generateOid) {
                // Replaces any oid the caller sent, so the returned rows carry the new keys, not
                // the input ones.
                relObj.put("oid", UUIDGenerator.getUUID()); // WARNING: generate UUID here
            }
            // Timestamps and lastModifier are dropped so input cannot set them. lastModifier is
            // then re-set from the environment when one is present.
            relObj.remove("createTime");
            relObj.remove("lastModifyTime");
            relObj.remove("lastModifier");
            // With a null environment no creator or lastModifier is written and the pre-script is
            // skipped, even when runScript is true.
            if (env != null) {
                relObj.put("creator", env.getUserOid());
                relObj.put("lastModifier", env.getUserOid());
                if (runScript) {
                    // The pre-script gets the map after the audit fields are set and before the
                    // insert, so changes it makes to the map are part of what is written.
                    scriptExecuterService.executePreScript(relName, DefaultAction.BeforeCreate, env, em, relObj);
                }
            }

            // The returned value is kept as the key that the read-back below uses to find the
            // stored row.
            ids.add(objectAccessService.addObjectCore(metaRelationBO, relObj));
            dataModelPluginManager.onInsertObject(metaRelationBO, relObj);
            // A create is logged with a null old object and the written map as the new one.
            systemLogService.onCUD(env, LogType.OBJECT_CREATE,
                                   System.currentTimeMillis() - startTime, metaRelationBO, null, relObj);
        }

        // The first read-back replaces the input maps with stored rows. A key that cannot be read
        // back throws at this point, after every insert has already run.
        for (String oid : ids) {
            Map<String, Object> insertedObj = objectAccessService.getByOid(env, metaRelationBO, oid);
            if (insertedObj == null) {
                throw new PlatformException("不存在主键为" + oid + "的对象");
            }
            insertedObjs.add(insertedObj);
        }

        //查询对象无后置规则则直接返回查询对象的全部信息
        boolean noAfterScript = true;
        for (Map<String, Object> relObj : insertedObjs) {
            try {
                if (env != null && runScript && scriptExecuterService.executePostScript(relName, DefaultAction.AfterCreate, env, em, relObj)) {
                    noAfterScript = false;
                }
            } catch (PlatformException e) {
                noAfterScript = true;  //异常时，依然返回NewObj
            }
        }

        // Without a reporting post-script, the rows read before the scripts ran are returned as
        // they are.
        if (noAfterScript) {
            return insertedObjs;
        }

        // The second read-back picks up changes that post-scripts made. A row that can no longer
        // be read is skipped, not reported, so this list can be shorter than the input.
        for (String oid : ids) {
            Map<String, Object> newObj = objectAccessService.getByOid(env, metaRelationBO, oid);
            if (newObj != null) {
                newObjs.add(newObj);
            }
        }
        return newObjs;
    }

    /**
     * Scripts run by default; the relation name is resolved by the overload it calls.
     */
    public List<Map<String, Object>> addRelationsWithEntityObj(String relName, List<List<Map<String, Object>>> objLists,
                                                               Environment env) {
        return addRelationsWithEntityObj(relName, objLists, env, true);
    }

    /**
     * Resolves the metadata here and builds the current environment before delegating.
     */
    public List<Map<String, Object>> addRelationsWithEntityObj(String relName, List<List<Map<String, Object>>> objLists
            , boolean runScript) {
        MetaRelationBO metaRelationBO = metaModelService.getRelationByName(relName);
        if (metaRelationBO == null) {
            throw new PlatformException("关联类" + relName + "不存在");
        }
        return addRelationsWithEntityObj(metaRelationBO, objLists, environmentBuilder.buildEnvironment(), runScript);
    }

    /**
     * Resolves the relation by name and fails on an unknown name before the metadata overload does
     * any work.
     */
    @Transactional
    public List<Map<String, Object>> addRelationsWithEntityObj(String relName, List<List<Map<String, Object>>> objLists,
                                                               Environment env, boolean runScript) {
        MetaRelationBO metaRelationBO = metaModelService.getRelationByName(relName);
        if (metaRelationBO == null) {
            throw new PlatformException("关联类" + relName + "不存在");
        }

        return addRelationsWithEntityObj(metaRelationBO, objLists, env, runScript);
    }

    /**
     * Each element of objLists must be a triple [left map, right map, relation map]. An end map
     * without an oid is created as a new entity. An end map with an oid must exist, and it is
     * updated if it carries other fields. The relation oid is always generated. Entity creation
     * and updates happen during the validation pass, before any relation row is written.
     */
    @Transactional
    public List<Map<String, Object>> addRelationsWithEntityObj(MetaRelationBO metaRelationBO,
                                                               List<List<Map<String, Object>>> objLists,
                                                               Environment env, boolean runScript) {
        String relName = metaRelationBO.getClassName();

        /// 做类一级（元数据自带）的权限检验，防止同类中新增对象、编辑属性值、删除对象
        if (!ruleDao.canDoClassAuthItem(env, relName, "CreateObjects")) {
            throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的新增权限", relName));
        }

        List<String> ids = new ArrayList<>();
        List<Map<String, Object>> newObjs = new ArrayList<>();
        List<Map<String, Object>> insertedObjs = new ArrayList<>();


        /// 关联对象及两端的实体对象的关联检验！！
        //预检验
        int i = 1;
        for (List<Map<String, Object>> objList : objLists) {
            // Exactly three maps, in the order left, right, relation; a pair or a longer list is
            // rejected.
            if (objList.size() != 3) {
                throw new PlatformException("输入错误，请检查是否传入了左类对象、右类对象和关联类对象信息");
            }
            Map<String, Object> leftObj = objList.get(0);
            Map<String, Object> rightObj = objList.get(1);
            Map<String, Object> relObj = objList.get(2);

            String leftClass = metaRelationBO.getLeftClass();
            String rightClass = metaRelationBO.getRightClass();
            // Unlike addRelations, these puts overwrite any class names the caller supplied, so
            // the ends always come from the metadata.
            relObj.put("leftClass", leftClass);
            relObj.put("rightClass", rightClass);
            String leftOid;
            String rightOid;
            String leftObjOid = (String) leftObj.get("oid");
            String rightObjOid = (String) rightObj.get("oid");

            List<Map<String, Object>> leftObjs = new ArrayList<>();
            leftObjs.add(leftObj);
            List<Map<String, Object>> rightObjs = new ArrayList<>();
            rightObjs.add(rightObj);
            //如果左类或右类对象没有oid，先新增左类、右类对象
            if (leftObjOid == null || leftObjOid.isEmpty()) {
                List<Map<String, Object>> addedLeftObjs = itemClassAccessService.addEntityObjects(leftClass, leftObjs);
                leftOid = (String) addedLeftObjs.get(0).get("oid");
            } else {
                if (!objectAccessService.checkObjExistsByOid(env, leftClass, leftObjOid)) {
                    throw new PlatformException("传入的第" + i + "个关联对象的左类对象不存在");
                }
                // size() > 1 means the map holds fields besides oid. Example: {oid: "a", name:
                // "x"} updates object "a" and links it; {oid: "a"} only links it.
                if (leftObj.size() > 1) {
                    itemClassAccessService.updateEntityObjs(leftClass, leftObjs, env);
                }
                leftOid = leftObjOid;
            }
            relObj.put("leftOid", leftOid);

            // The right end follows the same rules as the left: create when no oid is given,
            // otherwise check that it exists and update it if it carries extra fields.
            if (rightObjOid == null || rightObjOid.isEmpty()) {
                List<Map<String, Object>> addedRightObjs = itemClassAccessService.addEntityObjects(rightClass,
                        rightObjs);
                rightOid = (String) addedRightObjs.get(0).get("oid");
            } else {
                if (!objectAccessService.checkObjExistsByOid(env, rightClass, rightObjOid)) {
                    throw new PlatformException("传入的第" + i + "个关联对象的右类对象不存在");
                }
                if (rightObj.size() > 1) {
                    itemClassAccessService.updateEntityObjs(rightClass, rightObjs, env);
                }
                rightOid = rightObjOid;
            }
            relObj.put("rightOid", rightOid);

            // Checked after both ends are resolved, so the rule also covers ends given by oid;
            // both ends equal to one object is rejected.
            if (leftOid.equals(rightOid)) {
                throw new PlatformException("传入的第" + i + "个关联对象的为自关联，创建失败");
            }

            // relObj and objList.get(2) are the same map, so the validated values overwrite the
            // caller's entries in place.
            Map<String, Object> relAttrs = objectAccessService.checkFieldsValid(false, metaRelationBO, relObj);
            objList.get(2).putAll(relAttrs);
            i += 1;
        }

        // Same write sequence as addRelations, applied to the third map of each triple.
        for (List<Map<String, Object>> objList : objLists) {
            long startTime = System.currentTimeMillis();

            Map<String, Object> relObj = objList.get(2);
            checkDuplicateRelation(relName, relObj, env);
            dataModelPluginManager.beforeInsertObject(metaRelationBO, relObj);

            // Unconditional: in this variant any oid in the relation map is always replaced.
            relObj.put("oid", UUIDGenerator.getUUID());
            relObj.remove("createTime");
            relObj.remove("lastModifyTime");
            relObj.remove("lastModifier");
            if (env != null) {
                relObj.put("creator", env.getUserOid());
                relObj.put("lastModifier", env.getUserOid());
                if (runScript) {
                    scriptExecuterService.executePreScript(relName, DefaultAction.BeforeCreate, env, em, relObj);
                }
            }

            ids.add(objectAccessService.addObjectCore(metaRelationBO, relObj));
            dataModelPluginManager.onInsertObject(metaRelationBO, relObj);
            systemLogService.onCUD(env, LogType.OBJECT_CREATE,
                                   System.currentTimeMillis() - startTime, metaRelationBO, null, relObj);
        }

        // Read back by the generated keys; a missing row throws here, after all inserts have run.
        for (String oid : ids) {
            Map<String, Object> insertedObj = objectAccessService.getByOid(env, 
                    metaRelationBO, oid);
            if (insertedObj == null) {
                throw new PlatformException("不存在主键为" + oid + "的对象");
            }
            insertedObjs.add(insertedObj);
        }

        //查询对象无后置规则则直接返回查询对象的全部信息
        boolean noAfterScript = true;
        for (Map<String, Object> relObj : insertedObjs) {
            try {
                if (env != null && runScript && scriptExecuterService.executePostScript(relName, DefaultAction.AfterCreate, env, em, relObj)) {
                    noAfterScript = false;
                }
            } catch (PlatformException e) {
                noAfterScript = true;  //异常时，依然返回NewObj
            }
        }

        if (noAfterScript) {
            return insertedObjs;
        }

        // Second read after post-scripts; rows that cannot be read are left out.
        for (String oid : ids) {
            Map<String, Object> newObj = objectAccessService.getByOid(env, 
                    metaRelationBO, oid);
            if (newObj != null) {
                newObjs.add(newObj);
            }
        }
        return newObjs;
    }

    /// 校验数据库中是否已存在连接相同左右对象的关联对象，如存在则抛出异常
    private void checkDuplicateRelation(String relationName, Map<String, Object> relObj, Environment env) {
        String condition = String.format("and plt_leftoid = '%s' and plt_rightoid = '%s'",
                                         String.valueOf(relObj.get("leftOid")).replace("'", "''"),
                                         String.valueOf(relObj.get("rightOid")).replace("'", "''"));
        List<Map<String, Object>> result = objectAccessService.getByCondition(env, 
                relationName, condition);
        // Either an already stored row with the same pair of ends or an earlier entry of the same
        // batch can trigger this, as the message reflects.
        if (result != null && result.size() > 0) {  // 如果关联的两个对象已经存在关联关系
            throw new PlatformException(String.format(
                    "连接%s(%s)和%s(%s)的关联对象已经存在，或者输入了重复的关联对象",
                    relObj.get("leftClass"), relObj.get("leftOid"), relObj.get("rightClass"), relObj.get("rightOid")));
        }
    }

    /**
     * Builds the current environment and runs scripts by default.
     */
    public void deleteByCondition(String className, String condition) {
        deleteByCondition(className, condition, true);
    }

    public void deleteByCondition(String className, String condition, boolean runScript) {
        deleteByCondition(environmentBuilder.buildEnvironment(), className, condition, runScript);
    }

    public void deleteByCondition(Environment env, String className, String condition) {
        deleteByCondition(env, className, condition, true);
    }

    /**
     * Reads every object the condition matches and deletes them by oid, sending relation classes
     * to deleteByOids here and other classes to itemClassAccessService. A null condition or one
     * starting with "nativequery:" after trimming is refused before any lookup. A condition with
     * no matches throws instead of doing nothing.
     */
    public void deleteByCondition(Environment env, String className, String condition, boolean runScript) {
        if (condition == null) {
            throw new PlatformException("未传入删除条件");
        } else if (condition.trim().startsWith("nativequery:")) {
            throw new PlatformException("不支持原生查询");
        }

        // Class-category metadata decides which delete path handles the matched objects.
        MetaClassDO metaClassDO = metaModelService.getClassDOByName(className);
        if (metaClassDO == null) {
            throw new PlatformException(className + "类不存在");
        }
        List<Map<String, Object>> objs = objectAccessService.getByCondition(env, 
                className, condition);
        if (objs.size() == 0) {
            throw new PlatformException("类" + className + "中没有找到任何满足条件的对象");
        }

        List<String> oids = new ArrayList<>();
        // Matched oids must be strings; another type fails this cast.
        objs.forEach(obj -> oids.add((String) obj.get("oid")));

        if (metaClassDO.getClassCategory() == ClassCategory.RelationClass) {
            deleteByOids(className, oids, env, runScript);
        } else {
            itemClassAccessService.deleteByOids(className, oids, env, runScript);
        }
    }

    /**
     * Builds the current environment; scripts run by default.
     */
    public void deleteByOids(String relClassName, List<String> oids) {
        deleteByOids(relClassName, oids, environmentBuilder.buildEnvironment());
    }

    /**
     * Builds the current environment and passes the caller's script flag on.
     */
    public void deleteByOids(String relClassName, List<String> oids, boolean runScript) {
        deleteByOids(relClassName, oids, environmentBuilder.buildEnvironment(), runScript);
    }

    /**
     * Scripts run by default with the given environment.
     */
    public void deleteByOids(String relClassName, List<String> oids, Environment env) {
        deleteByOids(relClassName, oids, env, true);
    }

    /**
     * singletonList is immutable. The deduplication in deleteObjsByOids runs only for more than
     * one oid, so this single-element list is never modified.
     */
    public void deleteByOid(String relClassName, String oid, Environment env) {
        deleteByOids(relClassName, Collections.singletonList(oid), env);
    }

    /**
     * Turns the failure map into one exception. Each message is followed by "。", in the HashMap's
     * iteration order, so with failures "A" and "B" the text is "A。B。" or "B。A。". Objects that
     * were deleted are not restored by this method.
     */
    public void deleteByOids(String relClassName, List<String> oids, Environment env, boolean runScript) {
        Map<String, String> failureOids = deleteObjsByOids(relClassName, oids, env, runScript);

        if (failureOids.size() == 0) {
            return;
        }

        String errorMsg = "";
        for (Map.Entry<String, String> failureOid : failureOids.entrySet()) {
            errorMsg += failureOid.getValue() + "。";
        }
        throw new PlatformException(errorMsg);
    }

    /**
     * Returns oid -> error message for each oid that failed; an empty map means every oid went
     * through. Each oid runs in its own try block, so one failure does not stop the rest. The
     * per-object order is: read, pre-script, BeforeDelete procedure, plugin before hook, row
     * delete, plugin delete hook, AfterDelete procedure, log.
     */
    public Map<String, String> deleteObjsByOids(String relClassName, List<String> oids, Environment env,
                                                boolean runScript) {
        if (!ruleDao.canDoClassAuthItem(env, relClassName, "DeleteObj")) {
            throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的删除权限",
                                                      relClassName));
        }

        // Only existence is checked: the name is looked up as a general class and not checked to
        // be a relation class here.
        MetaClassBO metaClassBO = metaModelService.getClassByName(relClassName);
        if (metaClassBO == null) {
            throw new PlatformException("关联类" + relClassName + "不存在");
        }

        List<Map<String, Object>> delObjs = new ArrayList<>();
        // Modifies the caller's list: duplicates are removed, and the order becomes the HashSet's
        // order. Example: [a, b, a] becomes a and b in unspecified order.
        if (oids.size() > 1) { //去重
            HashSet<String> oidset = new HashSet<>(oids);
            oids.clear();
            oids.addAll(oidset);
        }

        Map<String, String> failureOids = new HashMap<String, String>();
        // Any Exception is caught per oid, including missing objects and script, procedure or
        // plugin failures.
        for (String oid : oids) {

            try {
                long startTime = System.currentTimeMillis();

                // Read before deleting so that scripts, procedures and the log receive the full
                // old row.
                Map relObj = objectAccessService.getByOid(env, relClassName, oid);
                if (relObj == null) {
                    throw new PlatformException("关联对象" + oid + "不存在");
                }
                // The object is listed for post-scripts once it has been read, so a failure in its
                // later steps does not remove it from the post-script pass.
                delObjs.add(relObj);
                // Derived from the class metadata, so it is the same for every oid; it names the
                // table for the procedures and the row delete.
                String tableName = ModelerConvertor.classNameToTableName(metaClassBO);

                if (env != null && runScript) {
                    scriptExecuterService.executePreScript(relClassName, DefaultAction.BeforeDelete, env, em, relObj);
                }
                // Procedures run whenever an environment exists, regardless of runScript.
                if (env != null) {
                    procedureExecuterService.executeProcedure(em, DefaultAction.BeforeDelete, relObj, env,
                                                              ClassCategory.RelationClass, tableName, relClassName);
                }

                dataModelPluginManager.beforeDeleteObject(metaClassBO, oid);
                objectAccessService.deleteByOidCore(tableName, oid);
                dataModelPluginManager.onDeleteObject(metaClassBO, oid); 

                if (env != null) {
                    procedureExecuterService.executeProcedure(em, DefaultAction.AfterDelete, relObj, env,
                                                              ClassCategory.RelationClass, tableName, relClassName);
                }
                systemLogService.onCUD(env, LogType.OBJECT_DELETE,
                                       System.currentTimeMillis() - startTime, metaClassBO,
                                       relObj, null);
            } catch (Exception e) {
                // The exception message is stored as it is; a null message becomes the text "null"
                // when deleteByOids joins the failures.
                failureOids.put(oid, e.getMessage());
            }
        }

        // Post-scripts run only after all deletions. A PlatformException from one is dropped, and
        // the failure map does not report it.
        for (Map obj : delObjs) {
            try {
                if (env != null && runScript) {
                    scriptExecuterService.executePostScript(relClassName, DefaultAction.AfterDelete, env, em, obj);
                }
            } catch (PlatformException e) {
            }
        }

        return failureOids;
    }

    /**
     * Builds the current environment; scripts run and the timestamp check is off.
     */
    public List<Map<String, Object>> updateRelations(String relName, List<Map<String, Object>> relObjs) {
        return updateRelations(relName, relObjs, environmentBuilder.buildEnvironment());
    }

    /**
     * Builds the current environment; the timestamp check is off.
     */
    public List<Map<String, Object>> updateRelations(String relName, List<Map<String, Object>> relObjs,
                                                     boolean runScript) {
        return updateRelations(relName, relObjs, environmentBuilder.buildEnvironment(), runScript, false);
    }

    /**
     * Scripts run and the timestamp check is off.
     */
    public List<Map<String, Object>> updateRelations(String relName, List<Map<String, Object>> relObjs,
                                                     Environment env) {
        return updateRelations(relName, relObjs, env, true, false);
    }

    /**
     * Updates relation rows by oid. A validation pass reads each stored row, checks modification
     * times and endpoints and removes attributes the user may not edit. A write pass then stores
     * each map. The caller's maps are changed in place: class names, defaulted endpoints,
     * validated fields and audit-field removal all land in them. The returned list holds rows read
     * back after the writes.
     */
    @Transactional
    public List<Map<String, Object>> updateRelations(String relName, List<Map<String, Object>> relObjs,
                                                          Environment env, boolean runScript, boolean timeCheck) {
        /// 做类一级（元数据自带）的权限检验，防止同类中新增对象、编辑属性值、删除对象
        if (!ruleDao.canDoClassAuthItem(env, relName, "EditObjects")) {
            throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的编辑权限",
                                                      relName));
        }

        MetaRelationBO metaRelationBO = metaModelService.getRelationByName(relName);
        if (metaRelationBO == null) {
            throw new PlatformException("关联类" + relName + "不存在");
        }

        // Names of the Date and TimeStamp attributes. Their Timestamp values are turned into epoch
        // milliseconds for validation, and the set is passed to updateObjectCore.
        Set<String> timeKeys = new HashSet<String>();
        for (MetaAttributeBO metaAttributeBO : metaRelationBO.getAttributes()) {
            if (AttributeValueType.Date.toString().equals(metaAttributeBO.getValueType()) ||
                    AttributeValueType.TimeStamp.toString().equals(metaAttributeBO.getValueType())) {
                timeKeys.add(metaAttributeBO.getAttributeName());
            }
        }

        String tableName = ModelerConvertor.classNameToTableName(metaRelationBO);


        /// 获取类内属性权限
            
        Set<String> noAccessAttrs = new HashSet<String>();
        // Attributes the user may not edit are removed from the validation copy and the caller's map below.
        for (MetaAttributeBO metaAttributeBO : metaRelationBO.getAttributes()) {
            
            if (!ruleDao.canDoClassAttr(env, relName, metaAttributeBO.getAttributeName(), "EditObjects")) {
                noAccessAttrs.add(metaAttributeBO.getAttributeName());
            }
        }

        Map<String, Map<String, Object>> oldObjs = new HashMap<>();
        List<Map<String, Object>> newObjs = new ArrayList<>();
        List<Map<String, Object>> updatedObjs = new ArrayList<>();
        List<String> ids = new ArrayList<>();

        /// 检验阶段
        for (int i = 0; i < relObjs.size(); i++) {
            // relObj is a copy. The timestamp conversion affects only the copy, while the
            // attribute stripping and writes to relObjs.get(i) reach the caller's map used in
            // the write loop.
            Map<String, Object> relObj = new HashMap<>(relObjs.get(i));
            String oid = (relObj.get("oid") == null) ? null : String.valueOf(relObj.get("oid"));
            if (oid == null || oid.equals("")) {
                // This counter is 0-based, unlike the 1-based ones in the other methods, so the
                // first object is reported as object 0.
                throw new PlatformException("传入的第" + i + "个对象没有指定oid");
            }

            // The stored row serves as the baseline for the time checks, the source of default
            // endpoints, the old value in the log and the old object passed to post-scripts.
            Map<String, Object> oldObj = objectAccessService.getByOid(env,  
            		relName, oid);

            if (oldObj == null) {
                throw new PlatformException("更新失败: oid为" + oid + "的关联对象不存在");
            }

            //局部字段集合的类型转换
            for (String timeKey : timeKeys) {
                // Only Timestamp instances are converted; values already numeric or of other types
                // pass through unchanged.
                if (relObj.get(timeKey) instanceof Timestamp) {
                    relObj.put(timeKey, ((Timestamp) relObj.get(timeKey)).getTime());
                }
            }

            //检验修改时间是否和原来一致
            if (relObj.get("lastModifyTime") != null && oldObj.get("lastModifyTime") != null) {
                Long oldTime = ((Timestamp) oldObj.get("lastModifyTime")).getTime();
                if (!oldTime.equals(relObj.get("lastModifyTime"))) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    throw new PlatformException("更新失败：当前对象已于" + sdf.format(new Date(oldTime)) + "被他人修改，请刷新后重试");
                }
            }

            // The stricter mode requires a Long lastModifyTime and rejects one older than the
            // stored value. If the stored row has none, oldModifyTime stays 0 and any non-negative
            // Long passes.
            if (timeCheck) {
                Object currTime = relObj.get("lastModifyTime");
                if (currTime == null) {
                    throw new PlatformException("更新失败：oid为" + oid + "的对象没有传入修改时间");
                }
                long oldModifyTime = 0;

                if (!(currTime instanceof Long)) {
                    throw new PlatformException("更新失败：oid为" + oid + "的对象传入的修改时间格式错误");
                }

                long currModifyTime = (Long) currTime;
                Timestamp oldModifyTimestamp = (Timestamp) oldObj.get("lastModifyTime");
                if (oldModifyTimestamp != null) {
                    oldModifyTime = oldModifyTimestamp.getTime();
                }

                if (currModifyTime < oldModifyTime) {
                    throw new PlatformException("更新失败：oid为" + oid + "的对象已被修改，请刷新后重试");
                }
            }

            // _customdata from the input is copied onto the old row, so the log and the
            // post-script receive it alongside the old values.
            if (relObj.containsKey("_customdata")) {
                oldObj.put("_customdata", relObj.get("_customdata"));
            }
            oldObjs.put(oid, oldObj);

            // These writes go to the caller's map, not the copy, because the write pass reads
            // relObjs.
            relObjs.get(i).put("leftClass", metaRelationBO.getLeftClass());
            relObjs.get(i).put("rightClass", metaRelationBO.getRightClass());

            String leftOid = (String) relObj.get("leftOid");
            String rightOid = (String) relObj.get("rightOid");
            String oldLeftOid = (String) oldObj.get("leftOid");
            String oldRightOid = (String) oldObj.get("rightOid");

            // Both stored endpoints must exist, since they are the defaults and the baseline for
            // detecting a change below.
            if (oldLeftOid == null || oldRightOid == null) {
                throw new PlatformException("更新失败: oid为" + oid + "的关联对象不存在左类或右类oid");
            }

            // Only a null endpoint takes the stored value; an empty string is kept and then fails
            // the existence check below.
            if (leftOid == null) {
                leftOid = oldLeftOid;
                relObjs.get(i).put("leftOid", leftOid);
            }

            if (rightOid == null) {
                rightOid = oldRightOid;
                relObjs.get(i).put("rightOid", rightOid);
            }

            // With both endpoints unchanged, the existence and duplicate checks are skipped;
            // otherwise the duplicate query would find this row itself. Example: a row linking a-b
            // updated to a-c checks that c exists and that no a-c row exists.
            if (leftOid.equals(oldLeftOid) && rightOid.equals(oldRightOid)) {
            } else {
                if (objectAccessService.getByOid(env, metaRelationBO.
                        getLeftClass(), leftOid) == null) {
                    throw new PlatformException("更新失败： 指定的左对象不存在");
                }

                if (objectAccessService.getByOid(env, metaRelationBO.
                        getRightClass(), rightOid) == null) {
                    throw new PlatformException("更新失败： 指定的右对象不存在");
                }

                checkDuplicateRelation(relName, relObjs.get(i), env);
            }

            relObj.entrySet().removeIf(entry -> noAccessAttrs.contains(entry.getKey()));
            relObjs.get(i).keySet().removeIf(key -> noAccessAttrs.contains(key) && !"oid".equals(key));
            // The validated fields come from the copy, with times in milliseconds and forbidden
            // attributes removed, and they overwrite the matching entries in the caller's map.
            relObjs.get(i).putAll(objectAccessService.checkFieldsValid(false, metaRelationBO, relObj));
        }

        // Write pass for each map: strip creation fields and lastModifyTime, set lastModifier,
        // plugin hook, pre-script, BeforeUpdate procedure, row update, AfterUpdate procedure,
        // plugin hook, read-back, log.
        for (Map<String, Object> relObj : relObjs) {
            long startTime = System.currentTimeMillis();

            // Removing creator and createTime means an update cannot change them; lastModifyTime
            // is removed so the input time does not get written.
            relObj.remove("creator");
            relObj.remove("createTime");
            relObj.remove("lastModifyTime");
            if (env != null) {
                relObj.put("lastModifier", env.getUserOid());
            } else {
                relObj.remove("lastModifier");
            }

            dataModelPluginManager.beforeUpdateObject(metaRelationBO, relObj);
            if (env != null && runScript) {   
                scriptExecuterService.executePreScript(relName, DefaultAction.BeforeUpdate, env, em, relObj);
            }
            if (env != null) {
                procedureExecuterService.executeProcedure(em, DefaultAction.BeforeUpdate, relObj, env,
                                                          ClassCategory.RelationClass, tableName, relName);
            }

            ids.add(objectAccessService.updateObjectCore(metaRelationBO, tableName, relObj, timeKeys)); // 更新属性值

            if (env != null) {
                procedureExecuterService.executeProcedure(em, DefaultAction.AfterUpdate, relObj, env,
                                                          ClassCategory.RelationClass, tableName, relName);
            }

            dataModelPluginManager.onUpdateObject(metaRelationBO, relObj);

            // Read back straight after each write; a missing row throws and stops the maps that
            // follow.
            Map<String, Object> updatedObj = objectAccessService.getByOid(env, metaRelationBO,
                                                                          String.valueOf(relObj.get("oid")));
            if (updatedObj == null) {
                throw new PlatformException("不存在主键为" + relObj.get("oid") + "的对象");
            }
            updatedObjs.add(updatedObj);

            // The log pairs the stored row read during validation with the row read back after the
            // write.
            systemLogService.onCUD(env, LogType.OBJECT_UPDATE,
                                   System.currentTimeMillis() - startTime, metaRelationBO,
                                   oldObjs.get(String.valueOf(relObj.get("oid"))), updatedObj);
        }

        //查询对象无后置规则则直接返回查询对象的全部信息
        boolean noAfterScript = true;
        // Post-scripts also get the old row looked up by oid. The flag follows the same rules as
        // in the create methods.
        for (Map<String, Object> updatedObj : updatedObjs) {
            try {
                if (env != null && runScript) {
                    String oid = (String) updatedObj.get("oid");
                    if (scriptExecuterService.executePostScript(relName, DefaultAction.AfterUpdate, env, em,
                                                                updatedObj,
                                                                oldObjs.get(oid))) {
                        noAfterScript = false;
                    }
                }
            } catch (PlatformException e) {
                noAfterScript = true;  //异常时，依然返回NewObj
            }
        }

        if (noAfterScript) {
            return updatedObjs;
        }

        // Second read by the caller maps' oids; rows that cannot be read are skipped.
        for (Map<String, Object> relObj : relObjs) {
            Map<String, Object> newObj = objectAccessService.getByOid(env, metaRelationBO, String.valueOf(relObj.get("oid")));
            if (newObj != null) {
                newObjs.add(newObj);
            }
        }
        return newObjs;
    }

    /**
     * Scripts run and the timestamp check is off.
     */
    public List<Map<String, Object>> updateRelationsWithEntityObj(String relName,
                                                                  List<List<Map<String, Object>>> objLists,
                                                                  Environment env) {
        return updateRelationsWithEntityObj(relName, objLists, env, true, false);
    }

    /**
     * Resolves the relation by name and fails on an unknown name before delegating.
     */
    @Transactional
    public List<Map<String, Object>> updateRelationsWithEntityObj(String relName, List<List<Map<String, Object>>> objLists,
                                                                  Environment env, boolean runScript, boolean timeCheck) {
        MetaRelationBO metaRelationBO = metaModelService.getRelationByName(relName);
        if (metaRelationBO == null) {
            throw new PlatformException("关联类" + relName + "不存在");
        }
        return updateRelationsWithEntityObj(metaRelationBO, objLists, env, runScript, timeCheck);
    }

    /**
     * Builds the current environment before delegating.
     */
    public List<Map<String, Object>> updateRelationsWithEntityObj(MetaRelationBO metaRelationBO,
                                                                  List<List<Map<String, Object>>> objLists,
                                                                  boolean runScript, boolean timeCheck) {
        return updateRelationsWithEntityObj(metaRelationBO, objLists, environmentBuilder.buildEnvironment(),
                                            runScript, timeCheck);
    }

    /**
     * Each triple is [left map, right map, relation map], and the relation map is changed in place
     * (no copy). An end map carrying a non-empty oid must exist. It is updated if it has other
     * fields, and its oid becomes the new endpoint. Otherwise the relation's own leftOid or
     * rightOid is used, falling back to the stored value. Ends are never created here, and
     * end-object updates run during the validation pass.
     */
    @Transactional
    public List<Map<String, Object>> updateRelationsWithEntityObj(MetaRelationBO metaRelationBO, List<List<Map<String, Object>>> objLists,
                                                                  Environment env, boolean runScript, boolean timeCheck) {

        String relName = metaRelationBO.getClassName();
        /// 做类一级（元数据自带）的权限检验，防止同类中新增对象、编辑属性值、删除对象
        if (!ruleDao.canDoClassAuthItem(env, relName, "EditObjects")) {
            throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的编辑权限",
                                                      relName));
        }

        Set<String> timeKeys = new HashSet<String>();
        for (MetaAttributeBO metaAttributeBO : metaRelationBO.getAttributes()) {
            if (AttributeValueType.Date.toString().equals(metaAttributeBO.getValueType()) ||
                    AttributeValueType.TimeStamp.toString().equals(metaAttributeBO.getValueType())) {
                timeKeys.add(metaAttributeBO.getAttributeName());
            }
        }

        String tableName = ModelerConvertor.classNameToTableName(metaRelationBO);


        /// 获取类内属性权限
            
        Set<String> noAccessAttrs = new HashSet<String>();
        for (MetaAttributeBO metaAttributeBO : metaRelationBO.getAttributes()) {
            
            if (!ruleDao.canDoClassAttr(env, relName, metaAttributeBO.getAttributeName(), "EditObjects")) {
                noAccessAttrs.add(metaAttributeBO.getAttributeName());
            }
        }

        Map<String, Map<String, Object>> oldObjs = new HashMap<>();
        List<Map<String, Object>> newObjs = new ArrayList<>();
        List<Map<String, Object>> updatedObjs = new ArrayList<>();
        List<String> ids = new ArrayList<>();

        //预检验
        int i = 1;
        for (List<Map<String, Object>> objList : objLists) {
            // Exactly three maps, in the order left, right, relation.
            if (objList.size() != 3) {
                throw new PlatformException("输入错误，请检查是否传入了左类对象、右类对象和关联类对象信息");
            }
            Map<String, Object> leftObj = objList.get(0);
            Map<String, Object> rightObj = objList.get(1);
            Map<String, Object> relObj = objList.get(2);

            // Cast rather than String.valueOf, so a non-string relation oid fails here with a
            // ClassCastException.
            String oid = (String) relObj.get("oid");
            if (oid == null || oid.isEmpty()) {
                throw new PlatformException("传入的第" + i + "个对象没有指定关联类oid");
            }

            Map<String, Object> oldObj = objectAccessService.getByOid(env, relName, oid);
            if (oldObj == null) {
                throw new PlatformException("更新失败: oid为" + oid + "的关联对象不存在");
            }

            //局部字段集合的类型转换

            for (String timeKey : timeKeys) {
                // The conversion writes into the caller's relation map directly, since this method
                // makes no copy.
                if (relObj.get(timeKey) instanceof Timestamp) {
                    relObj.put(timeKey, ((Timestamp) relObj.get(timeKey)).getTime());
                }
            }

            //检验修改时间是否和原来一致
            if (relObj.get("lastModifyTime") != null && oldObj.get("lastModifyTime") != null) {
                // Same equality rule as in updateRelations: the input must be a Long equal to the
                // stored time in milliseconds.
                Long oldTime = ((Timestamp) oldObj.get("lastModifyTime")).getTime();
                if (!oldTime.equals(relObj.get("lastModifyTime"))) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    throw new PlatformException("更新失败：当前对象已于" + sdf.format(new Date(oldTime)) + "被他人修改，请刷新后重试");
                }
            }

            // Same stricter rule as in updateRelations: a Long is required and an older time is
            // rejected.
            if (timeCheck) {
                Object currTime = relObj.get("lastModifyTime");
                if (currTime == null) {
                    throw new PlatformException("更新失败：oid为" + oid + "的对象没有传入修改时间");
                }
                long oldModifyTime = 0;

                if (!(currTime instanceof Long)) {
                    throw new PlatformException("更新失败：oid为" + oid + "的对象传入的修改时间格式错误");
                }

                long currModifyTime = (Long) currTime;
                Timestamp oldModifyTimestamp = (Timestamp) oldObj.get("lastModifyTime");
                if (oldModifyTimestamp != null) {
                    oldModifyTime = oldModifyTimestamp.getTime();
                }

                if (currModifyTime < oldModifyTime) {
                    throw new PlatformException("更新失败：oid为" + oid + "的对象已被修改，请刷新后重试");
                }
            }

            if (relObj.containsKey("_customdata")) {
                oldObj.put("_customdata", relObj.get("_customdata"));
            }
            oldObjs.put(oid, oldObj);

            String leftClass = metaRelationBO.getLeftClass();
            String rightClass = metaRelationBO.getRightClass();
            relObj.put("leftClass", leftClass);
            relObj.put("rightClass", rightClass);
            String leftOid = (String) relObj.get("leftOid");
            String rightOid = (String) relObj.get("rightOid");
            String oldLeftOid = (String) oldObj.get("leftOid");
            String oldRightOid = (String) oldObj.get("rightOid");
            String leftObjOid = (String) leftObj.get("oid");
            String rightObjOid = (String) rightObj.get("oid");

            // Unlike updateRelations, an empty string also falls back to the stored endpoint.
            if (leftOid == null || leftOid.isEmpty()) {
                leftOid = oldLeftOid;
            }

            if (rightOid == null || rightOid.isEmpty()) {
                rightOid = oldRightOid;
            }

            List<Map<String, Object>> leftObjs = new ArrayList<>();
            leftObjs.add(leftObj);
            List<Map<String, Object>> rightObjs = new ArrayList<>();
            rightObjs.add(rightObj);

            //更新左类和右类
            if (leftObj.size() > 0 && leftObjOid != null && !leftObjOid.isEmpty()) {
                if (!objectAccessService.checkObjExistsByOid(env, leftClass, leftObjOid)) {
                    throw new PlatformException("传入的第" + i + "个关联对象的左类对象不存在");
                }
                if (leftObj.size() > 1) {
                    itemClassAccessService.updateEntityObjs(leftClass, leftObjs, env);
                }
                leftOid = leftObjOid;
            }
            relObj.put("leftOid", leftOid);

            // The right end follows the same rule: a non-empty oid in the end map overrides the
            // relation's rightOid and is updated when the map has other fields.
            if (rightObj.size() > 0 && rightObjOid != null && !rightObjOid.isEmpty()) {
                if (!objectAccessService.checkObjExistsByOid(env, rightClass, rightObjOid)) {
                    throw new PlatformException("传入的第" + i + "个关联对象的右类对象不存在");
                }
                if (rightObj.size() > 1) {
                    itemClassAccessService.updateEntityObjs(rightClass, rightObjs, env);
                }
                rightOid = rightObjOid;
            }
            relObj.put("rightOid", rightOid);

            // Self-link and duplicate checks run only when an endpoint changes; an unchanged pair
            // is the row's own and would match itself.
            if (leftOid.equals(oldLeftOid) && rightOid.equals(oldRightOid)) {
            } else {
                if (leftOid.equals(rightOid)) {
                    throw new PlatformException("更新失败：传入的第" + i + "个关联对象形成自关联");
                }
                checkDuplicateRelation(relName, relObj, env);
            }

            // Forbidden attributes are removed from the caller's map itself; there is no oid
            // exemption as in updateRelations.
            relObj.entrySet().removeIf(entry -> noAccessAttrs.contains(entry.getKey()));

            Map<String, Object> relAttrs = objectAccessService.
                    checkFieldsValid(false, metaRelationBO, relObj);

            // objList.get(2) is the same map as relObj, so this overwrites entries with the
            // validated values.
            objList.get(2).putAll(relAttrs);

            i += 1;
        }

        // Same write sequence as updateRelations, applied to the third map of each triple.
        for (List<Map<String, Object>> objList : objLists) {
            long startTime = System.currentTimeMillis();

            Map<String, Object> relObj = objList.get(2);

            relObj.remove("creator");
            relObj.remove("createTime");
            relObj.remove("lastModifyTime");
            if (env != null) {
                relObj.put("lastModifier", env.getUserOid());
            } else {
                relObj.remove("lastModifier");
            }

            dataModelPluginManager.beforeUpdateObject(metaRelationBO, relObj);
            if (env != null && runScript) {   // 如果需要运行脚本
                scriptExecuterService.executePreScript(relName, DefaultAction.BeforeUpdate, env, em, relObj);
            }
            if (env != null) {
                procedureExecuterService.executeProcedure(em, DefaultAction.BeforeUpdate, relObj, env,
                                                          ClassCategory.RelationClass, tableName, relName);
            }

            ids.add(objectAccessService.updateObjectCore(metaRelationBO, tableName, relObj, timeKeys)); // 更新属性值

            if (env != null) {
                procedureExecuterService.executeProcedure(em, DefaultAction.AfterUpdate, relObj, env,
                                                          ClassCategory.RelationClass, tableName, relName);
            }

            dataModelPluginManager.onUpdateObject(metaRelationBO, relObj);

            // Read back straight after each write; a missing row throws and stops the remaining
            // triples.
            Map<String, Object> updatedObj = objectAccessService.getByOid(env, metaRelationBO,
                                                                          String.valueOf(relObj.get("oid")));
            if (updatedObj == null) {
                throw new PlatformException("不存在主键为" + relObj.get("oid") + "的对象");
            }
            updatedObjs.add(updatedObj);

            systemLogService.onCUD(env, LogType.OBJECT_UPDATE,
                                   System.currentTimeMillis() - startTime, metaRelationBO,
                                   oldObjs.get(String.valueOf(relObj.get("oid"))), updatedObj);
        }

        //查询对象无后置规则则直接返回查询对象的全部信息
        boolean noAfterScript = true;
        // Same post-script flag rules as in updateRelations, with the old row looked up by oid.
        for (Map<String, Object> updatedObj : updatedObjs) {
            try {
                if (env != null && runScript) {
                    String oid = (String) updatedObj.get("oid");
                    if (scriptExecuterService.executePostScript(relName, DefaultAction.AfterUpdate, env, em,
                                                                updatedObj,
                                                                oldObjs.get(oid))) {
                        noAfterScript = false;
                    }
                }
            } catch (PlatformException e) {
                noAfterScript = true;  //异常时，依然返回NewObj
            }
        }

        if (noAfterScript) {
            return updatedObjs;
        }

        // Second read keyed by the relation maps' oids; rows that cannot be read are left out.
        for (List<Map<String, Object>> objList : objLists) {
            Map<String, Object> newObj = objectAccessService.getByOid(env, metaRelationBO, (String) objList.get(2).get(
                    "oid"));
            if (newObj != null) {
                newObjs.add(newObj);
            }
        }

        return newObjs;
    }

    /**
     * Reads a relation row with the current environment; a missing row throws instead of returning
     * null.
     */
    public Map<String, Object> getRelationEntityObj(String relName, String oid) {
        Map entityObj = objectAccessService.getByOid(environmentBuilder.buildEnvironment(), relName, oid);
        if (entityObj == null) {
            throw new PlatformException(String.format("关联类%s不存在%s对象", relName, oid));
        }
        return entityObj;
    }

    /**
     * The relation row must exist and hold both leftClass and leftOid. The object is then read
     * again through the map overload, which can return null if the left object itself is gone.
     */
    public Map<String, Object> getLeftEntityObj(String relName, String oid) {
        Map<String, Object> relObj = objectAccessService.getByOid(environmentBuilder.buildEnvironment(), relName, oid);
        if (relObj == null) {
            throw new PlatformException(String.format("关联类%s不存在%s对象", relName, oid));
        } else {
            String leftClass = (String) relObj.get("leftClass");
            String leftOid = (String) relObj.get("leftOid");
            if (leftClass != null && leftOid != null) {
                return getLeftEntityObj(relObj);
            } else {
                throw new PlatformException(String.format("关联对象%s(%s)不存在左类或左对象", relName, oid));
            }
        }
    }

    /**
     * No field check here: a missing leftClass or leftOid is passed to getByOid as null, and its
     * result, null included, is returned as is.
     */
    public Map<String, Object> getLeftEntityObj(Map<String, Object> relObj) {
        if (relObj == null) {
            throw new PlatformException("没有传入关联对象");
        }
        String leftClass = (String) relObj.get("leftClass");
        String leftOid = (String) relObj.get("leftOid");
        return objectAccessService.getByOid(environmentBuilder.buildEnvironment(), leftClass, leftOid);
    }

    /**
     * Mirror of getLeftEntityObj, using rightClass and rightOid.
     */
    public Map<String, Object> getRightEntityObj(String relName, String oid) {
        Map<String, Object> relObj = objectAccessService.getByOid(environmentBuilder.buildEnvironment(), relName, oid);
        if (relObj == null) {
            throw new PlatformException(String.format("关联类%s不存在%s对象", relName, oid));
        } else {
            String rightClass = (String) relObj.get("rightClass");
            String rightOid = (String) relObj.get("rightOid");
            if (rightClass != null && rightOid != null) {
                return getRightEntityObj(relObj);
            } else {
                throw new PlatformException(String.format("关联对象%s(%s)不存在右类或右对象", relName, oid));
            }
        }
    }

    /**
     * Mirror of the left map overload; the lookup result is returned unchecked.
     */
    public Map<String, Object> getRightEntityObj(Map<String, Object> relObj) {
        if (relObj == null) {
            throw new PlatformException("没有传入关联对象");
        }
        String rightClass = (String) relObj.get("rightClass");
        String rightOid = (String) relObj.get("rightOid");
        return objectAccessService.getByOid(environmentBuilder.buildEnvironment(), rightClass, rightOid);
    }

    /**
     * Merges three maps into one by prefixing keys with relation_, left_ and right_. Insertion
     * order is kept: relation entries first, then left, then right. Example: {oid: "r"} and {oid:
     * "l"} give relation_oid and left_oid. None of the three prefixes starts another, so keys from
     * different maps never collide. Each argument must be non-null.
     */
    public Map<String, Object> getFlattenedObj(Map<String, Object> relObj, Map<String, Object> leftObj,
                                               Map<String, Object> rightObj) {
        Map<String, Object> flattenedObj = new LinkedHashMap<>();
        for (Map.Entry<String, Object> each : relObj.entrySet()) {
            flattenedObj.put("relation_" + each.getKey(), each.getValue());
        }
        for (Map.Entry<String, Object> each : leftObj.entrySet()) {
            flattenedObj.put("left_" + each.getKey(), each.getValue());
        }
        for (Map.Entry<String, Object> each : rightObj.entrySet()) {
            flattenedObj.put("right_" + each.getKey(), each.getValue());
        }
        return flattenedObj;
    }

}
