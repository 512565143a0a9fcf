/*
 * Plugin contract that adds object, query, operation and stream-value callbacks to the class and
 * attribute hooks of DataModelTransformer. DataModelPluginManager implements this contract itself
 * and keeps registered plugins ordered by getPriority, highest first. It broadcasts the object,
 * query and operation callbacks to every plugin in that order. It routes attribute hooks and
 * single-value calls to the one plugin that claimed the attribute's value type through
 * getSupportTypes. The before* hooks receive a mutable map or SQL builder that the manager passes
 * to each plugin in turn, so a later plugin sees the earlier plugins' edits.
 */
package edu.bratato.platform.plugins.datatype;

import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;

import java.util.Map;

import org.springframework.data.util.Pair;

public interface DataModelPlugin extends DataModelTransformer {

    /**
     * The manager shows this name in registration and conflict logs, and compares it by exact
     * string to pick the TyMsqQueuePlugin for queue-class objects.
     */
    String getName();

    /**
     * 返回插件优先级
     * @return 插件优先级
     */
    Integer getPriority();

    /**
     * 目标类在创建时触发事件
     *
     * @param metaClassBO
     */
    void onCreateClass(MetaClassBO metaClassBO);

    /**
     * 目标类在更新后时触发事件
     *
     * @param oldClassDO
     * @param newClassDO
     */
    void onUpdateClass(MetaClassDO oldClassDO, MetaClassDO newClassDO);

    /**
     * 目标类在删除前时触发事件
     *
     * @param metaClassBO
     */
    void onDeleteClass(MetaClassBO metaClassBO);


    /**
     * 目标操作在执行后时触发事件
     *
     * @param oprName targetClass.operationName
     * @param oprResult operation执行的返回值
     */
    void onExecuteOperation(String oprName, Object oprResult);

    /**
     * 目标类操作在执行后时触发事件
     *
     * @param instanceId
     * @param oprName targetClass.operationName
     * @param oprResult operation执行的返回值
     */
    void onExecuteInstance(String instanceId,String oprName, Object oprResult);

    /**
     * 目标属性绑定类在绑定时触发事件
     *
     * @param attributeDO
     * @param metaClassDO
     */
    void onBindAttrToClass(MetaAttributeDO attributeDO, MetaClassDO metaClassDO);

    /**
     * The manager calls this only on the plugin that owns the attribute's value type, never on all
     * plugins.
     */
    void onUntieAttr(MetaAttributeDO metaAttributeDO,MetaClassDO metaClassDO);

    /**
     * The manager routes this call by the old attribute's value type.
     */
    void onUpdateAttribute(MetaClassDO metaClassDO,MetaAttributeDO oldAttrDO,MetaAttributeDO newAttrDO);


    /**
     * The same obj instance goes to each plugin in priority order, so edits made here reach later
     * plugins and the caller.
     */
    void beforeInsertObject(MetaClassBO metaClassBO,Map<String, Object> obj);


    void onInsertObject(MetaClassBO metaClassBO,Map<String, Object> obj);


    void beforeDeleteObject(MetaClassBO metaClassBO, String oid);


    void onDeleteObject(MetaClassBO metaClassBO, String oid);


    /**
     * The manager sends this call and the stream-value calls below only to the owner of the
     * attribute's value type, and returns that owner's result.
     */
    Object onDeleteSingleValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO,String oid);


    void beforeUpdateObject(MetaClassBO metaClassBO,Map<String,Object> obj);

    void onUpdateObject(MetaClassBO metaClassBO,Map<String,Object> obj);

    void onUpdateByteStreamValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO,String oid,byte[] payload, String realName);


    /**
     * Plugins may append to or rewrite sql, and every plugin edits the one builder for a given
     * query.
     */
    void beforeQueryExecute(MetaClassBO metaClassBO,StringBuilder sql);

    void onQueryObject(MetaClassBO metaClassBO,Map<String,Object> obj);

    Object onQueryCharacterStreamValue(MetaClassDO metaClassDO,MetaAttributeDO metaAttributeDO, String oid);

    Pair<Byte[], String> onQueryByteStreamValue(MetaClassDO metaClassDO,MetaAttributeDO metaAttributeDO, String oid);



}
