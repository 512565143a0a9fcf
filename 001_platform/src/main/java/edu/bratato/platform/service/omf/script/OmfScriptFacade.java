/*
 * Gives scripts run on GraalVM polyglot access to stored objects. It reads, creates, edits and
 * deletes entity and relation-class objects, and reads or writes LocalFile attribute contents,
 * returning ProxyObject or ProxyArray values a script can use directly. Most methods first resolve
 * the class through MetaModelService and reject an unknown class or a missing oid with
 * PlatformException, then hand the work to the item-class, relation or object access services.
 * Create and edit paths run a duplicate-value check before saving and turn any reported duplicates
 * into an exception. Relation helpers work on a flattened row carrying relation_oid, left_oid and
 * right_oid, and stash helpers handle files whose oid begins with "stash".
 */
package edu.bratato.platform.service.omf.script;

import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.plugins.datatype.DataModelPluginManager;
import edu.bratato.platform.plugins.datatype.LocalFilePlugin;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.bo.MetaRelationBO;
import edu.bratato.platform.service.omf.FieldValueService;
import edu.bratato.platform.service.omf.ItemClassAccessService;
import edu.bratato.platform.service.omf.ObjectAccessService;
import edu.bratato.platform.service.omf.RelationAccessService;
import edu.bratato.platform.utils.FileOperator;
import edu.bratato.platform.utils.JavaBase64Util;
import edu.bratato.platform.utils.UUIDGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.graalvm.polyglot.proxy.ProxyArray;
import org.graalvm.polyglot.proxy.ProxyObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Service;

/**
 * Spring service whose only fields are injected collaborators; the overloads that omit runScript
 * or attrNames fill in false and an empty list before reaching the full form.
 */
@Service
public class OmfScriptFacade {

    @Autowired
    ItemClassAccessService itemClassAccessService;
    @Autowired
    RelationAccessService relationAccessService;
    @Autowired
    ObjectAccessService objectAccessService;
    @Autowired
    MetaModelService metaModelService;
    /**
     * Handles byte-stream reads and writes of attribute values; getString, getByteArray and
     * setLocalFile go through it rather than touching storage directly.
     */
    @Autowired
    DataModelPluginManager dataModelPluginManager;
    /**
     * Supplies the stash directory and the on-disk paths for LocalFile values and stash files.
     */
    @Autowired
    LocalFilePlugin localFilePlugin;
    @Autowired
    FieldValueService fieldValueService;

    /**
     * A null Integer is rejected here because String.valueOf would turn it into the text "null",
     * which would pass the empty-oid check in the String overload.
     */
    public ProxyObject getByOid(Integer oid, String className) {
        if (oid == null) {
            throw new PlatformException("传入对象没有指定oid");
        }
        return getByOid(String.valueOf(oid), className);
    }


    public ProxyObject getByOid(String oid, String className) {
        return getByOid(oid, className, false);
    }

    /**
     * With flatten true, reads the flattened relation row whose relation_oid matches. Otherwise it
     * reads the stored object and, for a relation class, wraps it together with its two endpoint
     * objects. Returns null when nothing is found.
     */
    public ProxyObject getByOid(String oid, String className, boolean flatten) {
        if (oid == null || oid.isEmpty()) {
            throw new PlatformException("传入对象没有指定oid");
        }
        // The flattened query puts oid inside a quoted condition, so an oid such as 12'3 is sent
        // as 12''3.
        if (flatten == true) {
            // 转义单引号，避免oid破坏查询条件
            List<Map<String, Object>> flattened = objectAccessService.getByConditionWithEntityObj(className, String.format(" and obj.relation_oid = '%s'", oid.replace("'", "''")));
            // Only the first matching row is used; an empty result gives null rather than an
            // exception.
            return flattened.isEmpty() ? null : ProxyObject.fromMap(flattened.get(0));
        }
        Map<String, Object> obj = objectAccessService.getByOid(className, oid);
        if (obj == null) {
            return null;
        }
        // Non-relation classes return the stored map as it is; a relation class goes on below to
        // load both endpoints from the leftClass/leftOid and rightClass/rightOid fields.
        if (metaModelService.getClassCategory(className) != ClassCategory.RelationClass) {
            return ProxyObject.fromMap(obj);
        }
        // 关联类取关联点
        Map<String, Object> leftObj = objectAccessService.getByOid((String) obj.get("leftClass"), (String) obj.get("leftOid"));
        Map<String, Object> rightObj = objectAccessService.getByOid((String) obj.get("rightClass"), (String) obj.get("rightOid"));
        // The result nests three proxies, so script code reads result.relation.x, result.left.x
        // and result.right.x.
        Map<String, Object> relObjList = new HashMap<>();
        relObjList.put("relation", ProxyObject.fromMap(obj));
        relObjList.put("left", ProxyObject.fromMap(leftObj));
        relObjList.put("right", ProxyObject.fromMap(rightObj));
        return ProxyObject.fromMap(relObjList);
    }

    /**
     * Runs condition unchanged against className, as a fragment in the form used above, such as "
     * and obj.relation_oid = 'x'". Relation classes use the query that joins entity objects,
     * giving the same flattened rows as getByOid with flatten true; other classes give plain
     * object rows. An empty result gives an empty list.
     */
    public List<ProxyObject> handleQueryData(String condition, String className) {
        List<Map<String, Object>> list;
        if (metaModelService.getClassCategory(className) != ClassCategory.RelationClass) {
            list = objectAccessService.getByCondition(className, condition);
        } else {
            list = objectAccessService.getByConditionWithEntityObj(className, condition);
        }
        return list.stream().map(map -> ProxyObject.fromMap(map)).collect(Collectors.toList());
    }

    public ProxyObject create(Map<String, Object> obj, String className) {
        return create(obj, className, false, new ArrayList<>());
    }

    public ProxyObject create(Map<String, Object> obj, String className, boolean runScript) {
        return create(obj, className, runScript, new ArrayList<>());
    }

    public ProxyObject create(Map<String, Object> obj, String className, List<String> attrNames) {
        return create(obj, className, false, attrNames);
    }

    /**
     * Full create path: the class must exist and the duplicate check over attrNames must pass. The
     * object is then saved as a one-element batch and the first result is returned. Relation
     * classes go to the relation service, others to the item-class service.
     */
    public ProxyObject create(Map<String, Object> obj, String className, boolean runScript, List<String> attrNames) {
        MetaClassDO metaClassDO = metaModelService.getClassDOByName(className);
        if (metaClassDO == null) {
            throw new PlatformException(className + "类不存在");
        }
        // Runs before any write, so a duplicate aborts with an exception that names the
        // attributes, and nothing is stored.
        handleDupCheckResult(duplicateValueCheck(obj, className, attrNames));
        Map<String, Object> savedObj;
        if (metaClassDO.getClassCategory() == ClassCategory.RelationClass) {
            savedObj = relationAccessService.addRelations(className, Collections.singletonList(obj), runScript).get(0);
        } else {
            savedObj = itemClassAccessService.addEntityObjects(className, Collections.singletonList(obj), true, runScript).get(0);
        }
        // An empty map from the service is read as nothing saved and becomes null instead of an
        // empty proxy.
        if (savedObj.size() == 0) {
            return null;
        }
        return ProxyObject.fromMap(savedObj);
    }

    public ProxyObject edit(Map<String, Object> obj, String className) {
        return edit(obj, className, false, new ArrayList<>());
    }

    public ProxyObject edit(Map<String, Object> obj, String className, boolean runScript) {
        return edit(obj, className, runScript, new ArrayList<>());
    }

    public ProxyObject edit(Map<String, Object> obj, String className, List<String> attrNames) {
        return edit(obj, className, false, attrNames);
    }

    /**
     * Same sequence as create, but obj must already carry an oid, and the map is copied into a
     * HashMap before it reaches the update services.
     */
    public ProxyObject edit(Map<String, Object> obj, String className, boolean runScript, List<String> attrNames) {
        MetaClassDO metaClassDO = metaModelService.getClassDOByName(className);
        if (metaClassDO == null) {
            throw new PlatformException(className + "类不存在");
        }
        // Checked before the duplicate test, so a missing oid fails without any duplicate query
        // being run.
        if (obj.get("oid") == null) {
            throw new PlatformException("传入对象没有指定oid");
        }
        handleDupCheckResult(duplicateValueCheck(obj, className, attrNames));
        Map<String, Object> savedObj;
        if (metaClassDO.getClassCategory() == ClassCategory.RelationClass) {
            // polyglotmapToMap gives the service a new HashMap holding the same entries, separate
            // from the caller's map.
            savedObj = relationAccessService.updateRelations(className, Collections.singletonList(polyglotmapToMap(obj)), runScript).get(0);
        } else {
            savedObj = itemClassAccessService.updateEntityObjs(className, Collections.singletonList(polyglotmapToMap(obj)), runScript).get(0);
        }
        if (savedObj.size() == 0) {
            return null;
        }
        return ProxyObject.fromMap(savedObj);
    }

    /**
     * 根据条件删除对象
     *
     * @return 是否成功
     */
    public boolean deleteByCondition(String condition, String className) {
        return deleteByCondition(condition, className, false);
    }

    /**
     * 根据条件删除对象
     *
     * @return 是否成功
     */
    public boolean deleteByCondition(String condition, String className, boolean runScript) {
        //TODO: 确认非关联类的删除
        relationAccessService.deleteByCondition(className, condition, runScript);
        // Returns true whenever the call comes back; a failure shows up only as an exception from
        // the service.
        return true;
    }

    /**
     * 根据一组对象删除
     *
     * @return 是否成功
     */
    public boolean deleteObjs(List<Map<String, Object>> objs, String className) {
        return deleteObjs(objs, className, false);
    }

    /**
     * 根据一组对象删除
     *
     * @return 是否成功
     */
    public boolean deleteObjs(List<Map<String, Object>> objs, String className, boolean runScript) {
        MetaClassDO metaClassDO = metaModelService.getClassDOByName(className);
        if (metaClassDO == null) {
            throw new PlatformException(className + "类不存在");
        }
        // Collects oids from each element, skipping nulls and elements without an oid; an empty
        // list still goes to the delete call.
        List<String> deleteOids = new ArrayList<>();
        for (int i = 0; i < objs.size(); i++) {
            try {
                // Elements coming from script code may be ProxyObject, so the cast is tried first
                // and getMember reads the oid; if the element is not a ProxyObject, the cast
                // throws and the catch block reads it as a Map instead.
                ProxyObject obj = (ProxyObject) objs.get(i);
                if (obj != null && obj.getMember("oid") != null) {
                    deleteOids.add((String) obj.getMember("oid"));
                }
            } catch (Exception e) {
                Map<String, Object> obj = objs.get(i);
                if (obj != null && obj.get("oid") != null) {
                    deleteOids.add((String) obj.get("oid"));
                }
            }
        }
        if (metaClassDO.getClassCategory() == ClassCategory.RelationClass) {
            //TODO：关联类删除是否需要关联点的oid
            relationAccessService.deleteByOids(className, deleteOids,
                    runScript);
        } else {
            itemClassAccessService.deleteByOids(className, deleteOids, runScript);
        }
        return true;
    }

    /**
     * 根据对象删除
     *
     * @return 是否成功
     */
    public boolean delete(Map<String, Object> obj, String className) {
        return delete(obj, className, false);
    }

    /**
     * 根据对象删除
     *
     * @return 是否成功
     */
    public boolean delete(Map<String, Object> obj, String className, boolean runScript) {
        MetaClassDO metaClassDO = metaModelService.getClassDOByName(className);
        if (metaClassDO == null) {
            throw new PlatformException(className + "类不存在");
        }
        if (obj == null) {
            throw new PlatformException("删除的对象不存在");
        }
        if (obj.get("oid") == null) {
            throw new PlatformException("删除的对象oid未指定");
        }

        // The oid is cast to String, so an oid held as another type fails with ClassCastException
        // rather than PlatformException.
        if (metaClassDO.getClassCategory() == ClassCategory.RelationClass) {
            //TODO：关联类删除是否需要关联点的oid
            relationAccessService.deleteByOids(className, Collections.singletonList(
                    (String)obj.get("oid")), runScript);
        } else {
            itemClassAccessService.deleteByOids(className, Collections.singletonList((String)obj.get("oid")), runScript);
        }
        return true;
    }



    /**
     * handleDupCheckResult treats the returned list as attribute names; a non-empty list aborts
     * the calling create or edit.
     */
    public List<String> duplicateValueCheck(Map<String, Object> obj, String className, List<String> attrNames) {
        return objectAccessService.duplicateValueCheck(className, obj, attrNames);
    }

    public ProxyObject relCreate(Map<String, Object> obj, String className) {
        return relCreate(obj, className, false, new ArrayList<>());
    }

    public ProxyObject relCreate(Map<String, Object> obj, String className, boolean runScript) {
        return relCreate(obj, className, runScript, new ArrayList<>());
    }

    public ProxyObject relCreate(Map<String, Object> obj, String className, List<String> attrNames) {
        return relCreate(obj, className, false, attrNames);
    }

    /**
     * Creates both endpoint objects and the relation in one call, then reads the stored relation
     * back as one flattened row. getMergedObj splits obj into relationObj, leftObj and rightObj
     * maps, and getMergedAttrName splits attrNames into per-part lists under the same keys.
     */
    public ProxyObject relCreate(Map<String, Object> obj, String className, boolean runScript, List<String> attrNames) {
        MetaRelationBO metaRelationBO = metaModelService.getRelationByName(className);
        if (metaRelationBO == null) {
            throw new PlatformException("关联类" + className + "不存在");
        }
        Map<String, Object> mergedObj = objectAccessService.getMergedObj(obj);
        Map<String, Object> relationObj = (Map<String, Object>) mergedObj.get("relationObj");
        // Only the relation part is required; missing endpoints become empty maps below, so the
        // duplicate checks and the save always get non-null maps.
        if (relationObj == null) {
            throw new PlatformException("传入关联对象为空");
        }
        Map<String, Object> leftObj = (Map<String, Object>) mergedObj.get("leftObj");
        Map<String, Object> rightObj = (Map<String, Object>) mergedObj.get("rightObj");
        if (leftObj == null)
            leftObj = new HashMap<>();
        if (rightObj == null)
            rightObj = new HashMap<>();
        Map<String, List<String>> mergedAttrName = objectAccessService.getMergedAttrName(attrNames);
        // Each part is checked against its own class, and the prefix tells which part failed:
        // duplicates [code] on the left endpoint give the message 属性left_code重复.
        handleDupCheckResult(duplicateValueCheck(relationObj, className, mergedAttrName.get("relationObj")), "relation_");
        handleDupCheckResult(duplicateValueCheck(leftObj, metaRelationBO.getLeftClass(), mergedAttrName.get("leftObj")), "left_");
        handleDupCheckResult(duplicateValueCheck(rightObj, metaRelationBO.getRightClass(), mergedAttrName.get("rightObj")), "right_");
        // The list is positional (left endpoint, right endpoint, then relation), and it is sent as
        // a one-element batch.
        List<Map<String, Object>> objList = new ArrayList<>();
        objList.add(leftObj);
        objList.add(rightObj);
        objList.add(relationObj);
        Map<String, Object> resRelObj = relationAccessService.addRelationsWithEntityObj(className,
                Collections.singletonList(objList), runScript).get(0);
        // The row is fetched again by relation_oid so the script gets the joined view with
        // endpoint columns; get(0) throws IndexOutOfBoundsException if the query returns no row.
        return ProxyObject.fromMap(objectAccessService.getByConditionWithEntityObj(className, String.format(" and obj.relation_oid = '%s'",
                resRelObj.get("oid"))).get(0));
    }

    public ProxyObject relEdit(Map<String, Object> obj, String className) {
        return relEdit(obj, className, false, new ArrayList<>());
    }

    public ProxyObject relEdit(Map<String, Object> obj, String className, boolean runScript) {
        return relEdit(obj, className, runScript, new ArrayList<>());
    }

    public ProxyObject relEdit(Map<String, Object> obj, String className, List<String> attrNames) {
        return relEdit(obj, className, false, attrNames);
    }

    /**
     * Update counterpart of relCreate: the relation part must carry an oid, and the update call is
     * given the MetaRelationBO rather than the class name.
     */
    public ProxyObject relEdit(Map<String, Object> obj, String className, boolean runScript, List<String> attrNames) {
        MetaRelationBO metaRelationBO = metaModelService.getRelationByName(className);
        if (metaRelationBO == null) {
            throw new PlatformException("关联类" + className + "不存在");
        }
        Map<String, Object> mergedObj = objectAccessService.getMergedObj(obj);
        Map<String, Object> relationObj = (Map<String, Object>) mergedObj.get("relationObj");
        if (relationObj == null) {
            throw new PlatformException("传入关联对象为空");
        }
        if (relationObj.get("oid") == null) {
            throw new PlatformException("传入关联对象没有指定oid");
        }
        Map<String, Object> leftObj = (Map<String, Object>) mergedObj.get("leftObj");
        Map<String, Object> rightObj = (Map<String, Object>) mergedObj.get("rightObj");
        if (leftObj == null)
            leftObj = new HashMap<>();
        if (rightObj == null)
            rightObj = new HashMap<>();
        Map<String, List<String>> mergedAttrName = objectAccessService.getMergedAttrName(attrNames);
        handleDupCheckResult(duplicateValueCheck(relationObj, className, mergedAttrName.get("relationObj")), "relation_");
        handleDupCheckResult(duplicateValueCheck(leftObj, metaRelationBO.getLeftClass(), mergedAttrName.get("leftObj")), "left_");
        handleDupCheckResult(duplicateValueCheck(rightObj, metaRelationBO.getRightClass(), mergedAttrName.get("rightObj")), "right_");
        List<Map<String, Object>> objList = new ArrayList<>();
        objList.add(leftObj);
        objList.add(rightObj);
        objList.add(relationObj);
        Map<String, Object> resRelObj = relationAccessService.updateRelationsWithEntityObj(
                metaRelationBO,
                Collections.singletonList(objList), runScript, false).get(0);
        // Returns the refreshed flattened row for the updated relation, in the same shape
        // relCreate returns.
        return ProxyObject.fromMap(
                objectAccessService.getByConditionWithEntityObj(className, String.format(" and obj.relation_oid = '%s'",
                        resRelObj.get("oid"))).get(0));
    }

    public boolean relDelete(Map<String, Object> obj, String className) {
        return relDelete(obj, className, false);
    }

    /**
     * Expects a flattened row such as relCreate or relEdit returns: relation_oid is required,
     * while left_oid and right_oid are optional.
     */
    public boolean relDelete(Map<String, Object> obj, String className, boolean runScript) {
        MetaRelationBO metaRelationBO = metaModelService.getRelationByName(className);
        if (metaRelationBO == null) {
            throw new PlatformException("关联类" + className + "不存在");
        }
        if (obj == null) {
            throw new PlatformException("删除的对象不存在");
        }
        if (obj.get("relation_oid") == null) {
            throw new PlatformException("删除的对象oid未指定");
        }

        // The relation is deleted first, then each endpoint present in the row is deleted from its
        // own class, so passing a full row removes all three objects.
        relationAccessService.deleteByOids(className, Collections.singletonList((String) obj.get("relation_oid")), runScript);
        if (obj.get("left_oid") != null) {
            itemClassAccessService.deleteByOids(metaRelationBO.getLeftClass(), Collections.singletonList((String) obj.get("left_oid")), runScript);
        }
        if (obj.get("right_oid") != null) {
            itemClassAccessService.deleteByOids(metaRelationBO.getRightClass(), Collections.singletonList((String) obj.get("right_oid")), runScript);
        }

        return true;
    }

    //--------------以下是LocalFile相关函数------------------------------------
    public String getString(Integer oid, String className, String attrName) {
        if (oid == null) {
            throw new PlatformException("传入对象没有指定oid");
        }
        return getString(String.valueOf(oid), className, attrName);
    }

    /**
     * Reads the attribute's stored bytes through the plugin manager, unboxes the Byte[] to byte[]
     * and returns them Base64 encoded.
     */
    public String getString(String oid, String className, String attrName) {
        if (oid == null || oid.isEmpty()) {
            throw new PlatformException("传入对象没有指定oid");
        }
        Pair<Byte[], String> pair = getFilePair(oid, className, attrName);
        return JavaBase64Util.encode2String(FileOperator.toPrimitives(pair.getFirst()));
    }

    public ProxyArray getByteArray(Integer oid, String className, String attrName) {
        if (oid == null) {
            throw new PlatformException("传入对象没有指定oid");
        }
        return getByteArray(String.valueOf(oid), className, attrName);
    }

    /**
     * Returns the raw bytes without encoding, as a script array of boxed Byte values with one
     * element per byte.
     */
    public ProxyArray getByteArray(String oid, String className, String attrName) {
        if (oid == null || oid.isEmpty()) {
            throw new PlatformException("传入对象没有指定oid");
        }
        Pair<Byte[], String> pair = getFilePair(oid, className, attrName);
        return ProxyArray.fromArray((Object[]) pair.getFirst());
    }

    public String getFilePath(Integer oid, String className, String attrName) {
        if (oid == null) {
            throw new PlatformException("传入对象没有指定oid");
        }
        return getFilePath(String.valueOf(oid), className, attrName);
    }

    /**
     * Finds the path on disk of a LocalFile value without reading it. A stash oid is looked up in
     * the stash area and needs no stored object; any other oid must name an existing object of the
     * class whose file exists.
     */
    public String getFilePath(String oid, String className, String attrName) {
        if (oid == null || oid.isEmpty()) {
            throw new PlatformException("传入对象没有指定oid");
        }
        MetaClassDO metaClassDO = fieldValueService.checkClassAndAttr(className, attrName);
        MetaAttributeDO metaAttributeDO = metaModelService.getMetaAttributeDO(className, attrName);
        if (!"LocalFile".equals(metaAttributeDO.getValueType())) {
            throw new PlatformException("当前属性类型为" + metaAttributeDO.getValueType() + "，仅支持LocalFile类型的查询");
        }
        String filePath;
        // An oid beginning with stash, such as one returned by transferToStashFile, is treated as
        // a stash file regardless of className and attrName.
        if (oid.startsWith("stash")) {
            filePath = localFilePlugin.getStashFilePath(oid);
            if (!new File(filePath).exists()) {
                throw new PlatformException("暂存区文件" + oid + "不存在");
            }
        } else {
            if (objectAccessService.getByOid(metaClassDO.getClassName(), oid) == null) {
                throw new PlatformException("对象" + oid + "不存在");
            }
            filePath = localFilePlugin.getFilePath(className, attrName, oid);
            if (!new File(filePath).exists()) {
                throw new PlatformException("文件" + oid + "不存在");
            }
        }
        return filePath;
    }

    public boolean setLocalFile(Integer oid, String className, String attrName, String filePath) {
        if (oid == null) {
            throw new PlatformException("传入对象没有指定oid");
        }
        return setLocalFile(String.valueOf(oid), className, attrName, filePath);
    }

    /**
     * Reads the file at filePath and stores its bytes and file name as the attribute's value for
     * oid; the source file is left in place. Returns false only when reading the file gives null.
     */
    public boolean setLocalFile(String oid, String className, String attrName, String filePath) {
        MetaClassDO metaClassDO = metaModelService.getClassDOByName(className);
        if (metaClassDO == null) {
            throw new PlatformException("类" + className + "不存在");
        }
        if (!metaModelService.attrInClass(attrName, className)) {
            throw new PlatformException("类" + className + "不包含属性" + attrName);
        }
        MetaAttributeDO metaAttributeDO = metaModelService.getMetaAttributeDO(className, attrName);
        if (!"LocalFile".equals(metaAttributeDO.getValueType())) {
            throw new PlatformException("当前属性类型为" + metaAttributeDO.getValueType() + "，仅支持LocalFile类型属性的更新");
        }
        File file = new File(filePath);
        // isFile rejects directories as well as missing paths.
        if (!file.isFile()) {
            throw new PlatformException("文件" + filePath + "不存在");
        }
        byte[] bytes = FileOperator.getBytesFromFile(file);
        if (bytes == null) {
            return false;
        }
        dataModelPluginManager.onUpdateByteStreamValue(metaClassDO, metaAttributeDO, oid, bytes, file.getName());
        return true;
    }

    // --------------以下是暂存区相关函数-----------------------------------
    public String getString(String stashOid) {
        // Stash variant of getString: it takes no class or attribute, only a stash oid, which
        // checkStash validates first.
        checkStash(stashOid);
        Pair<Byte[], String> pair = getStashFilePair(stashOid);
        return JavaBase64Util.encode2String(FileOperator.toPrimitives(pair.getFirst()));
    }

    /**
     * Stash variant of getByteArray, returning the bytes boxed in a script array.
     */
    public ProxyArray getByteArray(String stashOid) {
        checkStash(stashOid);
        Pair<Byte[], String> pair = getStashFilePair(stashOid);
        return ProxyArray.fromArray((Object[]) pair.getFirst());
    }

    /**
     * Unlike the stash branch of getFilePath, this requires the stash prefix up front and never
     * consults a class.
     */
    public String getFilePath(String stashOid) {
        checkStash(stashOid);
        String filePath = localFilePlugin.getStashFilePath(stashOid);
        if (!new File(filePath).exists()) {
            throw new PlatformException("暂存区文件" + stashOid + "不存在");
        }
        return filePath;
    }

    /**
     * Moves a file into the stash. The content is copied to a file named by a new stash oid, the
     * original name goes into a companion .info file, and then the source is deleted. The returned
     * oid works with the stash getters above.
     */
    public String transferToStashFile(String filePath) {
        //通过文件路径创建一个stash文件
        File file = new File(filePath);
        if (!file.isFile()) {
            throw new PlatformException("文件" + filePath + "不存在");
        }
        String fileName = file.getName();
        byte[] bytes = FileOperator.getBytesFromFile(file);
        //创建暂存区文件和附属文件
        String stashOid = "stash" + UUIDGenerator.getUUID();
        File stashFile = new File(localFilePlugin.getStashDir() + File.separator + stashOid);
        File stashInfo = new File(localFilePlugin.getStashDir() + File.separator + stashOid + ".info");
        try {
            Files.write(stashFile.toPath(), bytes);
            // getBytes uses the platform default charset, so the encoding of the stored name
            // follows the JVM setting.
            Files.write(stashInfo.toPath(), fileName.getBytes());
        } catch (IOException e) {
            // The source file is deleted only once the copy is made, so a failed copy keeps it.
            throw new PlatformException(e.getMessage());
        }
        // Reached only after both writes succeed; the boolean from delete is ignored, so a source
        // that cannot be removed stays on disk and the stash oid is still returned.
        file.delete();
        return stashOid;
    }

    //--------------以下是私有方法------------------------------------------
    private void handleDupCheckResult(List<String> dupAttrs) {
        handleDupCheckResult(dupAttrs, "");
    }

    /**
     * Joins the attribute names with commas and throws one PlatformException: prefix relation_ and
     * [name, code] give 属性relation_name,code重复. A null or empty list passes without effect.
     */
    private void handleDupCheckResult(List<String> dupAttrs, String prefix) {
        if (dupAttrs != null && dupAttrs.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String attr : dupAttrs) {
                sb.append(attr).append(",");
            }
            // Strips the final comma; when sb holds only that comma, as for a single empty name,
            // it is left as it is.
            if (sb.length() > 1)
                sb.deleteCharAt(sb.length() - 1);
            throw new PlatformException("属性" + prefix + sb.toString() + "重复");
        }
    }

    /**
     * Copies entries one by one into a new HashMap; values are not deep-copied, so nested maps
     * stay shared with the caller.
     */
    private Map<String, Object> polyglotmapToMap(Map<String, Object> obj) {
        Map<String, Object> res = new HashMap<>();
        for (Map.Entry<String, Object> entry:obj.entrySet()) {
            res.put(entry.getKey(), entry.getValue());
        }
        return res;
    }

    /**
     * Checks that the class exists and contains the attribute, then asks the plugin manager for
     * the value; a null pair means no stored file and becomes an exception. Callers here read only
     * the first element, the bytes.
     */
    private Pair<Byte[], String> getFilePair(String oid, String className, String attributeName) {
        MetaClassDO metaClassDO = metaModelService.getClassDOByName(className);
        if (metaClassDO == null) {
            throw new PlatformException("类" + className + "不存在");
        }
        if (!metaModelService.attrInClass(attributeName, className)) {
            throw new PlatformException("类" + className + "不包含属性" + attributeName);
        }
        MetaAttributeDO metaAttributeDO = metaModelService.getMetaAttributeDO(className, attributeName);

        Pair<Byte[], String> pair = dataModelPluginManager.onQueryByteStreamValue(metaClassDO, metaAttributeDO, oid);
        if (pair == null) {
            throw new PlatformException(String.format("文件%s(%s)不存在", attributeName, oid));
        }
        return pair;
    }

    /**
     * A stash file belongs to no class, so the query passes a null class and a new attribute whose
     * only set property is the LocalFile value type.
     */
    private Pair<Byte[], String> getStashFilePair(String stashOid) {
        MetaAttributeDO metaAttributeDO = new MetaAttributeDO();
        metaAttributeDO.setValueType("LocalFile");
        Pair<Byte[], String> pair = dataModelPluginManager.onQueryByteStreamValue(null, metaAttributeDO, stashOid);
        if (pair == null) {
            throw new PlatformException(String.format("暂存文件%s不存在", stashOid));
        }
        return pair;
    }

    /**
     * Guards every stash getter: an empty oid and any oid without the stash prefix are both
     * rejected, and the second message points callers to the class-and-attribute overloads.
     */
    private void checkStash(String stashOid) {
        if (stashOid == null || stashOid.isEmpty()) {
            throw new PlatformException("传入对象没有指定oid");
        }
        if (!stashOid.startsWith("stash")) {
            throw new PlatformException("查询非暂存区文件，需传入类名与属性名");
        }
    }
}
