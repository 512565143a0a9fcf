/*
 * Central dispatcher that fans data-model events out to the built-in PostgreSQL transformer and to
 * registered plugins, and it is itself a DataModelPlugin so callers use it like any plugin.
 * Plugins enter through register, which keeps the shared static list sorted by descending priority
 * and records which plugin owns each value type. Class creation and update run the transformer and
 * then every plugin, while deletion runs the plugins first. Attribute events and single-value
 * calls go to exactly one receiver chosen by value type. Object, query and operation events are
 * broadcast to plugins only, except that queue-class objects reach just the plugin with the queue
 * name.
 */
package edu.bratato.platform.plugins.datatype;

import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.valuetype.AttributeValueType;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class-level annotation makes every public method run in a Spring transaction when called
 * through the proxy, including the methods without their own annotation.
 */
@Transactional
@Component
public class DataModelPluginManager implements DataModelPlugin{

    static Logger logger= LoggerFactory.getLogger(DataModelPluginManager.class);

    /**
     * Static, so every instance shares it. register keeps it sorted highest priority first, and
     * every broadcast iterates it in that order.
     */
    private static List<DataModelPlugin> plugins = new Vector<>();

    /**
     * Maps a value-type name, the first element of a supported-type pair, to its owning plugin. A
     * later registration of the same name replaces the earlier owner.
     */
    private static Map<String,DataModelPlugin> typeMap = new Hashtable<>();

    /**
     * Fallback returned for unclaimed types, so getPluginByType never returns null.
     */
    static DataModelPlugin emptyPlugin = new EmptyPlugin();

    /**
     * Handles the built-in value types that are keys of AttributeValueType.getAll. It runs before
     * plugins on class creation and update, and after them on class deletion.
     */
    @Autowired
    PostgreSQLTransformer postgreSQLTransformer;

    /**
     * Logs a warning and returns emptyPlugin when no plugin claimed the type. A null type makes
     * the Hashtable lookup throw NullPointerException.
     */
    public static DataModelPlugin getPluginByType(String type){
        if(!typeMap.containsKey(type)){
            logger.warn(String.format("当前属性的数据类型为%s，请为其注册对应的数据模型插件",type));

        }
        return typeMap.getOrDefault(type,emptyPlugin);
    }

    /**
     * A linear scan stops at the first plugin whose priority is not greater than the new one's.
     * Example: with priorities [10, 5, 1], a new 5 stops at index 1, giving [10, new 5, old 5, 1],
     * so among equal priorities the most recently registered plugin runs first.
     */
    public synchronized void register(DataModelPlugin dataModelPlugin) {
        /* 读取priority，priority越大，越靠前 */
        int pos = 0;
        while (pos < plugins.size() && plugins.get(pos).getPriority() > dataModelPlugin.getPriority()) {
            pos++;
        }
        plugins.add(pos, dataModelPlugin);
        // Only the first element of each pair is used as the routing key here.
        for(Pair<String,String> valueType:dataModelPlugin.getSupportTypes()){
            // On a clash the newcomer takes ownership after a warning. The displaced plugin stays
            // in plugins and still receives every broadcast.
            if (typeMap.containsKey(valueType.getFirst())) {
                String msg=String.format("数据模型插件的属性类型有冲突：插件%s与插件%s都拥有数据类型%s。插件%s将拥有数据类型%s的所有权",
                        typeMap.get(valueType.getFirst()).getName(),dataModelPlugin.getName(),valueType.getFirst(),
                        dataModelPlugin.getName(),valueType.getFirst());
                logger.warn(msg);
            }
            typeMap.put(valueType.getFirst(), dataModelPlugin);
        }

        logger.info("Data Model Plugin: " + dataModelPlugin.getName() + " is registered successfully.");
    }

    @Override
    public String getName() {
        return "DataModelPluginManager";
    }

    @Override
    public Integer getPriority() {
        // The manager is never itself registered into plugins, so this value does not affect
        // ordering.
        return 0;
    }

    /**
     * Lists the built-in types first, then each plugin's types in priority order, and a type
     * claimed twice appears twice.
     */
    @Override
    public List<Pair<String,String>> getSupportTypes() {
        List<Pair<String,String>> types=new ArrayList<>();
        types.addAll(postgreSQLTransformer.getSupportTypes());
        for(DataModelPlugin plugin:plugins){
            types.addAll(plugin.getSupportTypes());
        }
        return types;
    }
    /**
     * Same as getSupportTypes but without the built-in transformer's types.
     */
    public List<Pair<String,String>> getPluginTypes() {
        List<Pair<String,String>> types=new ArrayList<>();
        for(DataModelPlugin plugin:plugins){
            types.addAll(plugin.getSupportTypes());
        }
        return types;
    }
    
    @Override
    @Transactional
    public void onCreateClass(MetaClassBO metaClassBO) {
        // When needTransform is false, neither the transformer nor any plugin hears about the new
        // class.
        if(metaClassBO.needTransform()){
            postgreSQLTransformer.onCreateClass(metaClassBO);
            for(DataModelPlugin plugin:plugins){
                plugin.onCreateClass(metaClassBO);
            }
        }
    }

    @Override
    @Transactional
    public void onUpdateClass(MetaClassDO oldClassDO, MetaClassDO newClassDO) {
        postgreSQLTransformer.onUpdateClass(oldClassDO,newClassDO);
        for(DataModelPlugin plugin:plugins){
            plugin.onUpdateClass(oldClassDO,newClassDO);
        }
    }

    @Override
    @Transactional
    public void onDeleteClass(MetaClassBO metaClassBO) {
        // Plugins run before the transformer here, the reverse of creation and update, so they
        // handle the class before the transformer processes its deletion.
        for(DataModelPlugin plugin:plugins){
            plugin.onDeleteClass(metaClassBO);
        }
        postgreSQLTransformer.onDeleteClass(metaClassBO);
    }

    @Override
    @Transactional
    public void onBindAttrToClass(MetaAttributeDO attributeDO, MetaClassDO metaClassDO) {
        // Built-in value types go only to the transformer. Any other type goes only to its owning
        // plugin, or to emptyPlugin with a warning.
        if(AttributeValueType.getAll().containsKey(attributeDO.getValueType())){
            postgreSQLTransformer.onBindAttrToClass(attributeDO,metaClassDO);
        }
        else getPluginByType(attributeDO.getValueType()).onBindAttrToClass(attributeDO,metaClassDO);
    }

    @Override
    @Transactional
    public void onUntieAttr(MetaAttributeDO metaAttributeDO,MetaClassDO metaClassDO) {
        if(AttributeValueType.getAll().containsKey(metaAttributeDO.getValueType())){
            postgreSQLTransformer.onUntieAttr(metaAttributeDO,metaClassDO);
        }
        else getPluginByType(metaAttributeDO.getValueType()).onUntieAttr(metaAttributeDO,metaClassDO);

    }

    @Override
    @Transactional
    public void onUpdateAttribute(MetaClassDO metaClassDO, MetaAttributeDO oldAttrDO, MetaAttributeDO newAttrDO) {
        // Routing uses the old attribute's type. A change from a built-in type to a plugin type is
        // therefore handled by the transformer alone, and the reverse change by the plugin alone.
        if(AttributeValueType.getAll().containsKey(oldAttrDO.getValueType())){
            postgreSQLTransformer.onUpdateAttribute(metaClassDO,oldAttrDO,newAttrDO);
        }
        else getPluginByType(oldAttrDO.getValueType()).onUpdateAttribute(metaClassDO,oldAttrDO,newAttrDO);
    }

    @Override
    @Transactional
    public void beforeInsertObject(MetaClassBO metaClassBO, Map<String, Object> obj) {
        // 消息队列类只交给 TyMsqQueuePlugin 处理，不改动已注册的插件列表
        List<DataModelPlugin> targets = plugins;
        if(metaClassBO.getClassName().equals("tyMsqQueueMgr")){
            // The filter builds a separate list. If no registered plugin is named exactly
            // TyMsqQueuePlugin, nothing runs for queue objects.
            targets = plugins.stream().filter(dataModelPlugin -> dataModelPlugin.getName().equals("TyMsqQueuePlugin")).collect(Collectors.toList());
        }
        // Each plugin receives the same obj map in priority order, so a later plugin sees any
        // change an earlier one made.
        targets.forEach(plugin ->{
            plugin.beforeInsertObject(metaClassBO, obj);
        });
    }

    @Override
    @Transactional
    public void onInsertObject(MetaClassBO metaClassBO, Map<String, Object> obj) {
        // Uses the same queue-class routing as beforeInsertObject, and the transformer is not
        // called for object events.
        List<DataModelPlugin> targets = plugins;
        if(metaClassBO.getClassName().equals("tyMsqQueueMgr")){
            targets = plugins.stream().filter(dataModelPlugin -> dataModelPlugin.getName().equals("TyMsqQueuePlugin")).collect(Collectors.toList());
        }
        targets.forEach(plugin ->{
            plugin.onInsertObject(metaClassBO, obj);
        });
    }

    @Override
    @Transactional
    public void beforeDeleteObject(MetaClassBO metaClassBO, String oid) {
        List<DataModelPlugin> targets = plugins;
        if(metaClassBO.getClassName().equals("tyMsqQueueMgr")){
            targets = plugins.stream().filter(dataModelPlugin -> dataModelPlugin.getName().equals("TyMsqQueuePlugin")).collect(Collectors.toList());
        }
        targets.forEach(plugin ->{
            plugin.beforeDeleteObject(metaClassBO, oid);
        });
    }

    @Override
    @Transactional
    public void onDeleteObject(MetaClassBO metaClassBO, String oid) {
        List<DataModelPlugin> targets = plugins;
        if(metaClassBO.getClassName().equals("tyMsqQueueMgr")){
            targets = plugins.stream().filter(dataModelPlugin -> dataModelPlugin.getName().equals("TyMsqQueuePlugin")).collect(Collectors.toList());
        }
        targets.forEach(plugin ->{
            plugin.onDeleteObject(metaClassBO, oid);
        });

    }

    @Override
    @Transactional
    public void beforeUpdateObject(MetaClassBO metaClassBO, Map<String, Object> obj) {
        List<DataModelPlugin> targets = plugins;
        if(metaClassBO.getClassName().equals("tyMsqQueueMgr")){
            targets = plugins.stream().filter(dataModelPlugin -> dataModelPlugin.getName().equals("TyMsqQueuePlugin")).collect(Collectors.toList());
        }
        targets.forEach(plugin ->{
            plugin.beforeUpdateObject(metaClassBO, obj);
        });

    }

    @Override
    @Transactional
    public void onUpdateObject(MetaClassBO metaClassBO, Map<String, Object> obj) {
        List<DataModelPlugin> targets = plugins;
        if(metaClassBO.getClassName().equals("tyMsqQueueMgr")){
            targets = plugins.stream().filter(dataModelPlugin -> dataModelPlugin.getName().equals("TyMsqQueuePlugin")).collect(Collectors.toList());
        }

        targets.forEach(plugin ->{
            plugin.onUpdateObject(metaClassBO, obj);
        });

    }

    /**
     * No queue-class filtering and no transformer call here. Every plugin may edit the one shared
     * sql builder, in priority order.
     */
    @Override
    public void beforeQueryExecute(MetaClassBO metaClassBO, StringBuilder sql) {
        plugins.forEach(plugin ->{
            plugin.beforeQueryExecute(metaClassBO, sql);
        });
    }

    @Override
    public void onQueryObject(MetaClassBO metaClassBO, Map<String, Object> obj) {
        plugins.forEach(plugin ->{
            plugin.onQueryObject(metaClassBO, obj);
        });
    }

    /**
     * Goes straight to the type owner, without the built-in check that the attribute hooks use. An
     * unclaimed type therefore lands on emptyPlugin with a warning.
     */
    @Override
    @Transactional
    public Object onDeleteSingleValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO,String oid) {
        return getPluginByType(metaAttributeDO.getValueType()).onDeleteSingleValue(metaClassDO, metaAttributeDO,oid);
    }

    @Override
    @Transactional
    public void onUpdateByteStreamValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO,String oid,byte[] payload, String realName){
        getPluginByType(metaAttributeDO.getValueType()).onUpdateByteStreamValue(metaClassDO, metaAttributeDO,oid,payload,realName);
    }

    @Override
    public Object onQueryCharacterStreamValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO,String oid) {
        return getPluginByType(metaAttributeDO.getValueType()).onQueryCharacterStreamValue(metaClassDO,metaAttributeDO,oid);
    }


    @Override
    public Pair<Byte[], String> onQueryByteStreamValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO, String oid) {
        return getPluginByType(metaAttributeDO.getValueType()).onQueryByteStreamValue(metaClassDO,metaAttributeDO,oid);
    }

    /**
     * Broadcast to every plugin with no class filtering, and the transformer is not involved.
     */
    @Override
    public void onExecuteOperation(String oprName, Object oprResult) {
        plugins.forEach(plugin ->{
            plugin.onExecuteOperation(oprName, oprResult);
        });
    }

    @Override
    public void onExecuteInstance(String instanceId, String oprName, Object oprResult) {
        plugins.forEach(plugin ->{
            plugin.onExecuteInstance(instanceId, oprName, oprResult);
        });
    }


}
