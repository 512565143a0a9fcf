/*
 * Supplies a DataModelPlugin whose every hook is a no-op: it reports a fixed name, priority 0 and
 * no supported value types, ignores all class, attribute, object, query and operation events, and
 * answers each value-returning hook with null. No method reads its arguments or any state, so the
 * hooks can be called in any order, even with null arguments, without effect.
 */
package edu.bratato.platform.plugins.datatype;

import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

@Component
public class EmptyPlugin implements DataModelPlugin {
    @Override
    public String getName() {
        // A fixed literal, unlike IotdbPlugin which derives its name from the class, so renaming
        // this class leaves the reported name unchanged.
        return "EmptyPlugin";
    }

    @Override
    public Integer getPriority() {
        return 0;
    }

    @Override
    public List<Pair<String, String>> getSupportTypes() {
        // A new empty list on each call, so this plugin claims no attribute value type, and a
        // caller adding to the list changes nothing for later calls.
        return new ArrayList<>();
    }

    @Override
    public void onCreateClass(MetaClassBO metaClassBO) {

    }

    @Override
    public void onUpdateClass(MetaClassDO oldClassDO, MetaClassDO newClassDO) {

    }

    @Override
    public void onDeleteClass(MetaClassBO metaClassBO) {

    }


    @Override
    public void onBindAttrToClass(MetaAttributeDO attributeDO, MetaClassDO metaClassDO) {

    }

    @Override
    public void onUntieAttr(MetaAttributeDO metaAttributeDO, MetaClassDO metaClassDO) {

    }

    @Override
    public void onUpdateAttribute(MetaClassDO metaClassDO, MetaAttributeDO oldAttrDO, MetaAttributeDO newAttrDO) {

    }

    /**
     * Leaves the map as given, so the object goes on to be inserted unchanged.
     */
    @Override
    public void beforeInsertObject(MetaClassBO metaClassBO, Map<String, Object> obj) {

    }

    @Override
    public void onInsertObject(MetaClassBO metaClassBO, Map<String, Object> obj) {

    }

    @Override
    public void beforeDeleteObject(MetaClassBO metaClassBO, String oid) {

    }

    @Override
    public void onDeleteObject(MetaClassBO metaClassBO, String oid) {

    }

    @Override
    public Object onDeleteSingleValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO, String oid) {
        // Returns null for every attribute and oid without clearing anything.
        return null;
    }

    @Override
    public void beforeUpdateObject(MetaClassBO metaClassBO, Map<String, Object> obj) {

    }

    @Override
    public void onUpdateObject(MetaClassBO metaClassBO, Map<String, Object> obj) {

    }

    @Override
    public void onUpdateByteStreamValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO, String oid, byte[] payload, String realName) {

    }

    /**
     * The builder is not touched, so the query runs exactly as built.
     */
    @Override
    public void beforeQueryExecute(MetaClassBO metaClassBO, StringBuilder queryBuilder){

    }

    @Override
    public void onQueryObject(MetaClassBO metaClassBO, Map<String, Object> obj) {

    }

    /**
     * Null for any attribute and oid; no storage is read.
     */
    @Override
    public Object onQueryCharacterStreamValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO, String oid) {
        return null;
    }

    @Override
    public Pair<Byte[], String> onQueryByteStreamValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO, String oid) {
        return null;
    }

    @Override
    public void onExecuteOperation(String oprName, Object oprResult) {

    }

    @Override
    public void onExecuteInstance(String instanceId, String oprName, Object oprResult) {

    }
}
