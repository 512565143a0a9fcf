/*
 * Handles attributes whose value type is "Timeseries" by keeping, for each object, a string
 * binding in an extra varchar column named plt_<attribute> on the class table. Binding or creating
 * a class adds that column, and unbinding drops it. Inserting or updating an object asks
 * IotdbAccessService for a BindInfo and writes its string form by oid. Querying reads the column
 * back into the object map, and clearing a value sets it to null. Reads are limited to attributes
 * that pass the ruleDao "CommonOpAuth" check. Supported types are collected once in the
 * constructor into supportTypesSet, which every hook consults.
 */
package edu.bratato.platform.plugins.datatype;

import edu.bratato.platform.dao.modeler.impl.RuleDao;
import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.service.modeler.bo.MetaAttributeBO;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.omf.IotdbAccessService;
import edu.bratato.platform.service.omf.bo.BindInfo;
import edu.bratato.platform.utils.EnvironmentBuilder;
import edu.bratato.platform.utils.ModelerConvertor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

@Component
public class IotdbPlugin implements DataModelPlugin {
    Logger logger = LoggerFactory.getLogger(IotdbPlugin.class);
    /**
     * Holds the first element of each getSupportTypes pair, so here only "Timeseries"; hooks match
     * getValueType against it.
     */
    private Set<String> supportTypesSet = new HashSet<>();
    /**
     * Six type names, exposed only through getIotdbDataTypes; nothing in this class reads them.
     */
    private Set<String> iotdbDataTypesSet = new HashSet<>();
    /**
     * Runs the native DDL and DML on the class tables; injected after construction, so it is still
     * null while the constructor body runs.
     */
    @PersistenceContext
    EntityManager em;
    @Autowired
    IotdbAccessService iotdbAccessService;
    @Autowired
    RuleDao ruleDao;
    @Autowired
    EnvironmentBuilder environmentBuilder;

    /**
     * Registers itself before the support set is filled, and the injected fields are not yet set,
     * so the manager must not call hooks during register.
     */
    @Autowired
    public IotdbPlugin(DataModelPluginManager dataModelPluginManager) {
        dataModelPluginManager.register(this);

        // Only the type key is kept; the second element is just a display label.
        for (Pair<String, String> pair : getSupportTypes()) {
            supportTypesSet.add(pair.getFirst());
        }
        iotdbDataTypesSet.add("boolean");
        iotdbDataTypesSet.add("int32");
        iotdbDataTypesSet.add("int64");
        iotdbDataTypesSet.add("float");
        iotdbDataTypesSet.add("double");
        iotdbDataTypesSet.add("text");
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public Integer getPriority() {
        return 0;
    }

    /**
     * Returns the live set, so a caller that mutates it changes the plugin's state.
     */
    public Set<String> getIotdbDataTypes() {
        return iotdbDataTypesSet;
    }

    @Override
    public List<Pair<String, String>> getSupportTypes() {
        List<Pair<String, String>> supportTypes = new ArrayList<>();
        supportTypes.add(Pair.of("Timeseries", "时间序列"));
        return supportTypes;
    }

    public Set<String> getSupportTypesSet() {
        return supportTypesSet;
    }

    @Override
    public void onCreateClass(MetaClassBO metaClassBO) {
        // Reuses onBindAttrToClass, converting BO to DO, so each new attribute of a supported type
        // gets its plt_ column.
        for (MetaAttributeBO metaAttributeBO : metaClassBO.getAttributes()) {
            if (supportTypesSet.contains(metaAttributeBO.getValueType())) {
                MetaAttributeDO metaAttributeDO = ModelerConvertor.metaAttributeBOToDO(metaAttributeBO);
                MetaClassDO metaClassDO = ModelerConvertor.metaClassBOToDO(metaClassBO);
                onBindAttrToClass(metaAttributeDO, metaClassDO);
            }
        }
    }

    @Override
    public void onUpdateClass(MetaClassDO oldClassDO, MetaClassDO newClassDO) {

    }

    @Override
    public void onDeleteClass(MetaClassBO metaClassBO) {

    }


    @Override
    public void onBindAttrToClass(MetaAttributeDO attributeDO, MetaClassDO metaClassDO) {
        // Identifiers cannot be bound parameters, so names go straight into the SQL; for attribute
        // temp this gives "alter table <table> add plt_temp varchar(1024)".
        String sql = String.format("alter table %s add %s %s",
                ModelerConvertor.classNameToTableName(metaClassDO),
                "plt_" + attributeDO.getAttributeName(),
                "varchar(1024)");
        em.createNativeQuery(sql).executeUpdate();
    }

    @Override
    public void onUntieAttr(MetaAttributeDO metaAttributeDO, MetaClassDO metaClassDO) {
        // No value-type check here, so callers must only pass attributes whose column this plugin
        // added.
        String sql = String.format("alter table %s drop %s",
                ModelerConvertor.classNameToTableName(metaClassDO),
                "plt_" + metaAttributeDO.getAttributeName());
        em.createNativeQuery(sql).executeUpdate();
    }

    @Override
    public void onUpdateAttribute(MetaClassDO metaClassDO, MetaAttributeDO oldAttrDO, MetaAttributeDO newAttrDO) {

    }

    @Override
    public void beforeInsertObject(MetaClassBO metaClassBO, Map<String, Object> obj) {

    }

    @Override
    public void onInsertObject(MetaClassBO metaClassBO, Map<String, Object> obj) {
        // A key that is present counts even when its value is null; absent attributes keep their
        // stored binding.
        List<MetaAttributeBO> attrs = metaClassBO.getAttributes().stream().filter(
                metaAttributeBO -> supportTypesSet.contains(metaAttributeBO.getValueType()) && obj.containsKey(metaAttributeBO.getAttributeName())
        ).collect(Collectors.toList());
        if (attrs.isEmpty()) return;  //没有时序属性赋值

        String className = metaClassBO.getClassName();
        for (MetaAttributeBO attr : attrs) {
            String attrName = attr.getAttributeName();
            BindInfo bindInfo;
            try {
                // Looks up the binding from the class name, the whole object map and the attribute
                // name.
                bindInfo = iotdbAccessService.getObjAttrBindInfo(className, obj, attrName);
            } catch (Exception e) {
                // Removing the key means the caller's map no longer carries the raw value; the
                // remaining attributes are still processed.
                logger.error("Failed to get bind info for attribute {} of class {}", attrName, className, e);
                obj.remove(attrName);
                continue;
            }
            // A null binding is handled like a failure, only without logging.
            if (bindInfo == null) {
                obj.remove(attrName);
                continue;
            }
            String sql = String.format("update %s set %s = ?1 where plt_oid = ?2",
                    ModelerConvertor.classNameToTableName(metaClassBO),
                    "plt_" + attrName
            );

            em.createNativeQuery(sql)
                    .setParameter(1, bindInfo.toString())
                    .setParameter(2, String.valueOf(obj.get("oid") == null ? obj.get("plt_oid") : obj.get("oid")))
                    .executeUpdate();
        }
    }

    @Override
    public void beforeDeleteObject(MetaClassBO metaClassBO, String oid) {

    }

    @Override
    public void onDeleteObject(MetaClassBO metaClassBO, String oid) {

    }

    @Override
    public Object onDeleteSingleValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO, String oid) {
        // Other value types are left to other plugins; both paths return null.
        if (!supportTypesSet.contains(metaAttributeDO.getValueType())) {
            return null;
        }
        String sql = String.format("update %s set %s=null where plt_oid = ?1",
                ModelerConvertor.classNameToTableName(metaClassDO),
                "plt_" + metaAttributeDO.getAttributeName()
        );
        em.createNativeQuery(sql).setParameter(1, String.valueOf(oid)).executeUpdate();
        return null;
    }

    @Override
    public void beforeUpdateObject(MetaClassBO metaClassBO, Map<String, Object> obj) {

    }

    @Override
    public void onUpdateObject(MetaClassBO metaClassBO, Map<String, Object> obj) {
        // An update rewrites the binding of each supported attribute present in obj, exactly as on
        // insert.
        onInsertObject(metaClassBO, obj);
    }

    @Override
    public void onUpdateByteStreamValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO, String oid, byte[] payload, String realName) {

    }

    @Override
    public void beforeQueryExecute(MetaClassBO metaClassBO, StringBuilder queryBuilder){

    }

    @Override
    public void onQueryObject(MetaClassBO metaClassBO, Map<String, Object> obj) {
        // Attributes failing the permission check are neither removed nor filled, so obj keeps
        // whatever value it already had for them.
        List<MetaAttributeBO> attrs = metaClassBO.getAttributes().stream().filter(
                metaAttributeBO1 -> supportTypesSet.contains(metaAttributeBO1.getValueType()) &&
                        ruleDao.canDoClassAttr(environmentBuilder.buildEnvironment(), metaClassBO.getClassName(), metaAttributeBO1.getAttributeName(), "CommonOpAuth")
        ).collect(Collectors.toList());

        // Any attrs left after the permission filter need an oid; that check and all later steps
        // run only then.
        if (attrs.isEmpty()) return;

        // without an oid there is no stored row to read the bindings from
        if ((obj.get("plt_oid") == null) && (obj.get("oid") == null)) return;

        for (MetaAttributeBO attr : attrs) {
            // If the query below throws, these keys stay removed from obj.
            obj.remove(attr.getAttributeName());
        }

        // For attributes a and b this builds " plt_a as \"a\", plt_b as \"b\"" once the trailing
        // comma is removed; attrs is non-empty here, so the deletion is in range.
        StringBuilder selectPart = new StringBuilder();
        for (MetaAttributeBO metaAttributeBO : attrs) {
            selectPart.append(" ")
                    .append("plt_").append(metaAttributeBO.getAttributeName())
                    .append(" as \"").append(metaAttributeBO.getAttributeName()).append("\"")
                    .append(",");
        }
        selectPart.deleteCharAt(selectPart.length() - 1);
        String sql = String.format("select %s from %s where plt_oid = ?1",
                selectPart,
                ModelerConvertor.classNameToTableName(metaClassBO)
        );

        Query query = em.createNativeQuery(sql);
        query.setParameter(1, String.valueOf(obj.get("oid") == null ? obj.get("plt_oid") : obj.get("oid")));
        // Hibernate turns each row into a Map keyed by column alias; quoting the alias keeps the
        // attribute name's case.
        query.unwrap(SQLQuery.class).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        // getSingleResult throws under JPA unless exactly one row matches the oid.
        var fields = (Map<String, String>)query.getSingleResult();

        attrs.forEach((var attr) -> {
            // Each attribute gets back its stored BindInfo string, or null when the column is
            // null.
            obj.put(attr.getAttributeName(), fields.get(attr.getAttributeName()));
        });
    }

    //返回json
    @Override
    public Object onQueryCharacterStreamValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO, String oid) {
        // Returns a one-entry map from attribute name to stored binding, or null when the type is
        // unsupported or the permission check fails.
        String attrName = metaAttributeDO.getAttributeName();
        if (!supportTypesSet.contains(metaAttributeDO.getValueType()) ||
                !ruleDao.canDoClassAttr(environmentBuilder.buildEnvironment(), metaClassDO.getClassName(), metaAttributeDO.getAttributeName(), "CommonOpAuth")
        ) {
            return null;
        }

        StringBuilder selectPart = new StringBuilder();
        selectPart.append(" ")
                .append("plt_").append(attrName)
                .append(" as \"").append(attrName).append("\"");


        // Same single-column read as onQueryObject, keyed by the given oid; a null oid binds the
        // text "null".
        String sql = String.format("select %s from %s where plt_oid = ?1",
                selectPart,
                ModelerConvertor.classNameToTableName(metaClassDO));

        Query query = em.createNativeQuery(sql);
        query.setParameter(1, String.valueOf(oid));
        query.unwrap(SQLQuery.class).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        // Exactly one row must match, or getSingleResult throws.
        Map<String, String> fields = (Map<String, String>)query.getSingleResult();

        // A fresh map, so callers get only this attribute and not the rest of the row.
        Map<String,String> obj = new HashMap<>();
        obj.put(metaAttributeDO.getAttributeName(),fields.get(metaAttributeDO.getAttributeName()));

        return obj;
    }

    @Override
    public Pair<Byte[], String> onQueryByteStreamValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO, String oid) {
        // Byte-stream values are not handled; null for every attribute.
        return null;
    }

    @Override
    public void onExecuteOperation(String oprName, Object oprResult) {

    }

    @Override
    public void onExecuteInstance(String instanceId, String oprName, Object oprResult) {

    }
}
