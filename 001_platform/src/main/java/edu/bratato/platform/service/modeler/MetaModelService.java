/*
 * Reads and changes the platform's metadata model: classes and relation classes, attributes and
 * their bindings to classes, operation bindings per class and view, authority items and groups,
 * and data source records. Most reads go through DAO interfaces or native queries and are turned
 * into BO objects by the copy helpers near the end. getClassByName is the hub that most other
 * reads call. Writes validate names, lengths and types, write the metadata rows, and only then
 * call ModelTransformService so that the physical tables follow the model. Data sources come in
 * two kinds: meta data sources reached over JDBC, and schema-N data sources mirrored locally as
 * foreign servers through DDL built here and run by DataIntegrateService.
 */
package edu.bratato.platform.service.modeler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import edu.bratato.platform.dao.app.AppInfoDao;
import edu.bratato.platform.dao.dwf3s.DataSourceConfig;
import edu.bratato.platform.dao.itemclass.QueryOprConfigDao;
import edu.bratato.platform.dao.modeler.IAuthGro2GroDao;
import edu.bratato.platform.dao.modeler.IAuthItem2GroDao;
import edu.bratato.platform.dao.modeler.IAuthItemGroDao;
import edu.bratato.platform.dao.modeler.IAuthorityItemDao;
import edu.bratato.platform.dao.modeler.IClassToAttrDao;
import edu.bratato.platform.dao.modeler.IDataSourceDao;
import edu.bratato.platform.dao.modeler.IMetaAttributeEnDao;
import edu.bratato.platform.dao.modeler.IMetaClassDao;
import edu.bratato.platform.dao.modeler.IMetaDataSourceDao;
import edu.bratato.platform.dao.modeler.IMetaRelationDao;
import edu.bratato.platform.dao.modeler.IMetaResourceDao;
import edu.bratato.platform.dao.modeler.IOper2C2VDao;
import edu.bratato.platform.dao.modeler.IScript2ClassDao;
import edu.bratato.platform.dao.modeler.IScriptActionDao;
import edu.bratato.platform.dao.modeler.IScriptCodeDao;
import edu.bratato.platform.dao.modeler.impl.RuleDao;
import edu.bratato.platform.domain.dwf3s.DataSchema;
import edu.bratato.platform.domain.itemclass.rules.AccessRule;
import edu.bratato.platform.domain.modeler.ClassToAttributeDO;
import edu.bratato.platform.domain.modeler.DataSourceDO;
import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.valuetype.AttributeValueType;
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.plugins.datatype.DataModelPluginManager;
import edu.bratato.platform.plugins.datatype.PostgreSQLTransformer;
import edu.bratato.platform.service.app.AppInfoService;
import edu.bratato.platform.service.modeler.bo.MetaAttributeBO;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.omf.ObjectAccessService;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.service.transform.ModelTransformService;
import edu.bratato.platform.utils.EnvironmentBuilder;
import edu.bratato.platform.utils.ModelerConvertor;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.springframework.stereotype.Service;

import edu.bratato.platform.dao.dwf3s.DataSourceUtils;
import edu.bratato.platform.domain.app.AppInfoDO;
import edu.bratato.platform.domain.dwf3s.ColumnSchema;
import edu.bratato.platform.domain.dwf3s.valuetype.DataSourceType;
import edu.bratato.platform.domain.itemclass.script.Script2Class;
import edu.bratato.platform.domain.modeler.AuthGro2GroDO;
import edu.bratato.platform.domain.modeler.AuthItem2GroDO;
import edu.bratato.platform.domain.modeler.AuthItemGroDO;
import edu.bratato.platform.domain.modeler.AuthorityItemDO;
import edu.bratato.platform.domain.modeler.DataSourceColumnsDO;
import edu.bratato.platform.domain.modeler.DataSourceTablesDO;
import edu.bratato.platform.domain.modeler.MetaDataSourceDO;
import edu.bratato.platform.domain.modeler.MetaRelationDO;
import edu.bratato.platform.domain.modeler.Oper2C2VDO;
import edu.bratato.platform.service.modeler.bo.MetaClassTreeNode;
import edu.bratato.platform.service.modeler.bo.MetaOperationBO;
import edu.bratato.platform.service.modeler.bo.MetaRelationBO;
import edu.bratato.platform.service.transform.AttributeTransformChecker;
import edu.bratato.platform.utils.Base64Decoder;
import edu.bratato.platform.utils.UUIDGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.springframework.data.util.Pair;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestClientException;

/**
 * Spring singleton whose fields hold only injected collaborators and a logger, so no per-request
 * state is kept between calls and each method reads what it needs from the database again.
 */
@Service
public class MetaModelService {

    Logger logger = LoggerFactory.getLogger(MetaModelService.class);

    /**
     * Native queries against the platform's own database run through this context. Entities it
     * returns are managed, which is why password-blanking code detaches them first: otherwise the
     * null password could be flushed back.
     */
    @PersistenceContext
    EntityManager em;

    @Autowired
    IMetaDataSourceDao metaDataSourceDao;

    @Autowired
    IDataSourceDao dataSourceDao;

    @Autowired
    IMetaClassDao metaClassEnDao;

    @Autowired
    IMetaAttributeEnDao metaAttributeEnDao;

    @Autowired
    IClassToAttrDao classToAttrEnDao;

    @Autowired
    IOper2C2VDao oper2C2VDao;

    @Autowired
    IAuthorityItemDao authorityItemDao;

    @Autowired
    IAuthItemGroDao authItemGroDao;

    @Autowired
    IAuthItem2GroDao authItem2GroDao;

    @Autowired
    IAuthGro2GroDao authGro2GroDao;

    @Autowired
    IMetaResourceDao metaResourceDao;

    @Autowired
    IMetaRelationDao metaRelationDao;

    /**
     * Access rules and function checks: canDoFunc gates apps, modules and operations, and
     * canDoClassAuthItem gates an authority item within a class or app.
     */
    @Autowired
    RuleDao ruleDao;

    @Autowired
    IScriptCodeDao scriptCodeDao;

    @Autowired
    IScriptActionDao scriptActionDao;

    @Autowired
    IScript2ClassDao script2ClassDao;

    /**
     * Turns metadata changes into table DDL. Each *AndTransform method calls it after the metadata
     * write, because it reads the freshly written class back.
     */
    @Autowired
    ModelTransformService modelTransformService;

    /**
     * Used here only by updateAttributeToClass, to reset a column default after a binding's
     * default value changes.
     */
    @Autowired
    PostgreSQLTransformer postgreSQLTransformer;

    @Autowired
    QueryOprConfigDao queryOprConfigDao;

    @Autowired
    CustomViewService customViewService;

    @Autowired
    AppInfoDao appInfoDao;

    /**
     * Parses the packagePath JSON of external item classes into a column-to-display-name
     * dictionary.
     */
    @Autowired
    ObjectMapper mapper;

    /**
     * Connection settings of the platform database; getDefaultDataSource reads them again on every
     * call.
     */
    @Autowired
    DataSourceConfig dataSourceConfig;

    @Autowired
    DataModelPluginManager dataModelPluginManager;

    @Autowired
    AppInfoService appInfoService;

    /**
     * Names the local schema and foreign table for a schema-N source, creates foreign tables, and
     * runs the server DDL strings built further down.
     */
    @Autowired
    DataIntegrateService dataIntegrateService;

    @Autowired
    ObjectAccessService objectAccessService;

    /* External Entity 与外部表格相关 */

    /**
     * 拿到所有内部实体类
     */
    public List<MetaClassDO> getInternalEntities() {
        return metaClassEnDao.getInternalEntities();
    }

    public List<MetaClassDO> getExternalEntities() {
        return metaClassEnDao.getExternalEntities();
    }

    /**
     * Rebuilds the zone name a foreign table would get, '<local schema>.<foreign table>', which is
     * the same form checkAndCreateForeignTable stores, and finds external classes that already use
     * it.
     */
    public List<MetaClassDO> getExternalEntitiesByOidAndSchemaNameAndTableName(String dataSourceOid, String schemaName, String tableName) {
        DataSourceDO dataSource = getSchemaNDataSourceByOid(dataSourceOid);
        String curSchemaName = dataIntegrateService.getSchemaName(dataSource);
        String curForeignTableName = dataIntegrateService.getForeignTableName(dataSource, schemaName, tableName);
        return metaClassEnDao.getExternalEntitiesByZoneName(curSchemaName + "." + curForeignTableName);
    }

    public List<MetaClassDO> getAncestor(String className) {
        return metaClassEnDao.getAncestor(className);
    }

    public List<MetaClassDO> getChildren(String className) {
        return metaClassEnDao.getChildren(className);
    }

    /**
     * '*' stands for any class: a bare DO holding only that name is returned without touching the
     * database, so its other fields stay null.
     */
    public MetaClassDO getClassDOByName(String className) {
        if ("*".equals(className)) {
            MetaClassDO res = new MetaClassDO();
            res.setClassName(className);
            return res;
        }
        return metaClassEnDao.getMetaClassEn(className);
    }

    public MetaClassBO getClassOnlyWithCustomAttrByName(String className) {
        return getClassOnlyWithCustomAttrByName(className, false);
    }

    /**
     * customAttrOnly=true loads only attributes bound directly on this class and skips those
     * inherited from ancestors (see getCustomAttrSql).
     */
    public MetaClassBO getClassOnlyWithCustomAttrByName(String className, boolean needAccess) {
        return getClassByName(className, needAccess, false, true);
    }

    public MetaClassBO getClassByName(String className) {
        return getClassByName(className, false, false);
    }

    public MetaClassBO getClassByName(String className, boolean needAccess) {
        return getClassByName(className, needAccess, false);
    }

    /**
     * Throws PlatformException when no class row exists, whereas getClassDOByName hands back the
     * DAO result as it is.
     */
    public MetaClassBO getClassByName(String className, boolean needAccess, boolean isCreate) {
        MetaClassDO metaClassDO = metaClassEnDao.getMetaClassEn(className);
        if (metaClassDO == null) throw new PlatformException("类" + className + "不存在");
        return getClassByName(metaClassDO, needAccess, isCreate, false);
    }

    public MetaClassBO getClassByName(String className, boolean needAccess, boolean isCreate, boolean customAttrOnly) {
        MetaClassDO metaClassDO = metaClassEnDao.getMetaClassEn(className);
        if (metaClassDO == null) throw new PlatformException("类" + className + "不存在");
        return getClassByName(metaClassDO, needAccess, isCreate, customAttrOnly);
    }


    /**
     * Builds the full BO for a class. It copies the class fields, takes the attributes from one of
     * three sources, and, when needAccess is set, marks for each attribute the authorities the
     * current user lacks.
     */
    public MetaClassBO getClassByName(MetaClassDO metaClassDO, boolean needAccess, boolean isCreate, boolean customAttrOnly) {
        MetaClassBO result = new MetaClassBO();
        classEnToClass(metaClassDO, result);

        // 获得属性信息
        List<MetaAttributeBO> metaAttributeBOS = new ArrayList<>();
        // External classes read their columns live from the source database. A blank or
        // placeholder oid means the platform database, so the oid carried by the built default
        // source is passed instead. throwException=true makes schema errors surface rather than
        // yielding an empty list.
        boolean isExternal = metaClassDO.getClassCategory() == ClassCategory.ExternalItemClass;
        if (isExternal) {
            metaAttributeBOS = getAttributesOfExternalItemClass(metaClassDO, isDefaultDataSource(metaClassDO.getDataSourceOid()) ? getDefaultDataSource().getOid() : metaClassDO.getDataSourceOid(), true);
        } else if (isCreate) {
            // Create paths call this with isCreate=true before ModelTransformService builds the
            // table. Every bound attribute, inherited ones included, is returned without the
            // column check below, which would find no columns yet.
            metaAttributeBOS = getAttributesOfClass(metaClassDO.getClassName());
        } else {
            final List<MetaAttributeBO> attributes = getAttributesOfClass(metaClassDO.getClassName(), customAttrOnly);
            // Lower-cased column names of the class table in schema public. Attribute X maps to
            // column plt_<x lower-cased>.
            Set<String> columnSet = getColumnSetByClass(metaClassDO);
            for (MetaAttributeBO metaAttributeBO : attributes) {
                String attributeName = metaAttributeBO.getAttributeName();
                // For example, attribute orderNo is kept only if column plt_orderno exists. A
                // bound attribute with no column is dropped from the result. Its binding row is
                // deleted only when the attribute is not a system attribute and the class is a
                // leaf and not a system class, so this read can delete rows.
                if (columnSet.contains("plt_" + attributeName.toLowerCase())) {
                    metaAttributeBOS.add(metaAttributeBO);
                } else if (!isSysAttr(attributeName) && !hasChildren(metaClassDO.getClassName()) && !isSystem(metaClassDO.getClassName())) {
                    /* 表中没有该属性对应的列, 删除类与属性的绑定关系 */
                    logger.info(String.format("deleteAttrToClass className: %s, attributeName: %s", metaClassDO.getClassName(), attributeName));
                    classToAttrEnDao.deleteAttrToClass(metaClassDO.getClassName(), attributeName);
                }
            }
        }

        // needAccess adds restrictedAccess to each attribute for the calling user. Building the
        // environment here ties the result to the current request.
        if (needAccess) {
            // 获得需要访问控制的属性
            Environment environment = environmentBuilder.buildEnvironment();
            if (environment == null) {
                // 匿名用户因为没有环境变量，所以不能获取属性信息
                logger.error("当前用户为匿名用户，无法查看类" + metaClassDO.getClassName() + "的属性");
                result.setAttributes(new ArrayList<>());
                return result;
            }
            // 先获取所有rule
            String uid = environment.getUserOid();
            // Keeps only the user's rules whose class is this class. Rules on other classes, or
            // rules for other users, play no part.
            List<AccessRule> rulesOfClass = ruleDao.getRuleByUser(uid).stream().filter(rule -> metaClassDO.getClassName().equals(rule.getClassName())).collect(Collectors.toList());
            metaAttributeBOS.forEach(metaAttributeBO1 -> {
                // 过滤出该属性及其权限
                List<AccessRule> rulesOfClassAttr = rulesOfClass.stream().filter(rule -> metaAttributeBO1.getAttributeName().equals(rule.getAttrName())).collect(Collectors.toList());
                // 属性的每个权限的true/false
                Map<String, Boolean> authToAccess = new HashMap<>();
                Map<String, Integer> authToPriority = new HashMap<>();
                // 判断该属性每个权限是否restrict
                rulesOfClassAttr.forEach(rule -> {
                    // Per authority, the rule with the highest level wins, and on equal levels the
                    // first one seen stays. An authority counts as allowed only when the winning
                    // rule's condition id is AlwaysTrue. Example: (read, level 1, AlwaysTrue)
                    // followed by (read, level 3, any other condition) leaves read=false.
                    if (authToAccess.get(rule.getAuthority()) == null || rule.getLevel() > authToPriority.get(rule.getAuthority())) {
                        authToAccess.put(rule.getAuthority(), rule.getConditionId().equals("AlwaysTrue"));
                        authToPriority.put(rule.getAuthority(), rule.getLevel());
                    }
                });
                // Lists the authorities whose winning rule is not AlwaysTrue. An authority with no
                // rule for the attribute is not listed, so absence of rules means no restriction.
                List<String> restrictedAccess = new ArrayList<>();
                authToAccess.forEach((key, value) -> {
                    if (!value) {
                        restrictedAccess.add(key);
                    }
                });
                metaAttributeBO1.setRestrictedAccess(restrictedAccess);
            });
        }

        /* 设置该类属性信息 */
        result.setAttributes(metaAttributeBOS);

        return result;
    }

    private List<MetaAttributeBO> getAttributesOfExternalItemClass(MetaClassDO metaClassDO, String dataSourceOid) {
        return getAttributesOfExternalItemClass(metaClassDO, dataSourceOid, false);
    }

    /**
     * Reads the live column list, then keeps only the columns selected for this class. packagePath
     * is JSON holding column-to-display-name entries and a '<prefix>__attributes' list of selected
     * column names.
     */
    private List<MetaAttributeBO> getAttributesOfExternalItemClass(MetaClassDO metaClassDO, String dataSourceOid, boolean throwException) {
        try {
            // Plain external sources are read over their own JDBC connection. Schema-N and default
            // sources are read from the platform database's catalog through the EntityManager.
            DataSchema dataSchema = isExtDataSource(dataSourceOid) ? getExtTableSchema(dataSourceOid, ModelerConvertor.classNameToTableName(metaClassDO)) : getExtTableSchemaOfSchemaNDataSource(dataSourceOid, ModelerConvertor.classNameToTableName(metaClassDO));
            // The same JSON is parsed twice: here as a flat map for display names, and below with
            // fastjson to read the selected-column list.
            Map<String, String> dict = mapper.readValue(metaClassDO.getPackagePath(), Map.class);
            List<MetaAttributeBO> metaAttributeBOS = new ArrayList<>();

            JSONObject jsonObject = JSON.parseObject(metaClassDO.getPackagePath());
            // The prefix is the class's data source oid, or the fixed default-source label when
            // the oid is null or empty. For example, oid abc gives the key abc__attributes.
            String prefix = metaClassDO.getDataSourceOid() == null || metaClassDO.getDataSourceOid().equals("") ? "默认PG数据源" : metaClassDO.getDataSourceOid();
            String key = String.format("%s__attributes", prefix);
            // A missing key yields an empty list, so the class then shows no attributes at all.
            List<String> attributes = jsonObject.get(key) == null ? new ArrayList<>() : (List<String>) jsonObject.get(key);

            dataSchema.getColumnSchemaList().forEach(columnSchema -> {
                if (attributes.contains(columnSchema.getColumnName())) {
                    MetaAttributeBO metaAttributeBO = new MetaAttributeBO();
                    String attributeName = columnSchema.getColumnName();
                    metaAttributeBO.setClassName(metaClassDO.getClassName());
                    metaAttributeBO.setAttributeName(attributeName);
                    metaAttributeBO.setId(attributeName);
                    metaAttributeBO.setValueType(columnSchema.getAttributeValueType().toString());
                    metaAttributeBO.setNullable(columnSchema.isNull());
                    metaAttributeBO.setIsPrimaryKey(columnSchema.isPrimaryKey());
                    // The default expressions now() and statement_timestamp() on Date/TimeStamp
                    // columns are shown as the same current-time label that checkAttributesLegal
                    // stores.
                    if ((columnSchema.getAttributeValueType().equals(AttributeValueType.Date) || columnSchema.getAttributeValueType().equals(AttributeValueType.TimeStamp)) && ("statement_timestamp()".equals(columnSchema.getDefaultValue()) || "now()".equals(columnSchema.getDefaultValue()))) {
                        metaAttributeBO.setDefaultValue("当前时间");
                    } else {
                        metaAttributeBO.setDefaultValue(columnSchema.getDefaultValue());
                    }
                    metaAttributeBO.setDisplayName(dict.getOrDefault(attributeName, attributeName));
                    metaAttributeBO.setValueLength(columnSchema.getLength());
                    metaAttributeBOS.add(metaAttributeBO);
                }
            });
            return metaAttributeBOS;
        } catch (Exception e) {
            if (throwException) {
                throw new PlatformException(e.getMessage());
            }
            logger.error("", e);
            return new ArrayList<>();
        }
    }

    private List<MetaAttributeBO> getAttributesOfClass(String className) {
        return getAttributesOfClass(className, false);
    }

    /**
     * Runs one of two native queries with :className bound and maps each row to
     * ClassToAttributeDO. The rows come ordered by plt_order and then by modify time, and that
     * order is the attribute order callers see.
     */
    private List<MetaAttributeBO> getAttributesOfClass(String className, boolean customAttrOnly) {
        String sql = getAllAttrSql();
        if (customAttrOnly) {
            sql = getCustomAttrSql();
        }
        // The entity-typed native query needs every column that ClassToAttributeDO maps;
        // getSelectConcat provides that list.
        List<ClassToAttributeDO> classToAttributeDOS = em.createNativeQuery(sql, ClassToAttributeDO.class).setParameter("className", className).getResultList();
        List<MetaAttributeBO> metaAttributeBOS = new ArrayList<>();
        for (ClassToAttributeDO classToAttributeDO : classToAttributeDOS) {
            MetaAttributeBO metaAttributeBO = new MetaAttributeBO();
            metaAttributeBO.setId(classToAttributeDO.getId());
            metaAttributeBO.setAttributeName(classToAttributeDO.getAttributeName());
            metaAttributeBO.setDisplayName(classToAttributeDO.getDisplayName());
            metaAttributeBO.setValueType(classToAttributeDO.getValueType());
            metaAttributeBO.setValueLength(classToAttributeDO.getValueLength());
            if ((AttributeValueType.Date.toString().equals(metaAttributeBO.getValueType()) || AttributeValueType.TimeStamp.toString().equals(metaAttributeBO.getValueType())) && ("statement_timestamp()".equals(classToAttributeDO.getDefaultValue()) || "now()".equals(classToAttributeDO.getDefaultValue()))) {
                metaAttributeBO.setDefaultValue("当前时间");
            } else {
                metaAttributeBO.setDefaultValue(classToAttributeDO.getDefaultValue());
            }
            metaAttributeBO.setClassName(classToAttributeDO.getClassName());
            // Only the attribute named exactly oid is flagged as primary key here, whatever the
            // binding row's own primary key column holds.
            metaAttributeBO.setIsPrimaryKey("oid".equals(classToAttributeDO.getAttributeName()));
            metaAttributeBO.setNullable(classToAttributeDO.getNullable());
            metaAttributeBO.setVisible(classToAttributeDO.getVisible());
            metaAttributeBO.setEditable(classToAttributeDO.getEditable());
            metaAttributeBO.setIsUnique(classToAttributeDO.getIsUnique());
            metaAttributeBO.setViewControl(classToAttributeDO.getViewControl());
            metaAttributeBO.setAttributeCategory(classToAttributeDO.getAttributeCategory());
            metaAttributeBO.setDefaultComponent(classToAttributeDO.getDefaultComponent());
            metaAttributeBO.setAttrDict(classToAttributeDO.getAttrDict());
            /* 设置表单表格相关 */
            metaAttributeBO.setIsInForm(classToAttributeDO.getIsInForm());
            metaAttributeBO.setIsInTable(classToAttributeDO.getIsInTable());
            metaAttributeBO.setIsInQueryBox(classToAttributeDO.getIsInQueryBox());
            metaAttributeBO.setQueryBoxDisplayType(classToAttributeDO.getQueryBoxDisplayType());
            metaAttributeBO.setOrder(classToAttributeDO.getOrder());
            metaAttributeBO.setNote(classToAttributeDO.getNote());
            metaAttributeBOS.add(metaAttributeBO);
        }
        return metaAttributeBOS;
    }

    /**
     * Unlike the BO path, every column is returned with no packagePath filter, and default values
     * are normalized by the resource DAO's setDefaultValue.
     */
    public List<MetaAttributeDO> getExtTableColumnsDetail(String dataSourceOid, String tableName) {
        DataSchema dataSchema = isExtDataSource(dataSourceOid) ? getExtTableSchema(dataSourceOid, tableName) : getExtTableSchemaOfSchemaNDataSource(dataSourceOid, tableName);
        List<MetaAttributeDO> columnDetailList = new ArrayList<>();
        dataSchema.getColumnSchemaList().forEach(columnSchema -> {
            MetaAttributeDO metaAttributeDO = new MetaAttributeDO();
            metaAttributeDO.setAttributeName(columnSchema.getColumnName());
            metaAttributeDO.setId(columnSchema.getColumnName());
            metaAttributeDO.setValueType(columnSchema.getAttributeValueType().toString());
            metaAttributeDO.setNullable(columnSchema.isNull());
            metaAttributeDO.setIsPrimaryKey(columnSchema.isPrimaryKey());
            metaAttributeDO.setIsIdentity(columnSchema.isIdentity());
            metaAttributeDO.setValueLength(columnSchema.getLength());
            metaResourceDao.setDefaultValue(metaAttributeDO, columnSchema.getAttributeValueType(), columnSchema.getDefaultValue());
            columnDetailList.add(metaAttributeDO);
        });
        return columnDetailList;
    }

    /**
     * Returns null for an unknown class instead of throwing.
     */
    public ClassCategory getClassCategory(String className) {
        MetaClassDO metaClassDO = metaClassEnDao.getMetaClassEn(className);
        if (metaClassDO == null) return null;
        return metaClassDO.getClassCategory();
    }


    /**
     * 获取所有Item类的className
     */
    public List<String> getAllItemClassNames() {

        // Only ItemClass and ExternalItemClass rows are returned. Relation, operation and module
        // classes are excluded.
        return em.createNativeQuery("select PLT_className from PLT_MDL_MetaClass where plt_classcategory='ItemClass' or plt_classcategory='ExternalItemClass'").getResultList();

    }

    /**
     * 获取所有Relation类的className
     */
    public List<String> getAllRelationClassNames() {

        return em.createNativeQuery("select PLT_className from PLT_MDL_MetaClass where plt_classcategory='RelationClass'").getResultList();

    }

    /**
     * 获取所有item类的className和displayName
     */
    public List<Map<String, String>> getAllItemClassNameAndDisplayName() {

        // ALIAS_TO_ENTITY_MAP turns each row into a map keyed by column alias, here plt_classname
        // and plt_displayname. Only direct children of IdItem are listed, so deeper item classes
        // are missing.
        Query query = em.createNativeQuery("select plt_classname, plt_displayname from PLT_MDL_MetaClass where (plt_classcategory='ItemClass' or plt_classcategory='ExternalItemClass') and plt_parentclass='IdItem'");
        ((SQLQuery) query.unwrap(SQLQuery.class)).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

        return query.getResultList();

    }

    /**
     * 获取所有relation类的className和displayName
     */
    public List<Map<String, String>> getAllRelationClassNameAndDisplayName() {

        // Same row-to-map transform, limited to relation classes whose parent is Relation.
        Query query = em.createNativeQuery("select plt_classname, plt_displayname from PLT_MDL_MetaClass where plt_classcategory='RelationClass' and plt_parentclass='Relation'");
        ((SQLQuery) query.unwrap(SQLQuery.class)).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

        return query.getResultList();

    }

    /**
     * 获取某类的根类
     */
    public MetaClassDO getRoot(String className) {
        // Takes the last element of the ancestor list as the root. An empty or null list, or any
        // exception from the DAO, gives null.
        try {
            List<MetaClassDO> ancestorList = metaClassEnDao.getAncestor(className);
            if (ancestorList == null || ancestorList.size() == 0) {
                return null;
            }
            return ancestorList.get(ancestorList.size() - 1);
        } catch (Exception e) {
            return null;
        }
    }

    /* 根据类名和属性名返回属性对象 */

    public MetaAttributeDO getAttrByClassNameAndAttrName(String className, String attrName) {
        // Checks that the class exists, then that the binding exists. The result is built from the
        // binding row's own columns, not from the global attribute record, so class-level
        // overrides show.
        MetaClassDO metaClassDO = getClassDOByName(className);
        if (metaClassDO == null) throw new PlatformException("类" + className + "不存在");
        ClassToAttributeDO classToAttributeDO = getClassToAttributeDO(className, attrName);
        if (classToAttributeDO == null)
            throw new PlatformException(String.format("类%s未绑定%s属性", className, attrName));
        return extractAttribute(classToAttributeDO);
    }

    /**
     * Builds the current user's environment. It can be null for anonymous callers, which
     * getClassByName checks.
     */
    @Autowired
    EnvironmentBuilder environmentBuilder;


    /**
     * Builds an unsaved binding row from a global attribute record, with a note naming the
     * attribute it was bound from. A null argument gives null.
     */
    private ClassToAttributeDO getClassToAttributeDO(MetaClassDO metaClassDO, MetaAttributeDO attribute) {
        if(attribute == null || metaClassDO == null) return null;
        ClassToAttributeDO classToAttributeDO = new ClassToAttributeDO();
        classToAttributeDO.setClassName(metaClassDO.getClassName());
        classToAttributeDO.setAttributeName(attribute.getAttributeName());
        classToAttributeDO.setDefaultValue(attribute.getDefaultValue());
        classToAttributeDO.setDisplayName(attribute.getDisplayName());
        classToAttributeDO.setNullable(attribute.getNullable());
        classToAttributeDO.setValueLength(attribute.getValueLength());
        classToAttributeDO.setAttributeCategory(attribute.getAttributeCategory());
        classToAttributeDO.setValueType(attribute.getValueType());
        classToAttributeDO.setIsPrimaryKey(attribute.getIsPrimaryKey());
        classToAttributeDO.setIsIdentity(attribute.getIsIdentity());
        classToAttributeDO.setNote("从属性库中绑定属性"+attribute.getAttributeName());
        return classToAttributeDO;
    }

    /**
     * Looks only in schema public and compares table names lower-cased, so a table name stored in
     * any case matches.
     */
    private Set<String> getColumnSetByClass(MetaClassDO metaClassDO) {
        //将得到的结果放到一个List中
        String tableName = ModelerConvertor.classNameToTableName(metaClassDO);
        List columns = em.createNativeQuery("select column_name from information_schema.columns where table_schema = 'public' and lower(table_name) = ?1")
                .setParameter(1, tableName.toLowerCase()).getResultList();
        Set<String> columnSet = new HashSet<String>(columns);
        return columnSet;
    }


    public ClassToAttributeDO getClassToAttributeDO(String className, String attrName) {
        if (classToAttrEnDao != null) {
            ClassToAttributeDO result = classToAttrEnDao.getAttrToClass(className, attrName);
            return result;
        }
        return null;
    }

    /**
     * Tries the global attribute library first. Only when the name is absent there does it fall
     * back to the class binding, which throws if the class or the binding is missing.
     */
    public MetaAttributeDO getMetaAttributeDO(String className, String attrName) {
        MetaAttributeDO metaAttributeDO = metaAttributeEnDao.getMetaAttributeEn(attrName);
        if (metaAttributeDO == null) {
            metaAttributeDO = getAttrByClassNameAndAttrName(className, attrName);
        }
        return metaAttributeDO;
    }

    public MetaAttributeDO getMetaAttributeEn(String attrName) {
        MetaAttributeDO mae = metaAttributeEnDao.getMetaAttributeEn(attrName);
        return mae;
    }

    public List<MetaAttributeDO> getAllMetaAttributeEn() {
        List<MetaAttributeDO> result = metaAttributeEnDao.getAllMetaAttributeEn();
        return result;
    }


    public List<MetaClassDO> getAllMetaClassEn() {
        List<MetaClassDO> result = metaClassEnDao.getAllMetaClassEn();
        return result;
    }

    public List<MetaAttributeDO> getSameAttr(String className1, String className2) {
        return classToAttrEnDao.getSameAttr(className1, className2);
    }

    public List<MetaAttributeDO> getAllMetaAttributeEn(int startIndex, int pageSize) {
        return metaAttributeEnDao.getAllMetaAttributeEn(startIndex, pageSize);
    }

    /**
     * A null or empty keyword lists everything for the page instead of filtering.
     */
    public List<MetaAttributeDO> blurQueryAttrEntityByName(String keyword, int startIndex, int pageSize) {
        if (keyword == null || keyword.equals("")) {
            return getAllMetaAttributeEn(startIndex, pageSize);
        } else {
            return metaAttributeEnDao.blurQueryMetaAttrByKeyWord(keyword, startIndex, pageSize);
        }
    }

    /**
     * A null name counts all attributes. Any other value, the empty string included, goes to the
     * filtered count.
     */
    public int getAttrCount(String name) {
        if (name == null) {
            return metaAttributeEnDao.getAttrCount();
        } else {
            return metaAttributeEnDao.getAttrCount(name);
        }
    }

    public List<MetaClassDO> getAllMetaOprEn() {
        IMetaClassDao MCEManager = metaClassEnDao;
        List<MetaClassDO> result = MCEManager.getAllMetaOprEn();
        return result;
    }

    /**
     * Several classes can share a display name; only the first row the DAO returns is used.
     */
    public MetaClassDO getClassEntityByDisplay(String displayName) {
        List<MetaClassDO> result = metaClassEnDao.getByDisplayName(displayName);
        if (result.isEmpty()) {
            return null;
        }
        return result.get(0);
    }

    /**
     * Depth-first recursive build. Each level queries its children again, so the number of queries
     * equals the number of classes in the subtree.
     */
    public MetaClassTreeNode getTreeByRoot(String rootClassName) {
        MetaClassTreeNode root = new MetaClassTreeNode();
        MetaClassDO rootClassEntity = getClassDOByName(rootClassName);
        root.setLabel(rootClassEntity.getDisplayName());
        root.setClassName(rootClassEntity.getClassName());
        root.setClassCategory(rootClassEntity.getClassCategory());
        List<MetaClassDO> children = getChildren(rootClassName);
        for (MetaClassDO child : children) {
            root.getChildren().add(getTreeByRoot(child.getClassName()));
        }
        // Leaves end with children set to null instead of an empty list.
        if (root.getChildren().isEmpty()) {
            root.setChildren(null);
        }
        return root;
    }





    /**
     * For each relation: validate it, require its table name to be free, write the metadata
     * through addRelation (which also checks the name pattern), then build the table. A runtime
     * exception from any relation rolls back the whole batch.
     */
    @Transactional
    public List<String> addRelationsAndTransform(List<? extends MetaRelationBO> metaRelationBOs, boolean useOwnOid) {
        List<String> names = new ArrayList<String>();
        for (MetaRelationBO metaRelationBO : metaRelationBOs) {
            checkRelationLegal(metaRelationBO);
            String tableName = ModelerConvertor.classNameToTableName(metaRelationBO);
            checkTableExists(tableName, true);
            names.add(addRelation(metaRelationBO, useOwnOid).getClassName());
            // Runs after the metadata insert, because getClassByName must find the class row;
            // isCreate=true avoids the column check against a table that does not exist yet.
            modelTransformService.onCreateClass(getClassByName(metaRelationBO.getClassName(),false,true));
        }
        return names;
    }

    /**
     * Same as addRelationsAndTransform but without the class-name pattern check.
     */
    @Transactional
    public List<String> addRelationsAndTransformWithoutNameCheck(List<? extends MetaRelationBO> metaRelationBOs, boolean useOwnOid) {
        List<String> names = new ArrayList<String>();
        for (MetaRelationBO metaRelationBO : metaRelationBOs) {
            checkRelationLegal(metaRelationBO);
            String tableName = ModelerConvertor.classNameToTableName(metaRelationBO);
            checkTableExists(tableName, true);
            names.add(addRelationWithoutNameCheck(metaRelationBO, useOwnOid).getClassName());
            modelTransformService.onCreateClass(getClassByName(metaRelationBO.getClassName(),false,true));
        }
        return names;
    }


    /**
     * Null and empty names are rejected before the pattern [A-Za-z][A-Za-z0-9]* is applied. For
     * example, Order2Item passes, while 2Order and order_item fail.
     */
    @Transactional
    public MetaRelationBO addRelation(MetaRelationBO mr, boolean useOwnOid) {
        if (mr.getClassName() == null) {
            throw new RestClientException("类名不能为null");
        } else if (mr.getClassName().equals("")) {
            throw new RestClientException("类名不能为空串");
        }
        checkClassNamePatternValid(mr.getClassName());
        return addRelationWithoutNameCheck(mr, useOwnOid);
    }

    /**
     * Writes the class row first, then the relation row under the same id. getRelationByName later
     * finds the relation row by that shared id.
     */
    @Transactional
    public MetaRelationBO addRelationWithoutNameCheck(MetaRelationBO mr, boolean useOwnOid) {
        //类名不能是已存在类名
        if (metaClassEnDao.hasClass(mr.getClassName())) {
            throw new RestClientException("类名" + mr.getClassName() + "已存在, 请更换类名");
        }

        // Forces the category so the class row is stored as a relation class whatever the caller
        // sent.
        mr.setClassCategory(ClassCategory.RelationClass);
        MetaClassBO mc = addClassWithoutNameCheck(mr, useOwnOid);
        if (mc == null) {
            return null;
        }
        // Copies the generated class id back into the BO so that the relation row and the returned
        // BO carry it.
        MetaRelationDO mre = new MetaRelationDO();
        mr.setId(mc.getId());
        mre.setClassName(mr.getClassName());
        mre.setId(mr.getId());
        mre.setLeftClass(mr.getLeftClass());
        mre.setLeftRole(mr.getLeftRole());
        mre.setRightClass(mr.getRightClass());
        mre.setRightRole(mr.getRightRole());
        metaRelationDao.createMetaRelationEntity(mre);

        return mr;
    }


    /**
     * Validates the relation, checks the table, updates the metadata, then asks the transform to
     * change the table from the old definition to the new one.
     */
    @Transactional
    public void updateRelationAndTransform(MetaRelationBO metaRelationBO) {
        checkRelationLegal(metaRelationBO);
        MetaClassDO oldClassDO = getClassDOByName(metaRelationBO.getClassName());
        if (oldClassDO == null) {
            throw new PlatformException("类" + metaRelationBO.getClassName() + "不存在");
        }
        // The old row is detached so it keeps its values from before the update and can be passed
        // to onUpdateClass as the before state. If the zone name changed, the new table name must
        // be free; otherwise the current table must already exist.
        em.detach(oldClassDO);
        //表名有变才检查表是否存在
        if (!oldClassDO.getZoneName().equals(metaRelationBO.getZoneName())) {
            String newTableName = ModelerConvertor.classNameToTableName(metaRelationBO);
            checkTableExists(newTableName, true);
        } else {
            checkTableExists(ModelerConvertor.classNameToTableName(metaRelationBO), false);
        }
        updateRelation(metaRelationBO);
        MetaClassDO newClassDO = getClassDOByName(metaRelationBO.getClassName());
        // The after state is read back from the database rather than built from the BO.
        modelTransformService.onUpdateClass(oldClassDO, newClassDO);
    }


    /**
     * Updates a relation's relation row and class row in place. Class name and id are fixed and
     * must match the stored pair.
     */
    @Transactional
    public boolean updateRelation(MetaRelationBO mR) {
        if (mR.getClassName() == null) {
            throw new RestClientException("类名不能为null");
        }
        // The id sent must equal the id stored for that name; an unknown name gives null and is
        // refused the same way.
        String oldId = metaClassEnDao.getIdByName(mR.getClassName());
        if (oldId == null || !oldId.equals(mR.getId())) {
            //id必须有明确的对应关系，id不允许修改
            throw new RestClientException("类名和id不允许修改");
        }
        // Writes the relation row first, then a fresh class row built from the BO. Class fields
        // not set here stay null on the object passed to updateClass.
        if (metaClassEnDao.hasClass(mR.getClassName())) {
            MetaRelationDO theRelationEn = new MetaRelationDO();
            theRelationEn.setClassName(mR.getClassName());
            theRelationEn.setId(mR.getId());
            theRelationEn.setLeftClass(mR.getLeftClass());
            theRelationEn.setLeftRole(mR.getLeftRole());
            theRelationEn.setRightClass(mR.getRightClass());
            theRelationEn.setRightRole(mR.getRightRole());
            metaRelationDao.updateMetaRelationEntity(theRelationEn);

            MetaClassDO theClassEn = new MetaClassDO();
            theClassEn.setClassCategory(ClassCategory.RelationClass);
            theClassEn.setClassName(mR.getClassName());
            theClassEn.setClassType(mR.getClassType());
            theClassEn.setDisplayName(mR.getDisplayName());
            theClassEn.setId(mR.getId());
            theClassEn.setIsSystem(mR.getIsSystem());
            theClassEn.setPackagePath(mR.getPackagePath());
            theClassEn.setParentClass(mR.getParentClass());
            theClassEn.setState(mR.getState());
            theClassEn.setZoneName(mR.getZoneName());

            metaClassEnDao.updateClass(theClassEn);
            return true;
        }
        return false;
    }

    /**
     * Only Item, Relation, Root and ExternalItem classes are listed; operation and module classes
     * are left out.
     */
    public List<Map<String, String>> getAllMetaClassNamesMinWithCategory() {
        List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
        List<MetaClassDO> entities = metaClassEnDao.getAllMetaClassEn();
        for (MetaClassDO temp : entities) {
            Map<String, String> tempObj = new HashMap<String, String>();
            ClassCategory classCategory = temp.getClassCategory();
            if ((classCategory.equals(ClassCategory.ItemClass) ||
                    classCategory.equals(ClassCategory.RelationClass)) ||
                    classCategory.equals(ClassCategory.Root) ||
                    classCategory.equals(ClassCategory.ExternalItemClass)
                    ) {
                tempObj.put("className", temp.getClassName());
                tempObj.put("displayName", temp.getDisplayName());
                tempObj.put("classCategory", temp.getClassCategory().toString());
                resultList.add(tempObj);
            }
        }
        return resultList;
    }

    /**
     * Builds a className-to-displayName map: model classes first, then operations, then the
     * modules the environment may use. A later put replaces an earlier one when names clash.
     */
    public Map<String, String> getAllMetaClassNames(Environment environment) {
        Map<String, String> resultList = getAllMetaClassNamesMin();
        //操作
        List<MetaClassDO> operations = metaClassEnDao.getAllMetaOprEn();
        for (MetaClassDO operation : operations) {
            resultList.put(operation.getClassName(), operation.getDisplayName());
        }
        List<MetaClassBO> modules = getAllModule(environment);
        for (MetaClassBO module : modules) {
            resultList.put(module.getClassName(), module.getDisplayName());
        }
        return resultList;
    }

    /**
     * Direct children of IdItem plus every relation class. Each one is loaded in full through
     * getClassByName, so every class costs an attribute query.
     */
    public List<MetaClassBO> getItemClassAndRelations() {
        List<MetaClassBO> resultList = new ArrayList<MetaClassBO>();
        List<MetaClassDO> result = metaClassEnDao.getAllMetaClassEn();
        if (result != null) {
            for (MetaClassDO temp : result) {
                if ((temp.getParentClass() != null && temp.getParentClass().equals("IdItem")) || (temp.getClassCategory().equals(ClassCategory.RelationClass))) {
                    resultList.add(getClassByName(temp.getClassName()));
                }
            }
        }
        return resultList;
    }

    public List<MetaClassBO> getAllMetaClass() {
        return getAllMetaClass(false);
    }

    /**
     * needSysAttr=false loads only attributes bound directly on each class, while true also loads
     * inherited ones. Operation and module classes are skipped.
     */
    public List<MetaClassBO> getAllMetaClass(boolean needSysAttr) {
        List<MetaClassBO> resultList = new ArrayList<>();
        List<MetaClassDO> result = metaClassEnDao.getAllMetaClassEn();
        if (result == null) {
            return resultList;
        }
        for (MetaClassDO temp : result) {
            if (ClassCategory.ItemClass.equals(temp.getClassCategory()) || ClassCategory.ExternalItemClass.equals(temp.getClassCategory()) || ClassCategory.Root.equals(temp.getClassCategory())) {
                resultList.add(needSysAttr ? getClassByName(temp.getClassName()) : getClassOnlyWithCustomAttrByName(temp.getClassName()));
            } else if (ClassCategory.RelationClass.equals(temp.getClassCategory())) {
                resultList.add(needSysAttr ? getRelationByName(temp.getClassName()) : getRelationOnlyWithCustomAttrByName(temp.getClassName()));
            }
        }
        return resultList;
    }

    /**
     * Loads every class with inherited attributes, then trims them as shown below. Used where a
     * count of each class's own attributes is needed.
     */
    public List<MetaClassBO> getAllMetaClassAndAttrNum() {
        List<MetaClassBO> resultList = new ArrayList<MetaClassBO>();
        List<MetaClassDO> result = metaClassEnDao.getAllMetaClassEn();
        if (result == null) {
            return resultList;
        }
        for (MetaClassDO temp : result) {
            MetaClassBO tmp = null;
            if (ClassCategory.ItemClass.equals(temp.getClassCategory()) || ClassCategory.ExternalItemClass.equals(temp.getClassCategory()) || ClassCategory.Root.equals(temp.getClassCategory())) {
                tmp = getClassByName(temp.getClassName());
            } else if (ClassCategory.RelationClass.equals(temp.getClassCategory())) {
                tmp = getRelationByName(temp.getClassName());
            }
            if (tmp != null) {
                // For non-external classes, only attributes whose binding row names this class are
                // kept, so inherited ones are dropped. External classes keep every column.
                List<MetaAttributeBO> attributes = tmp.getAttributes();
                //对与外源元素父类的所有属性不过滤
                if (!temp.getClassCategory().equals(ClassCategory.ExternalItemClass)) {
                    if (attributes != null) {
                        attributes = attributes.stream().filter(metaAttributeBO -> metaAttributeBO.getClassName().equals(temp.getClassName())).collect(Collectors.toList());
                    }
                }
                tmp.setAttributes(attributes);
                resultList.add(tmp);
            }
        }
        return resultList;
    }

    public List<MetaClassDO> getAllItemClass() {
        return getChildren("IdItem");
    }

    public List<MetaRelationDO> getAllRelationDO() {
        return metaRelationDao.getAllRelations();
    }

    public List<MetaRelationBO> getAllRelations() {
        return getAllRelations(true, true);
    }

    /**
     * needAttr=false leaves attributes unset. needSysAttr chooses between inherited and own-only
     * attributes, as in getAllMetaClass.
     */
    public List<MetaRelationBO> getAllRelations(boolean needAttr, boolean needSysAttr) {
        List<MetaRelationDO> metaRelationDOS = metaRelationDao.getAllRelations();
        List<MetaRelationBO> mrs = new ArrayList<>();
        // These four built-in relation classes are never listed.
        Set<String> hideSet = new HashSet<>(Arrays.asList("User2Group", "Group2Group", "Participant2RP", "Relation"));
        for(MetaRelationDO metaRelationDO : metaRelationDOS) {
            if(hideSet.contains(metaRelationDO.getClassName())){
                continue;
            }
            MetaRelationBO mr = new MetaRelationBO();
            mr.setLeftClass(metaRelationDO.getLeftClass());
            mr.setLeftRole(metaRelationDO.getLeftRole());
            mr.setRightClass(metaRelationDO.getRightClass());
            mr.setRightRole(metaRelationDO.getRightRole());
            MetaClassBO mc;
            if (needSysAttr) {
                mc = getClassByName(metaRelationDO.getClassName());
            } else {
                mc = getClassOnlyWithCustomAttrByName(metaRelationDO.getClassName());
            }
            // Attributes are loaded either way; needAttr only decides whether they are copied into
            // the result.
            if (needAttr) {
                mr.setAttributes(mc.getAttributes());
            }
            mr.setClassCategory(mc.getClassCategory());
            mr.setClassName(mc.getClassName());
            mr.setClassType(mc.getClassType());
            mr.setDisplayName(mc.getDisplayName());
            mr.setId(mc.getId());
            mr.setIsSystem(mc.getIsSystem());
            mr.setState(mc.getState());
            mr.setParentClass(mc.getParentClass());
            mr.setZoneName(mc.getZoneName());
            mr.setPackagePath(mc.getPackagePath());
            mrs.add(mr);
        }
        return mrs;
    }

    public MetaRelationBO getRelationOnlyWithCustomAttrByName(String relName) {
        return getRelationByName(relName, true);
    }

    public MetaRelationBO getRelationByName(String relName) {
        return getRelationByName(relName, false);
    }


    /**
     * Returns null when the named class is not a relation class. An unknown name throws from
     * getClassByName.
     */
    public MetaRelationBO getRelationByName(String relName, boolean customAttrOnly) {
        MetaClassBO mc;
        if (customAttrOnly) {
            mc = getClassOnlyWithCustomAttrByName(relName);
        } else {
            mc = getClassByName(relName);
        }
        // Category is checked before the relation row is read, so non-relation classes never reach
        // the id lookup below.
        if (mc.getClassCategory() != ClassCategory.RelationClass) {
            return null;
        }
        MetaRelationBO mr = new MetaRelationBO();
        mr.setAttributes(mc.getAttributes());
        mr.setClassCategory(mc.getClassCategory());
        mr.setClassName(mc.getClassName());
        mr.setClassType(mc.getClassType());
        mr.setDisplayName(mc.getDisplayName());
        mr.setId(mc.getId());
        mr.setIsSystem(mc.getIsSystem());
        mr.setState(mc.getState());
        mr.setParentClass(mc.getParentClass());
        mr.setZoneName(mc.getZoneName());
        // Left and right ends come from the relation row found by the class id, which
        // addRelationWithoutNameCheck made the same.
        MetaRelationDO mre = metaRelationDao.getMetaRelationEntityById(mr.getId());
        mr.setLeftClass(mre.getLeftClass());
        mr.setLeftRole(mre.getLeftRole());
        mr.setRightClass(mre.getRightClass());
        mr.setRightRole(mre.getRightRole());
        mr.setPackagePath(mc.getPackagePath());
        return mr;
    }

    public List<MetaRelationDO> getAllRelationsAsLeft(String className) {
        List<MetaRelationDO> result = metaRelationDao.getAllRelationsAsLeft(className);
        return result;
    }

    public List<MetaRelationDO> getRelationsAsLeft(String className) {
        List<MetaRelationDO> result = metaRelationDao.getRelationsAsLeft(className);
        return result;
    }

    public List<MetaRelationDO> getAllRelationsAsRight(String className) {
        List<MetaRelationDO> result = metaRelationDao.getAllRelationsAsRight(className);
        return result;
    }

    public List<MetaRelationDO> getRelationsAsRight(String className) {
        List<MetaRelationDO> result = metaRelationDao.getRelationsAsRight(className);
        return result;
    }

    /**
     * For each relation where this class is the right end, returns the full left class. A left
     * class shared by several relations appears once per relation.
     */
    public List<MetaClassBO> getItemClassAsRight(String className) {
        List<MetaRelationDO> relations = metaRelationDao.getRelationsAsRight(className);
        List<MetaClassBO> itemclasses = new ArrayList<MetaClassBO>();
        for (MetaRelationDO metaRelationDO : relations) {
            itemclasses.add(getClassByName(metaRelationDO.getLeftClass()));
        }
        return itemclasses;
    }

    /**
     * Mirror of getItemClassAsRight: the right ends of relations where this class is the left end,
     * duplicates kept.
     */
    public List<MetaClassBO> getItemClassAsLeft(String className) {
        List<MetaRelationDO> relations = metaRelationDao.getRelationsAsLeft(className);
        List<MetaClassBO> itemclasses = new ArrayList<MetaClassBO>();
        for (MetaRelationDO metaRelationDO : relations) {
            itemclasses.add(getClassByName(metaRelationDO.getRightClass()));
        }
        return itemclasses;
    }

    public List<MetaAttributeDO> queryAttrEntityByDisName(String displayName) {
        List<MetaAttributeDO> result = metaAttributeEnDao.getMetaAttrEnByDisName(displayName);
        return result;
    }

    public List<MetaAttributeDO> blurQueryAttrEntityByName(String keyword) {
        List<MetaAttributeDO> result;
        if (keyword == null || keyword.equals("")) {
            return getAllMetaAttributeEn();
        } else {
            result = metaAttributeEnDao.blurQueryMetaAttrByKeyWord(keyword);
            return result;
        }
    }

	
	/**
	 * A null appId means the app named default. The default app also receives modules stored with
	 * an empty app id.
	 */
	public List<MetaClassDO> getModulesByAppId(String appId) {
		if (appId == null) {
			AppInfoDO defaultApp = appInfoDao.getByAppName("default");
			appId = defaultApp.getId();
		}
		AppInfoDO appInfoDO = appInfoDao.getById(appId);
		if (appInfoDO == null) {
			throw new PlatformException("AppID错误： 不存在此ID");
		}
		List<MetaClassDO> modules = metaClassEnDao.getModuleByAppId(appId);
		if ("default".equals(appInfoDO.getAppName())) {
			modules.addAll(metaClassEnDao.getModuleByAppId(""));
		}
		// List.sort is stable, so sorting by name and then by state orders by state with name
		// breaking ties. Example: (B,1),(A,2),(A,1) becomes (A,1),(B,1),(A,2).
		modules.sort(Comparator.comparing(MetaClassDO::getClassName));
		modules.sort(Comparator.comparing(MetaClassDO::getState));
		return modules;
	}

	/**
	 * Adds permission checks to getModulesByAppId, plus the option of hiding the app's default
	 * module.
	 */
	public List<MetaClassDO> getModulesByAppId(Environment environment, String appId, boolean withDefaultModule) {
		if (appId == null) {
			AppInfoDO defaultApp = appInfoDao.getByAppName("default");
			appId = defaultApp.getId();
		}
		AppInfoDO appInfoDO = appInfoDao.getById(appId);
		if (appInfoDO == null) {
			throw new PlatformException("AppID错误： 不存在此ID");
		}
		// The user must hold the function APP_<appName> for the app; otherwise the call fails
		// before any module is read.
		if (!ruleDao.canDoFunc(environment, "APP_" + appInfoDO.getAppName())) {
			throw new PlatformException(String.format("Authorization failure: 当前用户没有对应应用%s的访问权限", appInfoDO.getAppName()));
		}
		// The app's default module class is named with the app prefix plus dft; for example,
		// prefix crm gives crmdft. It is dropped unless withDefaultModule is set.
		String dftModuleClass = appInfoService.getAppPrefix(appId) + "dft";
		List<MetaClassDO> modules = metaClassEnDao.getModuleByAppId(appId);
		List<MetaClassDO> result = new ArrayList<>();
		if ("default".equals(appInfoDO.getAppName())) {
			modules.addAll(metaClassEnDao.getModuleByAppId(""));
		}
		for (MetaClassDO temp : modules) {
			if (!withDefaultModule && dftModuleClass.equals(temp.getClassName())) {
				continue;
			}
			// Each module is kept only if the user holds the function named after the module
			// class.
			if (!ruleDao.canDoFunc(environment, temp.getClassName())) {
				continue;
			}
			result.add(temp);
		}
		result.sort(Comparator.comparing(MetaClassDO::getClassName));
		result.sort(Comparator.comparing(MetaClassDO::getState));
		return result;
	}

	/**
	 * Same app checks as above. Returns the first module named <prefix>dft that the user may use,
	 * or null when there is none.
	 */
	public MetaClassDO getDefaultModuleByAppId(Environment environment, String appId) {
		if (appId == null) {
			AppInfoDO defaultApp = appInfoDao.getByAppName("default");
			appId = defaultApp.getId();
		}
		AppInfoDO appInfoDO = appInfoDao.getById(appId);
		if (appInfoDO == null) {
			throw new PlatformException("AppID错误： 不存在此ID");
		}
		if (!ruleDao.canDoFunc(environment, "APP_" + appInfoDO.getAppName())) {
			throw new PlatformException(String.format("Authorization failure: 当前用户没有对应应用%s的访问权限", appInfoDO.getAppName()));
		}
		String dftModuleClass = appInfoService.getAppPrefix(appId) + "dft";
		List<MetaClassDO> modules = metaClassEnDao.getModuleByAppId(appId);
		if ("default".equals(appInfoDO.getAppName())) {
			modules.addAll(metaClassEnDao.getModuleByAppId(""));
		}
		for (MetaClassDO temp : modules) {
			if (!dftModuleClass.equals(temp.getClassName())) {
				continue;
			}
			if (!ruleDao.canDoFunc(environment, temp.getClassName())) {
				continue;
			}
			return temp;
		}
		return null;
	}

	/**
	 * Lists the modules the user may use that have no child classes, each loaded in full through
	 * getClassByName.
	 */
	public List<MetaClassBO> getAllModule(Environment environment) {
		List<MetaClassBO> result = new ArrayList<>();
		List<MetaClassDO> temps = metaClassEnDao.getAllModule();
		for (MetaClassDO temp : temps) {
			if (!ruleDao.canDoFunc(environment, temp.getClassName())) {
				continue;
			}
			// Modules with children are left out, so only leaf modules are returned.
			if (metaClassEnDao.hasChildren(temp.getClassName())) {
				continue;
			}
			MetaClassBO metaClassBO = getClassByName(temp.getClassName());
			result.add(metaClassBO);
		}	
		return result;
	}

	/**
	 * Returns null for unknown names, a MetaRelationBO for relation classes, and the plain class
	 * BO otherwise.
	 */
	public MetaClassBO getMetaClassByName(String className) {
		if (!metaClassEnDao.hasClass(className)) {
			return null;
		}
		if(ClassCategory.RelationClass.equals(getClassCategory(className))) {
			return getRelationByName(className);
		} else
			return getClassByName(className);
	}
	
	/**
	 * 获取拥有所有指定属性的类集合 以及 其所有子类
	 */
	public List<MetaClassDO> getClassByAttr(String attrName) {
		// Every class binding the attribute directly is a seed. The result is the union of each
		// seed's offspring list, deduplicated with equals.
		List<MetaClassDO> allClass = new ArrayList<MetaClassDO>();
		List<String> seeds = classToAttrEnDao.getClassByAttr(attrName);
		for(String seed : seeds) {
			List<MetaClassDO> offspring = getOffspring(seed);
			if(offspring != null) {
				for(MetaClassDO mce : offspring) {
					// List.contains makes deduplication quadratic in the result size.
					if(!allClass.contains(mce))
						allClass.add(mce);
				}
			}
		}
		return allClass;
	}
	
	/**
	 * 递归获取所有子类信息 
	 * @param className ： 待获取的父类类名
	 * @return 子类及子类的子类信息
	 */
	public List<MetaClassDO> getOffspring(String className) {
		return metaClassEnDao.getOffspring(className);
	}
	
	/**
	 * 批量绑定操作
	 * @param classNames 待绑定类列表
	 * @param operationNames 待绑定操作列表
	 * @param viewNames 待绑定视图列表
	 * @param icon 操作图标
	 * @return 所有绑定的操作名
	 */
	@Transactional
	public List<String> bindOperationBatch(Environment environment, List<String> classNames, List<String> operationNames, List<String> viewNames, String icon) {
		// Every view name must be non-empty before anything is written. Each (class, operation,
		// view) triple is then bound unless already bound; an existing binding is kept and its
		// operation name still recorded. Example: 2 classes, 1 operation and 3 views give 6 names.
		List<String> bindIDs = new ArrayList<String>();
		if(viewNames == null || viewNames.isEmpty())
			throw new PlatformException("请指定视图");
		for (String viewName : viewNames) {
			if (viewName.equals("")) {
				throw new PlatformException("视图名不能为空串, 请指定合法视图名");
			}
		}
		for(String className : classNames) {
			for(String operationName : operationNames) {
				for(String viewName : viewNames) {
					// getOper2C2V loads the operation through getClassByName, so an unknown
					// operation throws here, before the existence check in
					// bindOperationToClassAndView.
					MetaOperationBO oldMetaOperationBO = getOper2C2V(operationName, className, viewName);
					if (oldMetaOperationBO == null) {
						MetaOperationBO metaOperationBO = new MetaOperationBO();
						metaOperationBO.setBindClassName(className);
						metaOperationBO.setViewName(viewName);
						metaOperationBO.setClassName(operationName);
						metaOperationBO.setIcon(icon);
						MetaOperationBO newMetaOperationBO = bindOperationToClassAndView(environment, metaOperationBO);
						bindIDs.add(newMetaOperationBO.getClassName());
					} else {
						bindIDs.add(oldMetaOperationBO.getClassName());
					}
				}
			}
		}
		return bindIDs;
	}

	/**
	 * Checks run in this order: bound class exists, operation class exists, no binding yet on that
	 * view, view given, caller may use the operation.
	 */
	public MetaOperationBO bindOperationToClassAndView(Environment environment, MetaOperationBO mo) {
		checkClassExists(mo.getBindClassName());
		if(!this.containClass(mo.getClassName())) 
			throw new PlatformException("绑定操作失败：操作" + mo.getClassName() + "不存在");
		// A class can hold a given operation only once per view; getOper2C2V finds any existing
		// binding.
		if(getOper2C2V(mo.getClassName(), mo.getBindClassName(), mo.getViewName()) != null)
			throw new PlatformException(String.format("绑定操作失败：类%s的视图%s上已经绑定了操作%s", mo.getBindClassName(), mo.getViewName(), mo.getClassName()));
		if(mo.getViewName() == null || mo.getViewName().equals(""))
			throw new PlatformException("绑定操作失败: 必须制定视图名, 不能为空");
		// Binding is gated by canDoFunc on the operation alone.
		if (!ruleDao.canDoFunc(environment, mo.getClassName())) {
			throw new PlatformException(String.format("Authorization failure: 当前用户没有对操作%s的访问权限", mo.getClassName()));
		}
		Oper2C2VDO ocv = new Oper2C2VDO();
		MOtoOCV(mo, ocv);
		// Writes only when relName is null, empty, "*" or an existing class. Otherwise nothing is
		// stored and null is returned. A failure during creation is rethrown.
		if(mo.getRelName() == null || mo.getRelName().equals("") || this.containClass(mo.getRelName()) || mo.getRelName().equals("*")) {
			try {
				oper2C2VDao.createOper2C2V(ocv);
				return mo;
			} catch(Exception e) {
				throw new PlatformException(e);
			}
		}
		return null;
	}

	/**
	 * Requires the binding to exist and the caller to hold the operation as an authority item on
	 * that class. The check differs from binding, which tests only the operation function.
	 */
	public boolean deleteOper2C2V(Environment environment, String operName, String className, String viewName) {
		if (oper2C2VDao.getOper2C2V(operName, className, viewName) == null) {
			throw new PlatformException(String.format("Bad Request: 类%s的视图%s并未绑定操作%s", className, viewName, operName));
		}
		if (!ruleDao.canDoClassAuthItem(environment, className, operName)) {
			throw new PlatformException(String.format("Authorization failure: 当前用户没有在类%s中对操作%s的访问权限", className, operName));
		}
		boolean result = oper2C2VDao.deleteOper2C2V(operName, className, viewName);
		return result;
	}
	
	/**
	 * The BO's className is the operation name and bindClassName the class it is bound to. The DO
	 * stores these as operName and className.
	 */
	private void MOtoOCV(MetaOperationBO mo, Oper2C2VDO ocv) {
		ocv.setClassName(mo.getBindClassName());
		ocv.setNote(mo.getNote());
		ocv.setOperName(mo.getClassName());
		ocv.setPath(mo.getPath());
		ocv.setRelName(mo.getRelName());
		ocv.setViewName(mo.getViewName());
		ocv.setInherited(mo.isInherited());
		ocv.setDiplayName(mo.getDisplayName());
		// bindID becomes the row id; updateOper2C2V relies on it to target the row.
		ocv.setId(mo.getBindID());
		ocv.setIcon(mo.getIcon());
		ocv.setParameter(mo.getParameter());
		ocv.setExtend(mo.getExtend());
	}

    /**
     * Same category filter as getAllMetaClassNamesMinWithCategory, returned as a
     * name-to-display-name map. A null entity list gives an empty map.
     */
    private Map<String, String> getAllMetaClassNamesMin(){
        Map<String, String> resultList = new HashMap<>();
        List<MetaClassDO> entities = metaClassEnDao.getAllMetaClassEn();
        if(entities != null){
            for(MetaClassDO temp : entities){
                ClassCategory classCategory = temp.getClassCategory();
                if(classCategory.equals(ClassCategory.ItemClass) || classCategory.equals(ClassCategory.RelationClass)
                || classCategory.equals(ClassCategory.Root) || classCategory.equals(ClassCategory.ExternalItemClass)){
                    resultList.put(temp.getClassName(), temp.getDisplayName());
                }
            }
        }
        return resultList;
    }

	////////////////////////
	// MO <--> MC 
	///////////////////////
	//当以类的元信息生成操作的元信息的时候调用
	private void MCtoMO(MetaClassBO mc, MetaOperationBO mo) {
		// Fills the operation BO from the operation's own class record. OCVtoMO must run after it
		// so that the binding's values take precedence.
		mo.setAttributes(mc.getAttributes());
		mo.setClassCategory(mc.getClassCategory());
		mo.setClassName(mc.getClassName());
		mo.setClassType(mc.getClassType());
		mo.setDisplayName(mc.getDisplayName());
		mo.setId(mc.getId());
		mo.setIsSystem(mc.getIsSystem());
		mo.setPackagePath(mc.getPackagePath());
		mo.setParentClass(mc.getParentClass());
		mo.setState(mc.getState());
		mo.setZoneName(mc.getZoneName());
	}

	//当get有关操作的接口时调用
	private void OCVtoMO(Oper2C2VDO ocv, MetaOperationBO mo) {
		// Copies the binding's fields onto a BO already filled by MCtoMO. className stays the
		// operation name, and bindClassName becomes the bound class.
		mo.setBindClassName(ocv.getClassName());
		mo.setNote(ocv.getNote());
		mo.setPath(ocv.getPath());
		mo.setRelName(ocv.getRelName());
		mo.setViewName(ocv.getViewName());
		mo.setInherited(ocv.isInherited());
		mo.setBindID(ocv.getId());
		mo.setIcon(ocv.getIcon());
		mo.setParameter(ocv.getParameter());
		mo.setExtend(ocv.getExtend());
		if(ocv.getDiplayName() != null && !ocv.getDiplayName().equals(""))
			mo.setDisplayName(ocv.getDiplayName());	//ocv的displayname为空则去用metaoperation的dispalyname
	}

	////////////////////////
	// 操作 <--> 类 
	///////////////////////
	public List<MetaClassDO> getClassByOper(String operName) {
		// Distinct classes that have the operation bound on any view. Bindings whose class row no
		// longer exists are skipped.
		List<MetaClassDO> result = new ArrayList<MetaClassDO>();
		List<Oper2C2VDO> list = oper2C2VDao.getClassByOper(operName);
		for(Oper2C2VDO ocv : list) {
			MetaClassDO mce = metaClassEnDao.getMetaClassEn(ocv.getClassName());
			// MetaClassDO equality decides duplicates, and List.contains makes this quadratic.
			if(mce != null && !result.contains(mce))
				result.add(mce);
		}
		return result;
	}
	
	/**
	 * 	根据操作名、 作用类、视图名 获取视图关系操作
	 */
	public MetaOperationBO getOper2C2V(String OperName, String className, String viewName) {
		// Returns null when the pair has no binding on that view.
		MetaOperationBO mo = new MetaOperationBO();
		MetaClassBO mc = getClassByName(OperName);
		if(mc == null) {
			return null;
		}
		MCtoMO(mc, mo);
		// The binding is looked up after the operation class is loaded, so an unknown operation
		// throws before the binding lookup.
		Oper2C2VDO ocv = oper2C2VDao.getOper2C2V(OperName, className, viewName);
		if(ocv == null) {
			return null;
		}
		OCVtoMO(ocv, mo);
		return mo;
	}

	/**
	 * 	根据操作名、 作用类、视图名 、关系名获取视图关系操作
	 */
	public MetaOperationBO getOper2C2V(String OperName, String className, String viewName, String relName) {
		// Same as the three-argument form, but the binding must also match relName.
		MetaOperationBO mo = new MetaOperationBO();
		MetaClassBO mc = getClassByName(OperName);
		if(mc == null)
			return null;
		MCtoMO(mc, mo);
		Oper2C2VDO ocv = oper2C2VDao.getOper2C2V(OperName, className, viewName, relName);
		if(ocv == null)
			return null;
		OCVtoMO(ocv, mo);
		return mo;
	}

	/**
	 * 获取视图className上，某一个视图的操作
	 */
	public List<MetaOperationBO> getOperByC2V(Environment environment, String className, String viewName) {
		// Each binding is kept only if canDoFunc allows its className, which is the class being
		// viewed, not the operation.
		List<MetaOperationBO> result = new ArrayList<MetaOperationBO>();
		List<Oper2C2VDO> list = oper2C2VDao.getOperByC2V(className, viewName);
		for(Oper2C2VDO ocv : list) {
			// A denied binding is skipped silently, so callers see fewer operations rather than an
			// error.
			if (!ruleDao.canDoFunc(environment, ocv.getClassName())) {
				continue;
			}
			MetaOperationBO mo = new MetaOperationBO();
			MetaClassBO mc = getClassByName(ocv.getOperName());
			if(mc == null)
				continue;
			MCtoMO(mc, mo);
			OCVtoMO(ocv, mo);
			result.add(mo);
		}
		return result;
	}

	/**
	 * 获取视图className上，某一个视图 及其关系制定的关系上的操作
	 */
	public List<MetaOperationBO> getOperByC2V(Environment environment, String className, String viewName, String relName) {
		// Same as the view-only form, with the bindings also filtered by relation name.
		List<MetaOperationBO> result = new ArrayList<MetaOperationBO>();
		List<Oper2C2VDO> list = oper2C2VDao.getOperByC2V(className, viewName, relName);
		for(Oper2C2VDO ocv : list) {
			if (!ruleDao.canDoFunc(environment, ocv.getClassName())) {
				continue;
			}
			MetaOperationBO mo = new MetaOperationBO();
			MetaClassBO mc = getClassByName(ocv.getOperName());
			if(mc == null)
				continue;
			MCtoMO(mc, mo);
			OCVtoMO(ocv, mo);
			result.add(mo);
		}
		return result;
	}

	/**
	 * 获取视图className上，所有关系上的操作
	 */
	public List<MetaOperationBO> getOperByClass(Environment environment, String className) {
		// Every binding on the class across all views and relations, filtered by the same
		// class-level canDoFunc check.
		List<MetaOperationBO> result = new ArrayList<MetaOperationBO>();
		List<Oper2C2VDO> list = oper2C2VDao.getOperByClass(className);
		for (Oper2C2VDO oper2C2VDO : list) {
			if (!ruleDao.canDoFunc(environment, oper2C2VDO.getClassName())) {
				continue;
			}
			MetaOperationBO metaOperationBO = new MetaOperationBO();
			// Reads the operation's DO directly rather than calling getClassByName, so no
			// attribute queries run and an unknown operation is skipped instead of throwing.
			MetaClassDO metaClassDO = metaClassEnDao.getMetaClassEn(oper2C2VDO.getOperName());
			if (metaClassDO == null) {
				continue;
			}
			metaClassDOToMetaOperationBO(metaClassDO, metaOperationBO);
			OCVtoMO(oper2C2VDO, metaOperationBO);
			result.add(metaOperationBO);
		}
		return result;
	}

	private void metaClassDOToMetaOperationBO(MetaClassDO metaClassDO, MetaOperationBO metaOperationBO) {
		metaOperationBO.setClassCategory(metaClassDO.getClassCategory());
		metaOperationBO.setClassName(metaClassDO.getClassName());
		metaOperationBO.setClassType(metaClassDO.getClassType());
		metaOperationBO.setDisplayName(metaClassDO.getDisplayName());
		metaOperationBO.setId(metaClassDO.getId());
		metaOperationBO.setIsSystem(metaClassDO.getIsSystem());
		metaOperationBO.setPackagePath(metaClassDO.getPackagePath());
		metaOperationBO.setParentClass(metaClassDO.getParentClass());
		metaOperationBO.setState(metaClassDO.getState());
		metaOperationBO.setZoneName(metaClassDO.getZoneName());
	}
	
	/**
	 * 获取所有绑定视图view的操作
	 */
	public List<MetaOperationBO> getOperByView(String viewName) {
		// No permission filter is applied; every binding on the view is returned.
		List<MetaOperationBO> result = new ArrayList<MetaOperationBO>();
		List<Oper2C2VDO> list = oper2C2VDao.getOperByView(viewName);
		for(Oper2C2VDO ocv : list) {
			MetaOperationBO mo = new MetaOperationBO();
			MetaClassBO mc = getClassByName(ocv.getOperName());
			if(mc == null)
				continue;
			MCtoMO(mc, mo);
			OCVtoMO(ocv, mo);
			result.add(mo);
		}
		return result;
	}

	/**
	 * Without a bindID there is no row to target, so false is returned and nothing is written.
	 */
	public boolean updateOper2C2V(MetaOperationBO mo) {
		Oper2C2VDO ocv = new Oper2C2VDO();
		if(mo.getBindID() == null)
			return false;
		MOtoOCV(mo, ocv);
		return oper2C2VDao.updateOper2C2V(ocv);
	}

	/**
	 * 根据操作获取拥有此操作的所有类 及 视图
	 */
	public List<MetaOperationBO> getClass2ViewByOper(String operName) {
		// One BO per binding of the operation, each carrying its bound class and view.
		List<MetaOperationBO> result = new ArrayList<MetaOperationBO>();
		List<Oper2C2VDO> list = oper2C2VDao.getClassByOper(operName);
		for(Oper2C2VDO ocv : list) {
			MetaOperationBO mo = new MetaOperationBO();
			MetaClassBO mc = getClassByName(ocv.getOperName());
			if(mc == null)
				continue;
			MCtoMO(mc, mo);
			OCVtoMO(ocv, mo);
			result.add(mo);
		}
		return result;
	}

	//////////////////////
	// 操作 <--> 权限 
	//////////////////
	public List<AuthItem2GroDO> AddAuthItemstoGroup (List<AuthItem2GroDO> authItem2GroDOList){
		// Adds every pair with no existence check, unlike AddAuthItemtoGroup; results keep input
		// order.
		List<AuthItem2GroDO> resultList = new ArrayList<>();
		authItem2GroDOList.forEach((xx -> resultList.add(authItem2GroDao.addAuthItem2Gro(xx))));
		return resultList;
	}

	/**
	 * Returns null when the item is already in the group, so callers can tell a skip from an
	 * insert.
	 */
	public AuthItem2GroDO AddAuthItemtoGroup (AuthItem2GroDO xx){
		if (authItem2GroDao.hasAuthItem(xx.getAuthorityId(), xx.getGroupId()))
			return null;
		return authItem2GroDao.addAuthItem2Gro(xx);
	}

	/**
	 * An entry for an existing group comes back as null, keeping positions aligned with the input.
	 */
	public List<AuthItemGroDO> CreateAuthorityGroupList (List<AuthItemGroDO> authItemGroDOList){
		List<AuthItemGroDO> resultList = new ArrayList<>();
		authItemGroDOList.forEach((xx -> resultList.add(CreateAuthorityGroup(xx))));
		return resultList;
	}

	/**
	 * Returns null when a group with that id already exists.
	 */
	public AuthItemGroDO CreateAuthorityGroup (AuthItemGroDO xx){
		if (hasAuthGro(xx.getGroupId()))
			return null;
		return authItemGroDao.addAuthGro(xx);
	}

	/**
	 * Returns null when the authority id is already taken.
	 */
	public AuthorityItemDO CreateAuthorityItem (AuthorityItemDO xx){
		if (hasAuth(xx.getAuthorityId()))
			return null;
		return authorityItemDao.addAuthItem(xx);
	}

	/**
	 * Stops at the first failed delete and returns false. Earlier deletes stay done unless a
	 * caller's transaction rolls them back.
	 */
	public boolean DeleteAuthItemsfromGroup(String groName, List<String> authNameList){
		for (String authName:authNameList){
			if (!authItem2GroDao.deleteAuthItem2Gro(groName,authName))
				return false;
		}
		return true;
    }

	public boolean DeleteAuthItemfromGroup(String groName, String authName){
        return authItem2GroDao.deleteAuthItem2Gro(groName, authName);
    }


	// 批量删除权限组
	@Transactional
	public boolean DeleteAuthorityGroupList(List<String> names) {
		// Returning false instead of throwing means the transaction still commits the groups
		// deleted before the failing one.
		for (String name : names) {
			if (!DeleteAuthorityGroup(name)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 删除权限组
	 *
	 * @param name
	 * 权限组ID
	 */
	@Transactional
	public boolean DeleteAuthorityGroup(String name) {
		// 删除权限组包含的子权限组，并递归的将子组的子组删除
		List<AuthGro2GroDO> list = authGro2GroDao.getChildGro(name);
		// Each child link is removed, then the child is deleted recursively, so a whole subtree of
		// groups goes. Links where this group is a child are removed next, then its item
		// memberships, and the group row last.
		if (list != null) {
			for (AuthGro2GroDO temp : list) {
				// The link is removed before recursing, so the child's own parent lookup no longer
				// finds this group.
				authGro2GroDao.deleteGro2Gro(temp.getParentId(), temp.getChildId());
				DeleteAuthorityGroup(temp.getChildId());
			}
		}
		// 删除为其子组的权限组的组关系
		List<AuthGro2GroDO> list2 = authGro2GroDao.getParentGro(name);
		if (list2 != null) {
			for (AuthGro2GroDO temp : list2) {
				authGro2GroDao.deleteGro2Gro(temp.getParentId(), temp.getChildId());
			}
		}
		// 删除该组与权限项的关联
		IAuthItem2GroDao ai2gMg = authItem2GroDao;
		// Memberships are removed one by one, so the group row is deleted last with nothing left
		// pointing at it.
		List<AuthorityItemDO> list3 = ai2gMg.getAuthItemByGro(name);
		if (list3 != null) {
			for (AuthorityItemDO temp : list3) {
				ai2gMg.deleteAuthItem2Gro(name, temp.getAuthorityId());
			}
		}
		// 删除组
		return authItemGroDao.deleteAuthGro(name);
	}

	// 删除权限项
	@Transactional
	public boolean DeleteAuthorityItem(String name) {

		// Refuses three kinds of items: an item named after an operation class, the four basic
		// operations, and an item used by a quick-query config. Otherwise it removes the item from
		// every group and then deletes it.
		MetaClassDO mce = this.getClassDOByName(name);
		if (mce != null && mce.getClassCategory().equals(ClassCategory.OperationClass)) {
			throw new PlatformException(String.format("授权项%s是操作授权项，不允许删除", name));
		}

		// Blocks these names before any DAO write, so a rejected delete changes nothing.
		Set<String> basicOpr = new HashSet<>(Arrays.asList("save", "edit", "delete", "refresh"));
		if (basicOpr.contains(name)) {
			throw new PlatformException(String.format("授权项%s是基础操作授权项，不允许删除", name));
		}

		// 查询要删除的权限名称是否是快速查询授权项
		if (!queryOprConfigDao.findByAuthority(name).isEmpty()) {
			throw new PlatformException(String.format("授权项%s是快速查询操作授权项，不允许删除", name));
		}

		// 删除该权限项所对应的权限组中的对应表项
		IAuthItem2GroDao ai2ge = authItem2GroDao;
		// Group memberships are removed before the item, so no membership row outlives it.
		List<AuthItem2GroDO> list2 = ai2ge.getAI2GByAI(name);
		if (list2 != null) {
			for (AuthItem2GroDO temp : list2) {
				ai2ge.deleteAuthItem2Gro(temp.getGroupId(), temp.getAuthorityId());
			}
		}

		return authorityItemDao.deleteAuthItem(name);
	}

	// delete authItem by Oper
	public void delAuthItemByOper(String name) {
		// 删除该权限项所对应的权限组中的对应表项
		IAuthItem2GroDao ai2ge = authItem2GroDao;
		// Same cleanup as DeleteAuthorityItem without the protection checks. deleteClass calls it
		// with the class name when an operation or module class goes away.
		List<AuthItem2GroDO> list2 = ai2ge.getAI2GByAI(name);
		if (list2 != null) {
			for (AuthItem2GroDO temp : list2) {
				ai2ge.deleteAuthItem2Gro(temp.getGroupId(), temp.getAuthorityId());
			}
		}
		authorityItemDao.deleteAuthItem(name);
	}

	// 获取所有权限组关系
	public List<AuthGro2GroDO> getAllAuthGro2Gro() {
		return authGro2GroDao.getAllAuthGro2Gro();
	}

	// 新增权限组关系
	public AuthGro2GroDO addGro2Gro(AuthGro2GroDO xx) {
		// checkValidSubgroup refuses the link when the child already sits above the parent, which
		// would form a cycle in the group hierarchy.
		String parentName = xx.getParentId();
		String childName = xx.getChildId();
		// The check runs before the write, so a rejected link leaves the hierarchy untouched.
		if (!authGro2GroDao.checkValidSubgroup(parentName, childName)) {
			throw new PlatformException(String.format("新增失败: 授权组%s已经位于授权组%s的上级，前者不可作为后者的子组", childName, parentName));
		}
		return authGro2GroDao.addGro2Gro(xx);
	}

	// 删除权限组关系
	public boolean deleteGro2Gro(String parentName, String childName) {
		return authGro2GroDao.deleteGro2Gro(parentName, childName);
	}

	// 获取所有权限组
	public List<AuthItemGroDO> getAllAuthGro() {
		return authItemGroDao.getAllAuthGro();
	}

	// 获取所有权限项
	public List<AuthorityItemDO> getAllAuthItem() {
		return authorityItemDao.getAllAuthItem();
	}

	// 通过权限组名称获取权限组
	public AuthItemGroDO getAuthGroByName(String name) {
		return authItemGroDao.getAuthGroByName(name);
	}

	// 通过权限名称获取权限项
	public AuthorityItemDO getAuthItemByName(String name) {
		return authorityItemDao.getAuthItemByName(name);
	}

	// 通过权限组名称获取父权限组
	public AuthItemGroDO getParentAuthGro(String name) {
		return authItemGroDao.getParentAuthGro(name);
	}

	// 获取子权限组
	public List<AuthItemGroDO> getChildGroByParent(String groName) {
		return authItemGroDao.getChildAuthGro(groName);
	}

	// 获取子权限项
	public List<AuthorityItemDO> getChildItemByGro(String groName) {
		return authItem2GroDao.getAuthItemByGro(groName);
	}

	// 判断权限项是否存在
	public boolean hasAuth(String name) {
		return authorityItemDao.hasAuth(name);
	}

	// 判断权限组是否存在
	public boolean hasAuthGro(String name) {
		return authItemGroDao.hasAuth(name);
	}

	public boolean hasAuthByGro(String authName, String groName) {
		return authItem2GroDao.hasAuthItem(authName, groName);
	}

	// 更新权限组
	public boolean updateAuthGroList(List<AuthItemGroDO> authItemGroDOList) {
		for (AuthItemGroDO xx : authItemGroDOList) {
			// Each entry's id is replaced with the stored id for its group name. updateAuthGro
			// then repeats the same lookup, and the loop stops at the first failed update.
			xx.setId(this.getAuthGroByName(xx.getGroupId()).getId());
			if (!this.updateAuthGro(xx)) {
				return false;
			}
		}
		return true;
	}

	public boolean updateAuthGro(AuthItemGroDO xx) {
		// The caller's id is ignored; the stored id found by group name is used, so the name
		// decides which row is updated.
		xx.setId(this.getAuthGroByName(xx.getGroupId()).getId());
		return authItemGroDao.updateAuthGro(xx);
	}

	// 更新权限项
	public boolean updateAuthItem(AuthorityItemDO xx) {
		return authorityItemDao.updateAuthItem(xx);
	}

	// 组查询
	public List<AuthItemGroDO> getAuthGroByCondition(String condition) {
		return authItemGroDao.getAuthGroByCondition(condition);
	}

	// 项查询
	public List<AuthorityItemDO> getAuthItemByCondition(String condition) {
		return authorityItemDao.getAuthItemByCondition(condition);
	}

	// 项查询(分页)
	public List<AuthorityItemDO> getAuthItemByCondition(String condition, int startIndex, int pageSize) {
		return authorityItemDao.getAuthItemByCondition(condition, startIndex, pageSize);
	}

	/**
	 * Opens a fresh JDBC connection to the source and returns its schemas, excluding
	 * information_schema and pg_catalog, sorted by name.
	 */
	public List<String> getExtSchema(String dataSourceOid) {
		MetaDataSourceDO dataSource = this.getDataSourceByOid(dataSourceOid);
		try {
			// Every exception thrown inside the try, including this type check and the
			// empty-result error below, is rewrapped by the outer catch into a connection-error
			// message that carries the inner message.
			if (dataSource.getDataSourceType() != DataSourceType.POSTGRESQL) {
				throw new PlatformException(String.format("数据源'%s'不是POSTGRESQL数据库", dataSource.getDataSourceName()));
			}

			List<String> schemaList = new ArrayList<>();
			// Try-with-resources closes the statement and the connection even when reading fails.
			try (Connection connection = DataSourceUtils.getDataSourceConnection(dataSource);
					Statement statement = connection.createStatement()) {
				statement.executeQuery(
						"SELECT distinct table_schema FROM information_schema.tables where table_schema<>'information_schema' and table_schema<>'pg_catalog'");
				ResultSet rs = statement.getResultSet();
				while (rs.next()) {
					String schema = rs.getString(1);
					schemaList.add(schema);
				}
				rs.close();
			}

			// An empty list means the source has no user schemas, or none this connection can see.
			if (schemaList.isEmpty()) {
				throw new PlatformException(String.format("数据源'%s'不存在或不存在任何模式", dataSource.getDataSourceName()));
			}
			Collections.sort(schemaList);
			return schemaList;
		} catch (Exception e) {
			throw new PlatformException(String.format("数据源'%s'连接出错: %s", dataSource.getDataSourceName(), e.getMessage()));
		}
	}


	/**
	 * Both system schemas are refused before any connection opens. The schema is bound as a
	 * statement parameter and the names come back sorted.
	 */
	public List<String> getExtTablesBySchema(String dataSourceOid, String schema) {
		if ("information_schema".equals(schema) || "pg_catalog".equals(schema)) {
			throw new PlatformException("不允许查询模式" + schema);
		}
		MetaDataSourceDO dataSource = this.getDataSourceByOid(dataSourceOid);
		try {
			if (dataSource.getDataSourceType() != DataSourceType.POSTGRESQL) {
				throw new PlatformException(String.format("数据源'%s'不是POSTGRESQL数据库", dataSource.getDataSourceName()));
			}

			List<String> tablenames = new ArrayList<>();
			try (Connection connection = DataSourceUtils.getDataSourceConnection(dataSource);
					PreparedStatement statement = connection.prepareStatement(
							"SELECT table_name FROM information_schema.tables where table_schema=?")) {
				statement.setString(1, schema);
				ResultSet rs = statement.executeQuery();
				while (rs.next()) {
					tablenames.add(rs.getString(1));
				}
				rs.close();
			}

			if (tablenames.isEmpty()) {
				throw new PlatformException(String.format("数据源'%s'中不存在模式'%s'或模式中不存在任何表", dataSource.getDataSourceName(), schema));
			}
			Collections.sort(tablenames);
			return tablenames;
		} catch (Exception e) {
			throw new PlatformException(String.format("数据源'%s'连接出错: %s", dataSource.getDataSourceName(), e.getMessage()));
		}
	}

	/**
	 * Same as the oid form but takes the record directly, skipping the oid lookup and the
	 * default-source handling.
	 */
	public List<String> getExtTablesBySchema(DataSourceDO dataSource, String schema) {
		if ("information_schema".equals(schema) || "pg_catalog".equals(schema)) {
			throw new PlatformException("不允许查询模式" + schema);
		}
		try {
			if (dataSource.getDataSourceType() != DataSourceType.POSTGRESQL) {
				throw new PlatformException(String.format("数据源'%s'不是POSTGRESQL数据库", dataSource.getDataSourceName()));
			}

			List<String> tablenames = new ArrayList<>();
			try (Connection connection = DataSourceUtils.getDataSourceConnection(dataSource);
					PreparedStatement statement = connection.prepareStatement(
							"SELECT table_name FROM information_schema.tables where table_schema=?")) {
				statement.setString(1, schema);
				ResultSet rs = statement.executeQuery();
				while (rs.next()) {
					tablenames.add(rs.getString(1));
				}
				rs.close();
			}

			if (tablenames.isEmpty()) {
				throw new PlatformException(String.format("数据源'%s'中不存在模式'%s'或模式中不存在任何表", dataSource.getDataSourceName(), schema));
			}
			Collections.sort(tablenames);
			return tablenames;
		} catch (Exception e) {
			throw new PlatformException(String.format("数据源'%s'连接出错: %s", dataSource.getDataSourceName(), e.getMessage()));
		}
	}

	/**
	 * Lists every user table as schema.table, sorted as plain strings.
	 */
	public List<String> getExtTables(String dataSourceOid) {
		MetaDataSourceDO dataSource = this.getDataSourceByOid(dataSourceOid);
		try {
			if (dataSource.getDataSourceType() != DataSourceType.POSTGRESQL) {
				throw new PlatformException(String.format("数据源'%s'不是POSTGRESQL数据库", dataSource.getDataSourceName()));
			}

			List<String> tablenames = new ArrayList<>();
			try (Connection connection = DataSourceUtils.getDataSourceConnection(dataSource);
					Statement statement = connection.createStatement()) {
				statement.executeQuery(
						"SELECT table_name, table_schema FROM information_schema.tables where table_schema<>'information_schema' and table_schema<>'pg_catalog'");
				ResultSet rs = statement.getResultSet();
				while (rs.next()) {
					// Example: schema sales with table orders gives sales.orders.
					tablenames.add(rs.getString(2) + "." + rs.getString(1));
				}
				rs.close();
			}

			if (tablenames.isEmpty()) {
				throw new PlatformException(String.format("数据源'%s'不存在或不存在任何表", dataSource.getDataSourceName()));
			}
			Collections.sort(tablenames);
			return tablenames;
		} catch (Exception e) {
			throw new PlatformException(String.format("数据源'%s'连接出错: %s", dataSource.getDataSourceName(), e.getMessage()));
		}
	}


	public String getExtTableNameFromClassName(String className) {
		return getExtTableNameFromClassName(className, null);
	}

	/**
	 * The data source filter is appended only when an oid is given, with positional parameters for
	 * both values.
	 */
	private String getExtTableNameFromClassName(String className, String dataSourceOid) {
		String sqlstr = "select plt_zonename from plt_mdl_metaclass where plt_parentclass = 'IdItem' and plt_classcategory = 'ExternalItemClass' and plt_classname = ?1";
		boolean withDataSource = dataSourceOid != null && !dataSourceOid.isEmpty();
		if (withDataSource) {
			sqlstr = sqlstr + " and plt_datasourceoid = ?2 ";
		}
		Query query = em.createNativeQuery(sqlstr);
		query.setParameter(1, className);
		if (withDataSource) {
			query.setParameter(2, dataSourceOid);
		}
		// getSingleResult throws its own JPA exception when no row or several rows match. The
		// message below covers a row whose zone name is null or empty.
		String tableName = (String)query.getSingleResult();
		if (tableName != null && !tableName.isEmpty()) {
			return tableName;
		} else {
			throw new PlatformException(String.format("外部实体类%s不存在", className));
		}
	}

	/**
	 * A schema.table name is split at the first dot; without a dot, schema public is used. plt_oid
	 * is left out of the list. Example: sales.Orders queries schema sales and table orders,
	 * because SQL lower-cases the name.
	 */
	public List<String> getExtTableColumns(String dataSourceOid, String tableName) {
		MetaDataSourceDO dataSource = this.getDataSourceByOid(dataSourceOid);
		try {
			String schema = "public";
			if (tableName.contains(".")) {
				schema = tableName.substring(0, tableName.indexOf("."));
				tableName = tableName.substring(tableName.indexOf(".")+1);
			}

			List<String> columnnames = new ArrayList<>();
			// The connection is opened on the chosen schema, and the schema is also bound again as
			// a query parameter.
			try (Connection connection = DataSourceUtils.getDataSourceConnection(dataSource, schema);
					PreparedStatement statement = connection.prepareStatement("select column_name from information_schema.columns where table_name = lower(?) and column_name <> 'plt_oid' and table_schema = ?")) {
				statement.setString(1, tableName);
				statement.setString(2, schema);
				ResultSet rs = statement.executeQuery();
				while (rs.next()) {
					columnnames.add(rs.getString(1));
				}
				rs.close();
			}

			if (columnnames.isEmpty()) {
				throw new PlatformException(String.format("数据表%s不存在或不存在任何列", tableName));
			}
			return columnnames;
		} catch (Exception e) {
			throw new PlatformException(String.format("数据源'%s'连接出错：%s", dataSource.getDataSourceName(), e.getMessage()));
		}
	}

	/**
	 * Splits schema from table as above, then reads column details over JDBC using the catalog
	 * query from getExtTableSchemaSql(false).
	 */
	public DataSchema getExtTableSchema(String dataSourceOid, String tableName) {
		String schema = "public";
		if (tableName.contains(".")) {
			schema = tableName.substring(0, tableName.indexOf("."));
			tableName = tableName.substring(tableName.indexOf(".")+1);
		}

		MetaDataSourceDO dataSource = this.getDataSourceByOid(dataSourceOid);
		// Opened outside the try but listed as a try resource (Java 9 form), so the try still
		// closes it.
		Connection connection = DataSourceUtils.getDataSourceConnection(dataSource, schema);
		try (connection;
				Statement statement = connection.createStatement()) {
			String sql = getExtTableSchemaSql(false);
			// The query text has quoted :tableName and :schemaName tokens that are replaced
			// textually, so values are escaped first. quoteReplacement keeps $ and backslash in a
			// value from being read as group references. Example: O'Brien becomes 'O''Brien'.
			sql = sql.replaceAll(":tableName", Matcher.quoteReplacement(escapeSqlLiteral(tableName)))
					.replaceAll(":schemaName", Matcher.quoteReplacement(escapeSqlLiteral(schema)));
			statement.executeQuery(sql);
			ResultSet rs = statement.getResultSet();
			List<ColumnSchema> csList = new ArrayList<>();
			while (rs.next()) {
				ColumnSchema cs = new ColumnSchema();
				String columnName = rs.getString("name");
				cs.setColumnName(columnName);
				// The second argument tells convertType whether the type name is uuid, compared
				// case-insensitively.
				AttributeValueType attributeValueType = AttributeValueType.convertType(rs.getString("typ"),
						rs.getString("typ")!=null && "UUID".equals(rs.getString("typ").toUpperCase()));
				cs.setAttributeValueType(attributeValueType);
				cs.setDefaultValue(rs.getString("default"));
				// The catalog reports notnull while ColumnSchema stores nullability, hence the
				// inversion.
				cs.setNull(!rs.getBoolean("notnull"));
				cs.setPrimaryKey(rs.getBoolean("primary_key"));
				cs.setRemark(rs.getString("comment"));
				cs.setIdentity(rs.getBoolean("is_identity"));
				// The raw length (character length, numeric precision or datetime precision) is
				// adjusted per type by getLengthByType.
				cs.setLength(AttributeValueType.getLengthByType(attributeValueType, rs.getInt("length")));
				csList.add(cs);
			}
			DataSchema ds = new DataSchema();
			ds.setDataSource(dataSource);
			ds.setTableName(tableName);
			ds.setColumnSchemaList(csList);

			rs.close();
			// No rows means the table is missing or has no columns. Both cases raise this error,
			// which the catch then wraps again.
			if (ds.getColumnSchemaList().isEmpty()) {
				throw new PlatformException("数据源" + dataSource.getDataSourceName() + "中不存在名为" + tableName + "的数据表或表中不存在任何属性");
			}
			return ds;
		} catch (Exception e) {
			throw new PlatformException(String.format("数据源'%s'连接出错：%s", dataSource.getDataSourceName(), e.getMessage()));
		}

	}

	/**
	 * Prepares a value for a single-quoted SQL literal. Null stays null.
	 */
	private static String escapeSqlLiteral(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes so the quote doubling is not escaped again.
		// Example: a\'b becomes a\\''b.
		return value.replace("\\", "\\\\").replace("'", "''");
	}



    /**
     * Reads the platform database's own catalog through the EntityManager with named parameters,
     * so no text substitution is needed.
     */
    public DataSchema getExtTableSchemaOfSchemaNDataSource(String dataSourceOid, String tableName) {
        String schemaName = "public";
        if (tableName.contains(".")) {
            schemaName = tableName.substring(0, tableName.indexOf("."));
            tableName = tableName.substring(tableName.indexOf(".") + 1);
        }
        DataSourceDO dataSource = getSchemaNDataSourceByOid(dataSourceOid);
        // The MetaDataSourceDO copy exists only because DataSchema holds that type.
        MetaDataSourceDO dataSourceAfterTrans = dsdTomdsd(dataSource);
        try {
            // isSchemaN=true makes the query use named parameters and drops the
            // pg_table_is_visible filter.
            String sql = this.getExtTableSchemaSql(true);
            List<Object[]> results = em.createNativeQuery(sql)
                    .setParameter("tableName", tableName)
                    .setParameter("schemaName", schemaName)
                    .getResultList();
            List<ColumnSchema> csList = new ArrayList<>();
            // Columns are read by position in the select list: 0 num, 1 name, 2 type, 3 notnull, 4
            // comment, 5 primary key, 6 default, 7 length, 8 identity.
            for (Object[] line : results) {
                ColumnSchema cs = new ColumnSchema();
                String columnName = (String)line[1];
                cs.setColumnName(columnName);
                String typ = (String)line[2];
                AttributeValueType attributeValueType = AttributeValueType.convertType(typ, typ!= null && "UUID".equals(typ.toUpperCase()));
                cs.setAttributeValueType(attributeValueType);
                cs.setNull(!(Boolean)line[3]);
                if (line[4] != null) {
                    cs.setRemark((String)line[4]);
                }
                cs.setPrimaryKey((Boolean)line[5]);
                cs.setDefaultValue((String)line[6]);
                // getLengthByType normalizes the raw length per type, as in the JDBC path.
                cs.setLength(AttributeValueType.getLengthByType(attributeValueType, (Integer)line[7]));
                cs.setIdentity((Boolean)line[8]);
                csList.add(cs);
            }
            DataSchema ds = new DataSchema();
            ds.setDataSource(dataSourceAfterTrans);
            ds.setTableName(tableName);
            ds.setColumnSchemaList(csList);
            if (ds.getColumnSchemaList().isEmpty()) {
                throw new PlatformException("数据源" + dataSource.getDataSourceName() + "中不存在名为" + tableName + "的数据表或表中不存在任何属性");
            }
            return ds;
        } catch (Exception e) {
            throw new PlatformException(String.format("数据源'%s'连接出错：%s", dataSource.getDataSourceName(), e.getMessage()));
        }
    }


    /**
     * Same as the two-argument form with the password included.
     */
    public MetaDataSourceDO getDataSourceByOid(String dataSourceOid) {
        return getDataSourceByOid(dataSourceOid, true);
    }

    /**
     * A blank, 'null' or 'undefined' oid means the platform database, built fresh from
     * configuration on each call, so blanking its password touches nothing stored. A stored record
     * is detached before its password is blanked so the change is not flushed.
     */
    public MetaDataSourceDO getDataSourceByOid(String dataSourceOid, boolean withPassword) {
        try {
            // The default source is returned without any existence check against stored records.
            if (isDefaultDataSource(dataSourceOid)) {
                MetaDataSourceDO defaultDataSource = getDefaultDataSource();
                if (!withPassword) {
                    defaultDataSource.setPassword(null);
                }
                return defaultDataSource;
            }
            if (!hasDataSource(dataSourceOid)) {
                throw new PlatformException("数据源" + dataSourceOid + "不存在");
            }
            MetaDataSourceDO dataSource = em.find(MetaDataSourceDO.class, dataSourceOid);
            if (dataSource == null) {
                throw new PlatformException("外部数据源" + dataSourceOid + "连接异常");
            }
            // Detach must come before setPassword(null); the other way round, the managed entity
            // could write the null password back.
            if (!withPassword) {
                em.detach(dataSource);
                dataSource.setPassword(null);
            }
            return dataSource;
        } catch (Exception e) {
            // Every exception, the not-found ones included, is wrapped again in a new
            // PlatformException.
            throw new PlatformException(e);
        }
    }

    public DataSourceDO getSchemaNDataSourceByOid(String dataSourceOid) {
        return getSchemaNDataSourceByOid(dataSourceOid, true);
    }

    /**
     * Same rules for schema-N sources. The default source is converted to DataSourceDO with
     * mdsdTodsd.
     */
    public DataSourceDO getSchemaNDataSourceByOid(String dataSourceOid, boolean withPassword) {
        try {
            if (isDefaultDataSource(dataSourceOid)) {
                // The converted default is a new object, so blanking its password affects only
                // this result.
                DataSourceDO defaultDataSource = mdsdTodsd(getDefaultDataSource());
                if (!withPassword) {
                    defaultDataSource.setPassword(null);
                }
                return defaultDataSource;
            }
            if (!dataSourceDao.hasSchemaNDataSource(dataSourceOid)) {
                throw new PlatformException("数据源" + dataSourceOid + "不存在");
            }
            DataSourceDO dataSource = em.find(DataSourceDO.class, dataSourceOid);
            if (dataSource == null) {
                throw new PlatformException("外部数据源" + dataSourceOid + "连接异常");
            }
            if (!withPassword) {
                em.detach(dataSource);
                dataSource.setPassword(null);
            }
            return dataSource;
        } catch (Exception e) {
            throw new PlatformException(e);
        }
    }

    public List<String> getTables(String name) {
        return getTables(name, true);
    }

    /**
     * withDeletedTables is passed straight through to the resource DAO; the one-argument form uses
     * true.
     */
    public List<String> getTables(String name, Boolean withDeletedTables) {
        return metaResourceDao.getTables(name, withDeletedTables);
    }

    public List<String> getTableColumns(String tableName) {
        return metaResourceDao.getTableColumns(tableName);
    }


    /**
     * Throws when the source cannot be reached and returns normally otherwise; there is no boolean
     * result.
     */
    public void getDataSourceConnectionStateByOid(String oid) {

        MetaDataSourceDO dataSource = getDataSourceByOid(oid);
        getDataSourceConnectionStateByDataSource(dataSource);
    }

    /**
     * IoTDB sources are tested with their own JDBC driver. Every other type goes to the PostgreSQL
     * check, which throws a type error for anything that is not PostgreSQL.
     */
    public void getDataSourceConnectionStateByDataSource(MetaDataSourceDO dataSource) {
        if (dataSource.getDataSourceType().equals(DataSourceType.IOTDB)) {
            if (!getIotdbConnectionState(dataSource)) {
                throw new PlatformException(String.format("数据源'%s'连接出错", dataSource.getDataSourceName()));
            }
        } else {
            if (!getDataSourceConnectionState(dataSource)) {
                throw new PlatformException(String.format("数据源'%s'连接出错", dataSource.getDataSourceName()));
            }
        }
    }

    /**
     * Schema-N sources dispatch by type to the IoTDB, MySQL, Oracle, SQL Server or PostgreSQL
     * test. Any other type reaches the PostgreSQL check and its type error.
     */
    public void getDataSourceConnectionStateByDataSource(DataSourceDO dataSource) {
        if (dataSource.getDataSourceType().equals(DataSourceType.IOTDB)) {
            if (!getIotdbConnectionState(dataSource)) {
                throw new PlatformException(String.format("数据源'%s'连接出错", dataSource.getDataSourceName()));
            }
        } else if (dataSource.getDataSourceType().equals(DataSourceType.MYSQL)) {
            if (!getMysqlConnectionState(dataSource)) {
                throw new PlatformException(String.format("数据源'%s'连接出错", dataSource.getDataSourceName()));
            }
        } else if (dataSource.getDataSourceType().equals(DataSourceType.ORACLE)) {
            if (!getOracleConnectionState(dataSource)) {
                throw new PlatformException(String.format("数据源'%s'连接出错", dataSource.getDataSourceName()));
            }
        } else if (dataSource.getDataSourceType().equals(DataSourceType.SQLSERVER)) {
            if (!getSqlServerConnectionState(dataSource)) {
                throw new PlatformException(String.format("数据源'%s'连接出错", dataSource.getDataSourceName()));
            }
        } else {
            if (!getDataSourceConnectionState(dataSource)) {
                throw new PlatformException(String.format("数据源'%s'连接出错", dataSource.getDataSourceName()));
            }
        }
    }

    /**
     * Loads the driver by class name, then opens and closes one connection. Any failure, a missing
     * driver class included, gives false.
     */
    public Boolean getIotdbConnectionState(MetaDataSourceDO metaDataSourceDO) {
        try {
            Class.forName("org.apache.iotdb.jdbc.IoTDBDriver");
            String iotdbUrl = String.format("jdbc:iotdb://%s:%s/", metaDataSourceDO.getServerIp(), metaDataSourceDO.getServerPort());
            Connection connection = DriverManager.getConnection(iotdbUrl, metaDataSourceDO.getUserName(), metaDataSourceDO.getPassword());
            connection.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public Boolean getIotdbConnectionState(DataSourceDO dataSourceDO) {
        try {
            Class.forName("org.apache.iotdb.jdbc.IoTDBDriver");
            String iotdbUrl = String.format("jdbc:iotdb://%s:%s/", dataSourceDO.getServerIp(), dataSourceDO.getServerPort());
            Connection connection = DriverManager.getConnection(iotdbUrl, dataSourceDO.getUserName(), dataSourceDO.getPassword());
            connection.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public Boolean getMysqlConnectionState(DataSourceDO dataSource) {
        try {
            Class.forName("com.mysql.jdbc.Driver");
            String mysqlUrl = String.format("jdbc:mysql://%s:%s/%s", dataSource.getServerIp(), dataSource.getServerPort(), dataSource.getDataBaseName());
            Connection connection = DriverManager.getConnection(mysqlUrl, dataSource.getUserName(), dataSource.getPassword());
            connection.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Uses the thin-driver service-name form jdbc:oracle:thin:@//<ip>:<port>/<database>.
     */
    public Boolean getOracleConnectionState(DataSourceDO dataSource) {
        try {
            Class.forName("oracle.jdbc.driver.OracleDriver");
            String oracleUrl = String.format("jdbc:oracle:thin:@//%s:%s/%s", dataSource.getServerIp(), dataSource.getServerPort(), dataSource.getDataBaseName());
            Connection connection = DriverManager.getConnection(oracleUrl, dataSource.getUserName(), dataSource.getPassword());
            connection.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * No driver is loaded by name here, so DriverManager must find the SQL Server driver through
     * JDBC service loading.
     */
    public Boolean getSqlServerConnectionState(DataSourceDO dataSource) {
        try {
            // Credentials go inside the URL as user and password properties, and the no-credential
            // getConnection overload is used.
            String mssqlUrl = String.format("jdbc:sqlserver://%s:%s;databaseName=%s;user=%s;password=%s;", dataSource.getServerIp(), dataSource.getServerPort(), dataSource.getDataBaseName(), dataSource.getUserName(), dataSource.getPassword());
            Connection connection = DriverManager.getConnection(mssqlUrl);
            connection.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only PostgreSQL is accepted. A wrong type throws instead of returning false; a connection
     * failure gives false.
     */
    private Boolean getDataSourceConnectionState(MetaDataSourceDO dataSource) {
        if (!dataSource.getDataSourceType().equals(DataSourceType.POSTGRESQL)) {
            throw new PlatformException(String.format("数据源'%s'不是POSTGRESQL类型", dataSource.getDataSourceName()));
        }
        try {
            Connection connection = DataSourceUtils.getDataSourceConnection(dataSource);
            connection.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same test for schema-N records.
     */
    private Boolean getDataSourceConnectionState(DataSourceDO dataSource) {
        if (!dataSource.getDataSourceType().equals(DataSourceType.POSTGRESQL)) {
            throw new PlatformException(String.format("数据源'%s'不是POSTGRESQL类型", dataSource.getDataSourceName()));
        }
        try {
            Connection connection = DataSourceUtils.getDataSourceConnection(dataSource);
            connection.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Order: name length, type (IoTDB or PostgreSQL only), unique name, password decode, insert.
     */
    public MetaDataSourceDO createDataSource(MetaDataSourceDO metaDataSource, boolean useOwnOid) {
        checkNameLength(metaDataSource);
        if (!metaDataSource.getDataSourceType().equals(DataSourceType.IOTDB) &&
                !metaDataSource.getDataSourceType().equals(DataSourceType.POSTGRESQL)) {
            throw new PlatformException(String.format("目前不支持类型为%s的数据源", metaDataSource.getDataSourceType().getClassName()));
        }
        // An exact-name lookup; any match at all is a duplicate for a new record.
        List<MetaDataSourceDO> dataSources = metaDataSourceDao.getMetaDataSourcesByName(metaDataSource.getDataSourceName());
        if (!dataSources.isEmpty()) {
            PlatformException e = new PlatformException(String.format("已存在名为%s的数据源", metaDataSource.getDataSourceName()));
            PlatformException.throwDupNameError(e);
        }

        // Decoded before insert, so the decoded value is what gets stored.
        decodePassword(metaDataSource);
        MetaDataSourceDO res = metaDataSourceDao.createDataSource(metaDataSource, useOwnOid);
        // The result is detached before its password is blanked, so the stored password stays
        // while callers get none.
        em.detach(res);
        res.setPassword(null);
        return res;
    }

    /**
     * Updates a meta data source record. Only IoTDB and PostgreSQL are allowed, the oid must
     * exist, and the name must not belong to another record.
     */
    public boolean updateDataSource(MetaDataSourceDO metaDataSource) {
        if (metaDataSource.getOid() == null) {
            throw new PlatformException("更新数据源时需填写oid");
        }
        checkNameLength(metaDataSource);
        if (!DataSourceType.IOTDB.equals(metaDataSource.getDataSourceType()) && !DataSourceType.POSTGRESQL.equals(metaDataSource.getDataSourceType())) {
            throw new PlatformException(String.format("目前不支持类型为%s的数据源", metaDataSource.getDataSourceType().getClassName()));
        }
        if (!hasDataSource(metaDataSource.getOid())) {
            throw new PlatformException("oid为" + metaDataSource.getOid() + "的数据源不存在");
        }
        List<MetaDataSourceDO> dataSources = metaDataSourceDao.getMetaDataSourcesByName(metaDataSource.getDataSourceName());
        // Fails when two records carry the name, or when one does and it is not this oid. Example:
        // keeping the record's own name passes, while taking a name held by another oid fails.
        if (dataSources.size() > 1 || !(dataSources.isEmpty() || dataSources.get(0).getOid().equals(metaDataSource.getOid()))) {
            throw new PlatformException(String.format("已存在名为%s的数据源", metaDataSource.getDataSourceName()));
        }

        MetaDataSourceDO oldMetaDataSourceDO = getMetaDataSourceByOid(metaDataSource.getOid());
        // A null password keeps the stored one; otherwise the new value is decoded first.
        if (metaDataSource.getPassword() != null) {
            decodePassword(metaDataSource);
        } else {
            metaDataSource.setPassword(oldMetaDataSourceDO.getPassword());
        }
        return metaDataSourceDao.updateDataSource(metaDataSource);
    }

    /**
     * With cascade, every class on the source is deleted with its table transform before the
     * existence check. Without cascade, classes on the source are left as they are.
     */
    public boolean deleteDataSource(String oid, boolean cascade) {
        if (cascade) {
            // Each class goes through deleteClassAndTransform with cascade=true, so its relation
            // classes go too.
            for (MetaClassDO metaClassDO : getClassesByDataSource(oid)) {
                deleteClassAndTransform(metaClassDO.getClassName(), true);
            }
        }
        if (!hasDataSource(oid)) {
            throw new PlatformException("oid为" + oid + "的数据源不存在");
        }
        return metaDataSourceDao.deleteDataSource(oid);
    }

    public List<MetaDataSourceDO> getAllDataSources() {
        return getAllDataSources(true);
    }

    /**
     * Stored records are detached before blanking, the same pattern as getDataSourceByOid.
     */
    public List<MetaDataSourceDO> getAllDataSources(boolean withPassword) {
        List<MetaDataSourceDO> res = metaDataSourceDao.getAllDataSources();
        if (!withPassword) {
            for (MetaDataSourceDO each : res) {
                em.detach(each);
                each.setPassword(null);
            }
        }
        return res;
    }

    /**
     * Built from DataSourceConfig on each call, typed PostgreSQL, named default, and with no oid
     * set.
     */
    private MetaDataSourceDO getDefaultDataSource() {
        // A new object per call, so callers may change it freely without affecting later calls.
        MetaDataSourceDO metaDataSourceDO = new MetaDataSourceDO();
        metaDataSourceDO.setDataSourceName("default");
        metaDataSourceDO.setDescription("");
        metaDataSourceDO.setServerIp(dataSourceConfig.getDatasourceIp());
        metaDataSourceDO.setServerPort(dataSourceConfig.getDatasourcePort());
        metaDataSourceDO.setUserName(dataSourceConfig.getDatasourceUsername());
        metaDataSourceDO.setPassword(dataSourceConfig.getDatasourcePassword());
        metaDataSourceDO.setDataBaseName(dataSourceConfig.getDatasourceDatabase());
        metaDataSourceDO.setDataSourceType(DataSourceType.POSTGRESQL);
        return metaDataSourceDO;
    }

    private List<MetaClassDO> getClassesByDataSource(String dataSourceOid) {
        return metaDataSourceDao.getClassesByDataSource(dataSourceOid);
    }

    private MetaDataSourceDO getMetaDataSourceByOid(String oid) {
        return metaDataSourceDao.getMetaDataSourceByOid(oid);
    }

    /**
     * Field-by-field copy between the two record types, password included. mdsdTodsd below is the
     * reverse.
     */
    private MetaDataSourceDO dsdTomdsd(DataSourceDO dataSourceDO) {
        MetaDataSourceDO res = new MetaDataSourceDO();
        res.setCreateTime(dataSourceDO.getCreateTime());
        res.setCreator(dataSourceDO.getCreator());
        res.setDataBaseName(dataSourceDO.getDataBaseName());
        res.setDataSourceName(dataSourceDO.getDataSourceName());
        res.setDataSourceType(dataSourceDO.getDataSourceType());
        res.setDescription(dataSourceDO.getDescription());
        res.setOid(dataSourceDO.getOid());
        res.setServerIp(dataSourceDO.getServerIp());
        res.setServerPort(dataSourceDO.getServerPort());
        res.setUserName(dataSourceDO.getUserName());
        res.setPassword(dataSourceDO.getPassword());
        res.setLastModifier(dataSourceDO.getLastModifier());
        res.setLastModifyTime(dataSourceDO.getLastModifyTime());
        res.setDataBaseVersion(dataSourceDO.getDataBaseVersion());
        return res;
    }

    /**
     * Reverse of dsdTomdsd; used to present the default source as a schema-N record.
     */
    private DataSourceDO mdsdTodsd(MetaDataSourceDO metaDataSourceDO) {
        DataSourceDO res = new DataSourceDO();
        res.setCreateTime(metaDataSourceDO.getCreateTime());
        res.setCreator(metaDataSourceDO.getCreator());
        res.setDataBaseName(metaDataSourceDO.getDataBaseName());
        res.setDataSourceName(metaDataSourceDO.getDataSourceName());
        res.setDataSourceType(metaDataSourceDO.getDataSourceType());
        res.setDescription(metaDataSourceDO.getDescription());
        res.setOid(metaDataSourceDO.getOid());
        res.setServerIp(metaDataSourceDO.getServerIp());
        res.setServerPort(metaDataSourceDO.getServerPort());
        res.setUserName(metaDataSourceDO.getUserName());
        res.setPassword(metaDataSourceDO.getPassword());
        res.setLastModifier(metaDataSourceDO.getLastModifier());
        res.setLastModifyTime(metaDataSourceDO.getLastModifyTime());
        res.setDataBaseVersion(metaDataSourceDO.getDataBaseVersion());
        return res;
    }


    /**
     * Doubles single quotes for use inside a quoted option value. Null returns null.
     */
    private static String escapeDdlQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds one script: drop any server and schema of the source's name (CASCADE also removes
     * objects that depend on them), create an empty schema, then create a foreign server for the
     * type's wrapper and a user mapping for the postgres role.
     */
    public String getCreateDataSourceSql(DataSourceDO dataSource) {
        // The drops come first so creating a source under a name that already has a server or
        // schema starts clean.
        String sql = "drop server if exists " + dataSource.getDataSourceName() + " CASCADE;\n"
                + "drop schema if exists " + dataSource.getDataSourceName() + " CASCADE;\n"
                + "create schema " + dataSource.getDataSourceName() + ";\n";
        if (!dataSource.getDataSourceType().equals(DataSourceType.POSTGRESQL)
                && !dataSource.getDataSourceType().equals(DataSourceType.MYSQL)
                && !dataSource.getDataSourceType().equals(DataSourceType.SQLSERVER)
                && !dataSource.getDataSourceType().equals(DataSourceType.ORACLE)
                && !dataSource.getDataSourceType().equals(DataSourceType.IOTDB))
            throw new PlatformException(
                    String.format("目前不支持类型为%s的数据源", dataSource.getDataSourceType().getClassName()));
        switch (dataSource.getDataSourceType()) {

            // Option values pass through escapeDdlQuotes, so a quote inside a password is doubled
            // rather than ending the literal. Example: ab'c becomes 'ab''c'. The port is inserted
            // as it is.
            case POSTGRESQL:
                sql += "create server " + dataSource.getDataSourceName()
                        + " foreign data wrapper postgres_fdw options (\n" + "	host '" + escapeDdlQuotes(dataSource.getServerIp())
                        + "',port '" + dataSource.getServerPort() + "',dbname '" + escapeDdlQuotes(dataSource.getDataBaseName()) + "');\n"
                        + "create user mapping for postgres server " + dataSource.getDataSourceName() + " options(\n"
                        + "	user '" + escapeDdlQuotes(dataSource.getUserName()) + "',password '" + escapeDdlQuotes(dataSource.getPassword()) + "');";
                break;
            case MYSQL:
                sql += "create server " + dataSource.getDataSourceName()
                        + " foreign data wrapper mysql_fdw options (\n" + "	host '" + escapeDdlQuotes(dataSource.getServerIp())
                        + "',port '" + dataSource.getServerPort() + "');\n"
                        + "create user mapping for postgres server " + dataSource.getDataSourceName() + " options(\n"
                        + "	username '" + escapeDdlQuotes(dataSource.getUserName()) + "',password '" + escapeDdlQuotes(dataSource.getPassword())
                        + "');";
                break;

            case SQLSERVER:
                // Only versions 2012, 2014 and 2016 are accepted; all three use TDS protocol
                // version 7.4.
                if (!dataSource.getDataBaseVersion().equals("2012") && !dataSource.getDataBaseVersion().equals("2014")
                        && !dataSource.getDataBaseVersion().equals("2016"))
                    throw new PlatformException(
                            String.format("目前不支持版本为%s的SQLSERVER数据源", dataSource.getDataBaseVersion()));
                String tds_version = "7.4";
                sql += "create server " + dataSource.getDataSourceName()
                        + " foreign data wrapper tds_fdw options (\n" + "	servername '" + escapeDdlQuotes(dataSource.getServerIp())
                        + "',port '" + dataSource.getServerPort() + "',database '" + escapeDdlQuotes(dataSource.getDataBaseName())
                        + "',tds_version '" + tds_version + "');\n" + "create user mapping for postgres server "
                        + dataSource.getDataSourceName() + " options(\n" + "	username '" + escapeDdlQuotes(dataSource.getUserName())
                        + "',password '" + escapeDdlQuotes(dataSource.getPassword()) + "');";
                break;
            case ORACLE:
                // dbserver packs host:port/database into one option, and usage on the server is
                // granted to postgres before the mapping.
                sql += "create server " + dataSource.getDataSourceName()
                        + " foreign data wrapper oracle_fdw options (\n" + "	dbserver '" + escapeDdlQuotes(dataSource.getServerIp())
                        + ":" + dataSource.getServerPort() + "/" + escapeDdlQuotes(dataSource.getDataBaseName()) + "');\n"
                        + "grant usage on foreign server " + dataSource.getDataSourceName() + " TO postgres;\n"
                        + "create user mapping for postgres server " + dataSource.getDataSourceName() + " options(\n"
                        + "	user '" + escapeDdlQuotes(dataSource.getUserName()) + "',password '" + escapeDdlQuotes(dataSource.getPassword()) + "');";
                break;
            case IOTDB:
                // Uses multicorn with a Python wrapper class named in the options. All connection
                // details are server options, and no user mapping is created.
                sql += "create server " + dataSource.getDataSourceName()
                        + " foreign data wrapper multicorn options (\n"
                        + "	wrapper 'IoTDB_fdw.IoTDBFDW', "
                        + "host'" + escapeDdlQuotes(dataSource.getServerIp()) + "', "
                        + "port '" + dataSource.getServerPort() + "', "
                        + "user'" + escapeDdlQuotes(dataSource.getUserName()) + "', "
                        + "password'" + escapeDdlQuotes(dataSource.getPassword()) + "', "
                        + "version'" + escapeDdlQuotes(dataSource.getDataBaseVersion()) + "');";
                break;

            default:
                throw new PlatformException(
                        String.format("目前不支持类型为%s的数据源", dataSource.getDataSourceType().getClassName()));
        }
        return sql;
    }

    /**
     * ALTER counterparts of the create script, with SET on each option. The schema and server are
     * not dropped, so foreign tables under them survive.
     */
    public String getUpdateDataSourceSql(DataSourceDO dataSource) {
        String sql = "";
        if (!dataSource.getDataSourceType().equals(DataSourceType.POSTGRESQL)
                && !dataSource.getDataSourceType().equals(DataSourceType.MYSQL)
                && !dataSource.getDataSourceType().equals(DataSourceType.SQLSERVER)
                && !dataSource.getDataSourceType().equals(DataSourceType.ORACLE)
                && !dataSource.getDataSourceType().equals(DataSourceType.IOTDB))
            throw new PlatformException(
                    String.format("目前不支持类型为%s的数据源", dataSource.getDataSourceType().getClassName()));
        switch (dataSource.getDataSourceType()) {

            case POSTGRESQL:
                sql += "alter server " + dataSource.getDataSourceName() + " options (\n" + "	set host '"
                        + escapeDdlQuotes(dataSource.getServerIp()) + "',set port '" + dataSource.getServerPort() + "',set dbname '"
                        + escapeDdlQuotes(dataSource.getDataBaseName()) + "');\n" + "alter user mapping for postgres server "
                        + dataSource.getDataSourceName() + " options(\n" + "	set user '" + escapeDdlQuotes(dataSource.getUserName())
                        + "',set password '" + escapeDdlQuotes(dataSource.getPassword()) + "');";
                break;
            case MYSQL:
                sql += "alter server " + dataSource.getDataSourceName() + " options (\n" + "	set host '"
                        + escapeDdlQuotes(dataSource.getServerIp()) + "',set port '" + dataSource.getServerPort() + "');\n"
                        + "alter user mapping for postgres server " + dataSource.getDataSourceName() + " options(\n"
                        + "	set username '" + escapeDdlQuotes(dataSource.getUserName()) + "',set password '"
                        + escapeDdlQuotes(dataSource.getPassword()) + "');";
                break;

            case SQLSERVER:
                if (!dataSource.getDataBaseVersion().equals("2012") && !dataSource.getDataBaseVersion().equals("2014")
                        && !dataSource.getDataBaseVersion().equals("2016"))
                    throw new PlatformException(
                            String.format("目前不支持版本为%s的SQLSERVER数据源", dataSource.getDataBaseVersion()));
                String tds_version = "7.4";
                sql += "alter server " + dataSource.getDataSourceName() + " options (\n" + "	set servername '"
                        + escapeDdlQuotes(dataSource.getServerIp()) + "',set port '" + dataSource.getServerPort() + "',set database '"
                        + escapeDdlQuotes(dataSource.getDataBaseName()) + "',set tds_version '" + tds_version + "');\n"
                        + "alter user mapping for postgres server " + dataSource.getDataSourceName() + " options(\n"
                        + "	set username '" + escapeDdlQuotes(dataSource.getUserName()) + "',set password '"
                        + escapeDdlQuotes(dataSource.getPassword()) + "');";
                break;
            case ORACLE:
                sql += "alter server " + dataSource.getDataSourceName() + " options (\n" + "	set dbserver '"
                        + escapeDdlQuotes(dataSource.getServerIp()) + ":" + dataSource.getServerPort() + "/"
                        + escapeDdlQuotes(dataSource.getDataBaseName()) + "');\n" + "alter user mapping for postgres server "
                        + dataSource.getDataSourceName() + " options(\n" + "	set user '" + escapeDdlQuotes(dataSource.getUserName())
                        + "',set password '" + escapeDdlQuotes(dataSource.getPassword()) + "');";

                break;
            // IoTDB keeps everything in server options, so only the server is altered.
            case IOTDB:
                sql += "alter server " + dataSource.getDataSourceName()
                        + " options (\n" + "	set wrapper 'IoTDB_fdw.IoTDBFDW', "
                        + "set host'" + escapeDdlQuotes(dataSource.getServerIp()) + "', "
                        + "set port '" + dataSource.getServerPort() + "', "
                        + "set user'" + escapeDdlQuotes(dataSource.getUserName()) + "', "
                        + "set password'" + escapeDdlQuotes(dataSource.getPassword()) + "', "
                        + "set version'" + escapeDdlQuotes(dataSource.getDataBaseVersion()) + "');";

                break;
            default:
                throw new PlatformException(
                        String.format("目前不支持类型为%s的数据源", dataSource.getDataSourceType().getClassName()));
        }
        return sql;
    }

    /**
     * Drops the server and schema, with CASCADE removing foreign tables that depend on them.
     */
    public String getDeleteDataSourceSql(DataSourceDO dataSource) {
        String sql = "drop server if exists " + dataSource.getDataSourceName() + " CASCADE;\n"
                + "drop schema if exists " + dataSource.getDataSourceName() + " CASCADE;\n";
        return sql;
    }

    /**
     * Rewrites the options of the shared foreign table plt_default_detect_tables so that it reads
     * this source's table catalog. The type option uses the type's package name.
     */
    private String getUpdateDataSourceAllTablesSql(DataSourceDO dataSource) {
        String sql = "";
        if (!dataSource.getDataSourceType().equals(DataSourceType.POSTGRESQL)
                && !dataSource.getDataSourceType().equals(DataSourceType.MYSQL)
                && !dataSource.getDataSourceType().equals(DataSourceType.SQLSERVER)
                && !dataSource.getDataSourceType().equals(DataSourceType.ORACLE)
                && !dataSource.getDataSourceType().equals(DataSourceType.IOTDB))
            throw new PlatformException(
                    String.format("目前不支持类型为%s的数据源", dataSource.getDataSourceType().getClassName()));
        switch (dataSource.getDataSourceType()) {

            // PostgreSQL, MySQL and SQL Server all read information_schema.tables.
            case POSTGRESQL:
            case MYSQL:
            case SQLSERVER:
                sql += "alter foreign table plt_default_detect_tables options("
                        + "set host'" + escapeDdlQuotes(dataSource.getServerIp()) + "', "
                        + "set port'" + dataSource.getServerPort() + "', "
                        + "set database'" + escapeDdlQuotes(dataSource.getDataBaseName()) + "', "
                        + "set user'" + escapeDdlQuotes(dataSource.getUserName()) + "', "
                        + "set password'" + escapeDdlQuotes(dataSource.getPassword()) + "', "
                        + "set type'" + dataSource.getDataSourceType().getPackageName() + "', "
                        + "set table'information_schema.tables', "
                        + "set version'" + escapeDdlQuotes(dataSource.getDataBaseVersion()) + "', "
                        + "set datasource_oid'" + dataSource.getOid() + "', "
                        + "set datasource_name '" + dataSource.getDataSourceName() + "');";
                break;
            // Oracle reads user_tables instead.
            case ORACLE:
                sql += "alter foreign table plt_default_detect_tables options("
                        + "set host'" + escapeDdlQuotes(dataSource.getServerIp()) + "', "
                        + "set port'" + dataSource.getServerPort() + "', "
                        + "set database'" + escapeDdlQuotes(dataSource.getDataBaseName()) + "', "
                        + "set user'" + escapeDdlQuotes(dataSource.getUserName()) + "', "
                        + "set password'" + escapeDdlQuotes(dataSource.getPassword()) + "', "
                        + "set type'" + dataSource.getDataSourceType().getPackageName() + "', "
                        + "set table'user_tables', "
                        + "set version'" + escapeDdlQuotes(dataSource.getDataBaseVersion()) + "', "
                        + "set datasource_oid'" + dataSource.getOid() + "', "
                        + "set datasource_name '" + dataSource.getDataSourceName() + "');";
                break;
            // IoTDB sets no table option.
            case IOTDB:
                sql += "alter foreign table plt_default_detect_tables options("
                        + "set host'" + escapeDdlQuotes(dataSource.getServerIp()) + "', "
                        + "set port'" + dataSource.getServerPort() + "', "
                        + "set database'" + escapeDdlQuotes(dataSource.getDataBaseName()) + "', "
                        + "set user'" + escapeDdlQuotes(dataSource.getUserName()) + "', "
                        + "set password'" + escapeDdlQuotes(dataSource.getPassword()) + "', "
                        + "set type'" + dataSource.getDataSourceType().getPackageName() + "', "
                        + "set version'" + escapeDdlQuotes(dataSource.getDataBaseVersion()) + "', "
                        + "set datasource_oid'" + dataSource.getOid() + "', "
                        + "set datasource_name '" + dataSource.getDataSourceName() + "');";
                break;
            default:
                throw new PlatformException(
                        String.format("目前不支持类型为%s的数据源", dataSource.getDataSourceType().getClassName()));
        }
        return sql;
    }

    /**
     * Same as the tables variant for plt_default_detect_columns: information_schema.columns,
     * user_tab_columns for Oracle, and no table option for IoTDB.
     */
    private String getUpdateDataSourceAllColumnsSql(DataSourceDO dataSource) {
        String sql = "";
        if (!dataSource.getDataSourceType().equals(DataSourceType.POSTGRESQL)
                && !dataSource.getDataSourceType().equals(DataSourceType.MYSQL)
                && !dataSource.getDataSourceType().equals(DataSourceType.SQLSERVER)
                && !dataSource.getDataSourceType().equals(DataSourceType.ORACLE)
                && !dataSource.getDataSourceType().equals(DataSourceType.IOTDB))
            throw new PlatformException(
                    String.format("目前不支持类型为%s的数据源", dataSource.getDataSourceType().getClassName()));
        switch (dataSource.getDataSourceType()) {

            case POSTGRESQL:
            case MYSQL:
            case SQLSERVER:
                sql += "alter foreign table plt_default_detect_columns options("
                        + "set host'" + escapeDdlQuotes(dataSource.getServerIp()) + "', "
                        + "set port'" + dataSource.getServerPort() + "', "
                        + "set database'" + escapeDdlQuotes(dataSource.getDataBaseName()) + "', "
                        + "set user'" + escapeDdlQuotes(dataSource.getUserName()) + "', "
                        + "set password'" + escapeDdlQuotes(dataSource.getPassword()) + "', "
                        + "set type'" + dataSource.getDataSourceType().getPackageName() + "', "
                        + "set table'information_schema.columns', "
                        + "set version'" + escapeDdlQuotes(dataSource.getDataBaseVersion()) + "', "
                        + "set datasource_oid'" + dataSource.getOid() + "', "
                        + "set datasource_name '" + dataSource.getDataSourceName() + "');";
                break;
            case ORACLE:
                sql += "alter foreign table plt_default_detect_columns options("
                        + "set host'" + escapeDdlQuotes(dataSource.getServerIp()) + "', "
                        + "set port'" + dataSource.getServerPort() + "', "
                        + "set database'" + escapeDdlQuotes(dataSource.getDataBaseName()) + "', "
                        + "set user'" + escapeDdlQuotes(dataSource.getUserName()) + "', "
                        + "set password'" + escapeDdlQuotes(dataSource.getPassword()) + "', "
                        + "set type'" + dataSource.getDataSourceType().getPackageName() + "', "
                        + "set table'user_tab_columns', "
                        + "set version'" + escapeDdlQuotes(dataSource.getDataBaseVersion()) + "', "
                        + "set datasource_oid'" + dataSource.getOid() + "', "
                        + "set datasource_name '" + dataSource.getDataSourceName() + "');";
                break;
            case IOTDB:
                sql += "alter foreign table plt_default_detect_columns options("
                        + "set host'" + escapeDdlQuotes(dataSource.getServerIp()) + "', "
                        + "set port'" + dataSource.getServerPort() + "', "
                        + "set database'" + escapeDdlQuotes(dataSource.getDataBaseName()) + "', "
                        + "set user'" + escapeDdlQuotes(dataSource.getUserName()) + "', "
                        + "set password'" + escapeDdlQuotes(dataSource.getPassword()) + "', "
                        + "set type'" + dataSource.getDataSourceType().getPackageName() + "', "
                        + "set version'" + escapeDdlQuotes(dataSource.getDataBaseVersion()) + "', "
                        + "set datasource_oid'" + dataSource.getOid() + "', "
                        + "set datasource_name '" + dataSource.getDataSourceName() + "');";
                break;
            default:
                throw new PlatformException(
                        String.format("目前不支持类型为%s的数据源", dataSource.getDataSourceType().getClassName()));
        }
        return sql;
    }

    /**
     * Null and empty names throw RestClientException. Other names must match [A-Za-z][A-Za-z0-9]*:
     * erp2 passes, while 2erp and erp_db fail.
     */
    @Transactional
    public void DataSourceWithNameCheck(DataSourceDO dataSource) {
        if (dataSource.getDataSourceName() == null)
            throw new RestClientException("数据源名称不能为null");
        if (dataSource.getDataSourceName().equals(""))
            throw new RestClientException("数据源名称不能为空串");
        // The pattern is compiled on every call.
        Pattern p = Pattern.compile("[A-Za-z][A-Za-z0-9]*");
        if (p.matcher(dataSource.getDataSourceName()).matches() == false)
            throw new PlatformException("数据源名称不合法, 需满足下列Pattern: [A-Za-z][A-Za-z0-9]*");
    }

    /**
     * Order: name length, name pattern, type, unique name, then the undefined-name swap, password
     * decode, insert, and finally the create script run by DataIntegrateService.
     */
    public DataSourceDO createDataSource(DataSourceDO dataSource, boolean useOwnOid) {
        // create a new Data Connection
        checkNameLength(dataSource);
        DataSourceWithNameCheck(dataSource);
        if (!dataSource.getDataSourceType().equals(DataSourceType.POSTGRESQL)
                && !dataSource.getDataSourceType().equals(DataSourceType.MYSQL)
                && !dataSource.getDataSourceType().equals(DataSourceType.SQLSERVER)
                && !dataSource.getDataSourceType().equals(DataSourceType.ORACLE)
                && !dataSource.getDataSourceType().equals(DataSourceType.IOTDB))
            throw new PlatformException(
                    String.format("目前不支持类型为%s的数据源", dataSource.getDataSourceType().getClassName()));

        //判断外部存储数据源名是否重复
        List<DataSourceDO> dataSources = dataSourceDao.getSchemaNDataSourcesByName(dataSource.getDataSourceName());
        // An exact-name lookup over schema-N records; any match is a duplicate.
        if (!dataSources.isEmpty()) {
            PlatformException e = new PlatformException(
                    String.format("已存在名为%s的数据源", dataSource.getDataSourceName()));
            PlatformException.throwDupNameError(e);
        }
        //判断外部存储数据源名是否为undefined,若时随机生成一个名字
        if (dataSource.getDataSourceName().equals("undefined")) {
            // undefined passes the pattern and is replaced by db followed by a 16-character UUID
            // from UUIDGenerator.
            String uuid = UUIDGenerator.getUUIDOf16();
            dataSource.setDataSourceName("db" + uuid);
        }
        // Decoded in place, so dataSource holds the decoded password for both the insert and the
        // create script.
        decodePassword(dataSource);
        DataSourceDO res = dataSourceDao.createDataSource(dataSource, useOwnOid);
        // Runs the script built by getCreateDataSourceSql on the record passed in, which carries
        // the decoded password.
        dataIntegrateService.executeCreateDataSourceSql(dataSource);
        // The returned record carries no password.
        res.setPassword(null);
        em.detach(res);
        return res;
    }

    /**
     * Updates a schema-N record and alters its foreign server. Type and name must match the stored
     * record, except that an undefined name is renamed and recreated with the create script.
     */
    public boolean updateDataSource(DataSourceDO dataSource) {
        if (dataSource.getOid() == null) // NOTE: the dataSource object should have a oid
            throw new PlatformException("更新数据源时需填写oid");
        // Sources for which isSchemaNDataSource is true are refused outright.
        if (isSchemaNDataSource(dataSource.getOid()))
            throw new PlatformException("异构数据源不允许修改");

        checkNameLength(dataSource);

        if (!dataSource.getDataSourceType().equals(DataSourceType.POSTGRESQL)
                && !dataSource.getDataSourceType().equals(DataSourceType.MYSQL)
                && !dataSource.getDataSourceType().equals(DataSourceType.SQLSERVER)
                && !dataSource.getDataSourceType().equals(DataSourceType.ORACLE)
                && !dataSource.getDataSourceType().equals(DataSourceType.IOTDB))
            throw new PlatformException(
                    String.format("目前不支持类型为%s的数据源", dataSource.getDataSourceType().getClassName()));
        if (!dataSourceDao.hasSchemaNDataSource(dataSource.getOid())) // Check whether this datasource object exists,
                                                                      // using its oid
            throw new PlatformException("oid为" + dataSource.getOid() + "的数据源不存在");
        //判断外部存储数据源名是否重复
        List<DataSourceDO> dataSources = dataSourceDao.getSchemaNDataSourcesByName(dataSource.getDataSourceName());
        // The same name rule as the meta update: only this oid may hold the name.
        if (dataSources.size() > 1 || (!dataSources.isEmpty() && !dataSources.get(0).getOid().equals(dataSource.getOid())))
            throw new PlatformException(String.format("已存在名为%s的数据源", dataSource.getDataSourceName()));
        DataSourceDO oldDataSourceDO = dataSourceDao.getSchemaNDataSourceByOid(dataSource.getOid());
        // A null password keeps the stored one; otherwise the new one is decoded.
        if (dataSource.getPassword() != null) {
            decodePassword(dataSource);
        } else {
            dataSource.setPassword(oldDataSourceDO.getPassword());
        }
        if (!(oldDataSourceDO.getDataSourceType().equals(dataSource.getDataSourceType())))
            throw new PlatformException("不允许修改数据连接类型");
        // An undefined name gets a generated db name and the full create script, which also drops
        // any server and schema of that name first.
        if (dataSource.getDataSourceName().equals("undefined")) {
            String uuid = UUIDGenerator.getUUIDOf16();
            dataSource.setDataSourceName("db" + uuid);
            Boolean res = dataSourceDao.updateDataSource(dataSource);
            dataIntegrateService.executeCreateDataSourceSql(dataSource);
            return res;
        }
        // Renaming is refused because the server and schema are named after the source.
        if (!(oldDataSourceDO.getDataSourceName().equals(dataSource.getDataSourceName())))
            throw new PlatformException("不允许修改数据连接名称");
        Boolean res = dataSourceDao.updateDataSource(dataSource);
        // Applies the ALTER script from getUpdateDataSourceSql with the final password.
        dataIntegrateService.executeUpdateDataSourceSql(dataSource);
        return res;
    }

    /**
     * Deletes a schema-N record together with its foreign server and schema.
     */
    public boolean deleteSchemaNDataSource(String oid, boolean cascade) {

        // Refused for sources for which isSchemaNDataSource is true.
        if (isSchemaNDataSource(oid))
            throw new PlatformException("异构数据源不允许删除");
        if (cascade) {
            // With cascade, dependent classes and their tables are deleted before the existence
            // check runs.
            for (MetaClassDO metaClassDO : dataSourceDao.getClassesBySchemaNDataSource(oid)) {
                deleteClassAndTransform(metaClassDO.getClassName(), true);
            }
        }
        if (!dataSourceDao.hasSchemaNDataSource(oid))
            throw new PlatformException("oid为" + oid + "的数据源不存在");
        // drop the foreign server while its record can still be looked up by oid
        dataIntegrateService.executeDeleteDataSourceSql(dataSourceDao.getSchemaNDataSourceByOid(oid));
        Boolean res = dataSourceDao.deleteSchemaNDataSource(oid);
        return res;

    }

    
    public List<DataSourceDO> getAllSchemaNDataSources() {
        return getAllSchemaNDataSources(true);
    }

    public List<DataSourceDO> getAllSchemaNDataSources(boolean withPassword) {
        List<DataSourceDO> res = dataSourceDao.getAllSchemaNDataSources();
        if (!withPassword)
            for (DataSourceDO each : res) {
                em.detach(each);
                each.setPassword(null);
            }
        return res;
    }

    /**
     * Groups records, with passwords removed, by server IP. Empty or null input gives an empty
     * map.
     */
    public Map<String, List<DataSourceDO>> getDataSourcesGroupByServerIP() {
    	List<DataSourceDO> dataSourcesList = getAllSchemaNDataSources(false);
    	Map<String, List<DataSourceDO>> dataSourcesMapByServerIP = new HashMap<>();
    	if(dataSourcesList != null && dataSourcesList.size() != 0) {
    		// 使用 stream() 对数据 ip 分类		
    		dataSourcesMapByServerIP = dataSourcesList.stream().collect(Collectors.groupingBy(d -> d.getServerIp()));
    	}
    	
    	return dataSourcesMapByServerIP;
    }

    /**
     * Checks the connection, points plt_default_detect_tables at this source, then reads it. Both
     * steps run in one transaction, so the read sees the new options.
     */
    @Transactional
    public List<DataSourceTablesDO> getDataSourceAllTablesByOid(String oid) {
        DataSourceDO datasource = getSchemaNDataSourceByOid(oid);
        getDataSourceConnectionStateByDataSource(datasource);
        try {
            // Any failure after the connection check is reported as a missing connection adapter,
            // and the cause is dropped.
            em.createNativeQuery(getUpdateDataSourceAllTablesSql(datasource)).executeUpdate();
            List<DataSourceTablesDO> resultList = em
                    .createNativeQuery(
                            "select " + getTablesConcat() + " from plt_default_detect_tables;",
                            DataSourceTablesDO.class)
                    .getResultList();
            return resultList;
        } catch (Exception ignored) {
            throw new PlatformException(String.format("请安装数据连接适配器后探测"));
        }

    }

    /**
     * Same flow for columns, without the catch. Schema and table filter the rows only when both
     * are given, bound as parameters.
     */
    @Transactional
    public List<DataSourceColumnsDO> getDataSourceAllColumnsByOid(String oid, String schemaName, String tableName) {
        DataSourceDO datasource = getSchemaNDataSourceByOid(oid);
        getDataSourceConnectionStateByDataSource(datasource);
        // Must run before the select below; the foreign table still points at whichever source was
        // probed last.
        em.createNativeQuery(getUpdateDataSourceAllColumnsSql(datasource)).executeUpdate();
        String sql = "select " + getColumnsConcat() + " from plt_default_detect_columns";
        // Giving only one of schemaName and tableName lists every column of the source.
        boolean filtered = tableName != null && schemaName != null;
        if (filtered) {
            sql = sql + " where plt_table_name = ?1 and plt_table_schema = ?2";
        } else {
            sql = sql + ";";
        }
        Query query = em.createNativeQuery(sql, DataSourceColumnsDO.class);
        if (filtered) {
            // 表名与模式名作为参数绑定
            query.setParameter(1, tableName);
            query.setParameter(2, schemaName);
        }
        List<DataSourceColumnsDO> resultList = query.getResultList();
        return resultList;
    }

    /* 根据指定数据源的数据粒度信息（模式、表名），在本地创建其外部数据表，返回 MetaClassDO 信息 */
    @Transactional
    public MetaClassDO checkAndCreateForeignTable(String dataSourceOid, String schemaName, String tableName) {    	
    	// 获得指定数据源的数据粒度信息
    	DataSourceDO dataSource = getSchemaNDataSourceByOid(dataSourceOid);
    	// The returned DO is not saved. It only carries the zone name <local schema>.<foreign
    	// table>, the fixed data source oid below, and the primary key name found while creating
    	// the table.
    	MetaClassDO metaClassDO = new MetaClassDO();
    	if(dataSourceDao.hasSchemaNDataSource(dataSourceOid) == false) {
    		throw new PlatformException("oid为" + dataSourceOid + "的数据源不存在");
    	}
    	
    	// 为外部数据表取名
    	String curSchemaName = dataIntegrateService.getSchemaName(dataSource);
    	String curForeignTableName = dataIntegrateService.getForeignTableName(dataSource, schemaName, tableName);
    	
        // Every class made this way records this fixed oid as its data source, not the oid passed
        // in.
        String heterogeneousDataSourceOid = "9046E69473A6B748BF2B551F90B00984";
        metaClassDO.setDataSourceOid(heterogeneousDataSourceOid);
        metaClassDO.setZoneName(curSchemaName + "." + curForeignTableName);

        // 先检查外部数据源的连接状态，再创建外部数据表
        try {        	
        	getDataSourceConnectionStateByDataSource(dataSource);
        	// createForeignTable returns the primary key column name of the created table.
        	String primaryKeyName = dataIntegrateService.createForeignTable(dataSource, schemaName, tableName);
        	metaClassDO.setPrimaryKey(primaryKeyName);

        	return metaClassDO;
        } catch (Exception e) {
            throw new PlatformException(String.format("数据源'%s'创建外部数据表出错: %s", dataSource.getDataSourceName(), e.getMessage()));
        }
    }
    
    /**
     * Same null, empty and pattern checks as addRelation, then addClassWithoutNameCheck.
     */
    @Transactional
    public MetaClassBO addClass(MetaClassBO metaClassBO, boolean useOwnOid) {
        if (metaClassBO.getClassName() == null)
            throw new RestClientException("类名不能为null");
        if (metaClassBO.getClassName().equals(""))
            throw new RestClientException("类名不能为空串");
        // Allows letters and digits only, starting with a letter.
        checkClassNamePatternValid(metaClassBO.getClassName());
        return addClassWithoutNameCheck(metaClassBO, useOwnOid);
    }
    
    /**
     * Writes the class row, then an authority item named after the class for operation and module
     * classes, then the attributes. A name clashing case-insensitively with the parent's
     * attributes is skipped, a missing library attribute is created, and a missing binding is
     * added.
     */
    @Transactional
    public MetaClassBO addClassWithoutNameCheck(MetaClassBO metaClassBO, boolean useOwnOid) {
        if (metaClassBO.getClassName() == null)
            throw new RestClientException("类名不能为null");
        if (metaClassBO.getClassName().equals(""))
            throw new RestClientException("类名不能为空串");

        // Checked again here because callers may skip addClass.
        if (metaClassEnDao.hasClass(metaClassBO.getClassName()) ) {
            PlatformException e = new PlatformException(
                    "类名" + metaClassBO.getClassName() + "已存在, 请更换类名 ( 小大写相同的被认为是相同名称 ）");
            PlatformException.throwDupNameError(e);
        }
        
        
        // A module needs its name free as an authority item, since its item takes the same name. A
        // module under an app also needs the app's SaveModules authority.
        if (ClassCategory.ModuleClass.equals(metaClassBO.getClassCategory())) {
            if (getAuthItemByName(metaClassBO.getClassName()) != null) {
                PlatformException e = new PlatformException(
                        "已存在名为" + metaClassBO.getClassName() + "的授权项，请更换模块名（模块授权项名默认与模块名相同）");
                PlatformException.throwDupNameError(e);
            }
            // Modules without an app id skip the app permission check.
            if(metaClassBO.getAppId()!=null) {
                AppInfoDO app=appInfoService.getById(metaClassBO.getAppId());
                if(!ruleDao.canDoClassAuthItem(environmentBuilder.buildEnvironment(),"APP_"+app.getAppName(),"SaveModules")) {
                    throw new PlatformException(String.format("Authorization failure: 当前用户没有对应应用%s下模块类的新增权限",app.getAppName()));
                }
            }
        }
        MetaClassDO curClass = new MetaClassDO();
        classToClassEn(metaClassBO, curClass);
        if (!curClass.getIsSystem())
            curClass.setIsSystem(false);
        if (curClass.getZoneName() != null)
            curClass.setZoneName(curClass.getZoneName());
        // The DAO result replaces curClass, so the generated id is read from it below.
        curClass = metaClassEnDao.createClass(curClass, useOwnOid);
        // Operation classes get an authority item with the same id as the class name, which
        // DeleteAuthorityItem later protects.
        if (curClass.getClassCategory().equals(ClassCategory.OperationClass)) {
            AuthorityItemDO aie = new AuthorityItemDO();
            aie.setAuthorityId(curClass.getClassName());
            aie.setDisplayName(curClass.getDisplayName());
            aie.setNote("操作授权项");
            authorityItemDao.addAuthItem(aie);
        }

        if (curClass.getClassCategory().equals(ClassCategory.ModuleClass)) {
            AuthorityItemDO aie = new AuthorityItemDO();
            aie.setAuthorityId(curClass.getClassName());
            aie.setDisplayName(curClass.getDisplayName());
            aie.setNote("模块-" + curClass.getDisplayName());
            authorityItemDao.addAuthItem(aie);
        }
        // The generated id is copied back onto the caller's BO, which is also the return value.
        metaClassBO.setId(curClass.getId());
        if (metaClassBO.getAttributes() != null) {
            for (MetaAttributeBO attr : metaClassBO.getAttributes()) {
                // Compares against the parent class's attributes, inherited ones included. A null
                // parent class throws from attrInClassIgnoringCase, so classes sent with
                // attributes need a parent.
                if (attrInClassIgnoringCase(attr.getAttributeName(), metaClassBO.getParentClass()) != null) {
                    // 新增类的自定义属性，如果与父类已有属性名冲突（忽略大小写），则直接跳过
                    continue;
                }
                // A library attribute that already exists is reused unchanged; the BO's type and
                // length are not applied to it.
                if (!metaAttributeEnDao.hasAttribute(attr.getAttributeName())) {
                    MetaAttributeDO curAttr = new MetaAttributeDO();
                    attrToAttrEn(attr, curAttr);
                    metaAttributeEnDao.createMetaAttributeEn(curAttr, useOwnOid);
                }
                // The binding uses the attribute BO's own className, not metaClassBO's class name.
                if (!classToAttrEnDao.hasAttribute(attr.getClassName(), attr.getAttributeName())) {
                    ClassToAttributeDO curCToA = new ClassToAttributeDO();
                    attrToClassAttr(attr, curCToA);
                    classToAttrEnDao.createClassToAttributeEn(curCToA);
                }
            }
        }
        return metaClassBO;
    }

    /**
     * Per class: name and zone checks, metadata insert with attributes, then category-specific
     * steps. External classes must name an existing data source. Item and relation classes need a
     * free table name and get their table built.
     */
    @Transactional
    public List<String> addClassesAndTransform(List<MetaClassDO> metaClassDOS, boolean withParentOid, boolean useOwnOid) {
        List<String> classNames = new ArrayList<>();
        for (MetaClassDO metaClassDO : metaClassDOS) {
            checkNameLength(metaClassDO);
            MetaClassBO metaClassBO = new MetaClassBO();
            classEnToClass(metaClassDO, metaClassBO);
            addClass(metaClassBO, useOwnOid);
            classNames.add(metaClassDO.getClassName());
            // Only item and relation classes get physical tables here.
            if (metaClassDO.getClassCategory().equals(ClassCategory.ExternalItemClass))
                getDataSourceByOid(metaClassDO.getDataSourceOid()); // only check exists
            if (metaClassDO.getClassCategory().equals(ClassCategory.ItemClass)
                    || metaClassDO.getClassCategory().equals(ClassCategory.RelationClass)) {
                // The table-name check runs after addClass, so a clash throws after the metadata
                // write and relies on the transaction rollback.
                String tableName = ModelerConvertor.classNameToTableName(metaClassDO);
                checkTableExists(tableName, true);

                // isCreate=true skips the column check, since the table is built only in the next
                // step.
                metaClassBO = getClassByName(metaClassDO.getClassName(), false, true);
                modelTransformService.onCreateClass(metaClassBO);

                // withParentOid binds the library attribute parentOid, which must exist with type
                // String, for a self-referencing tree.
                if (withParentOid) {
                    MetaAttributeDO metaAttributeDO = checkAttrExists("parentOid");
                    // Types other than String are refused, whatever their length.
                    if(!"String".equals(metaAttributeDO.getValueType())) {
                    	throw new PlatformException(String.format("自关联树不支持类型为%s的parentOid属性", metaAttributeDO.getValueType()));
                    }
                    bindAttributesToClassAndTransform(metaClassDO, Collections.singletonList(metaAttributeDO));
                }
            }
        }
        return classNames;
    }

    /**
     * Like addClassesAndTransform without the class-name pattern, the table-name check and
     * parentOid support.
     */
    @Transactional
    public List<String> addClassesAndTransformWithoutNameCheck(List<MetaClassDO> metaClassDOS, boolean useOwnOid) {
        List<String> classNames = new ArrayList<>();
        for (MetaClassDO metaClassDO : metaClassDOS) {
            checkNameLength(metaClassDO);
            MetaClassBO metaClassBO = new MetaClassBO();
            classEnToClass(metaClassDO, metaClassBO);
            addClassWithoutNameCheck(metaClassBO, useOwnOid);
            classNames.add(metaClassDO.getClassName());
            if (metaClassDO.getClassCategory().equals(ClassCategory.ExternalItemClass))
                getDataSourceByOid(metaClassDO.getDataSourceOid()); // only check exists
            if (metaClassDO.getClassCategory().equals(ClassCategory.ItemClass)
                    || metaClassDO.getClassCategory().equals(ClassCategory.RelationClass)) {

                // Read back with isCreate=true because the table does not exist yet.
                metaClassBO = getClassByName(metaClassDO.getClassName(), false, true);
                modelTransformService.onCreateClass(metaClassBO);
            }
        }
        return classNames;
    }

    /**
     * Requires the stored id for the name to match. Operation and module classes also get their
     * authority item's display name updated.
     */
    @Transactional
    public boolean updateClass(MetaClassDO metaclass) {
        if (metaclass.getClassName() == null)
            throw new RestClientException("类名不能为null");
        if (metaclass.getClassName().equals(""))
            throw new RestClientException("类名不能为空串");
        // A null stored id, meaning an unknown name, falls into the same refusal as a mismatched
        // id.
        String oldId = metaClassEnDao.getIdByName(metaclass.getClassName());
        if (oldId != null && oldId.equals(metaclass.getId())) {
            MetaClassDO oldMetaClass = getClassDOByName(metaclass.getClassName());
            if (oldMetaClass != null) {
                // Module classes keep their stored modify time instead of the time set by
                // classToClassEn, and need the app's EditModules authority.
                if (ClassCategory.ModuleClass.equals(metaclass.getClassCategory())) {
                    metaclass.setModifyTime(oldMetaClass.getModifyTime());
                    //权限判断
                    if(metaclass.getAppId()!=null) {//应用类模块才判断
                        AppInfoDO app=appInfoService.getById(metaclass.getAppId());
                        if(!ruleDao.canDoClassAuthItem(environmentBuilder.buildEnvironment(),
                                "APP_"+app.getAppName(),
                                "EditModules")) {
                            throw new PlatformException(String.format("Authorization failure: 当前用户没有对应应用%s下模块类的编辑权限",app.getAppName()));
                        }
                    }
                }
                // Keeps the authority item's display name in step with the class; an item that is
                // missing is left alone.
                if (ClassCategory.OperationClass.equals(metaclass.getClassCategory())
                        || ClassCategory.ModuleClass.equals(metaclass.getClassCategory())) {
                    AuthorityItemDO aie = authorityItemDao.getAuthItemByName(metaclass.getClassName());
                    if (aie != null) {
                        aie.setDisplayName(metaclass.getDisplayName());
                        authorityItemDao.updateAuthItem(aie);
                    }
                }
                if (metaclass.getZoneName() != null)
                    metaclass.setZoneName(metaclass.getZoneName());
                // Writes the whole DO, so any field the caller left null is written as null.
                metaClassEnDao.updateClass(metaclass);
                return true;
            }
        } else
            throw new PlatformException("类英文名和id不允许修改");
        return false;
    }

    /**
     * MetaDataSource and MetaDataSet cannot be changed, and neither can the zone name. The old row
     * is detached before updateClass so it keeps the values onUpdateClass compares against.
     */
    @Transactional
    public void updateClassAndTransform(MetaClassDO metaClassDO) {
        checkNameLength(metaClassDO);
        // These two names are refused even before the stored class is read.
        if (metaClassDO.getClassName().equals("MetaDataSource") ||
                metaClassDO.getClassName().equals("MetaDataSet")) {
            PlatformException e = new PlatformException("类" + metaClassDO.getClassName() + "为系统类，不允许修改");
            PlatformException.throwExistedError(e);
        }
        MetaClassDO oldClassDO = getClassDOByName(metaClassDO.getClassName());
        if(oldClassDO == null)
            throw new PlatformException("类" + metaClassDO.getClassName() + "不存在");
        // 不允许修改表名前缀
        if(!oldClassDO.getZoneName().equals(metaClassDO.getZoneName()))
            throw new PlatformException("不允许修改类表前缀");
        // Detach keeps the old values on oldClassDO after updateClass writes the row.
        em.detach(oldClassDO);
        if (!oldClassDO.getZoneName().equals(metaClassDO.getZoneName())) {
            String newTableName = ModelerConvertor.classNameToTableName(metaClassDO);
            checkTableExists(newTableName, true);
        }
        
        updateClass(metaClassDO);
        if (metaClassDO.getClassCategory().equals(ClassCategory.ExternalItemClass))
            getDataSourceByOid(metaClassDO.getDataSourceOid());

        // Only item and relation classes are transformed. External classes only get their data
        // source checked.
        if (metaClassDO.getClassCategory().equals(ClassCategory.RelationClass)
                || metaClassDO.getClassCategory().equals(ClassCategory.ItemClass)) {
            modelTransformService.onUpdateClass(oldClassDO, metaClassDO);
        }
    }

    /**
     * Drops the physical table first for item and relation classes, then removes the metadata
     * through deleteClass. onDeleteClass receives the BO loaded while all the metadata still
     * exists.
     */
    @Transactional
    public void deleteClassAndTransform(String className, boolean cascade) {
        MetaClassBO metaClassBO = getClassByName(className);

        // Other categories have no table of their own, so only their metadata is removed.
        if (ClassCategory.ItemClass.equals(metaClassBO.getClassCategory())
                || ClassCategory.RelationClass.equals(metaClassBO.getClassCategory())) {
            modelTransformService.onDeleteClass(metaClassBO);
        }

        deleteClass(metaClassBO, cascade);
    }

    
    /**
     * Non-cascading delete: refused if relations or custom views still point at the class.
     */
    @Transactional
    public void deleteClass(String className) {
        deleteClass(className, false);
    }

    @Transactional
    public void deleteClass(String className, boolean cascade) {
        deleteClass(getClassByName(className), cascade);
    }

    @Transactional
    public void deleteClass(MetaClassBO metaClassBO) {
        deleteClass(metaClassBO, false);
    }
    
    /**
     * deleteFromApp=false keeps the default-operation check active.
     */
    @Transactional
    public void deleteClass(MetaClassBO metaClassBO, boolean cascade) {
		deleteClass(metaClassBO, cascade, false);
    }


    /**
     * 删除类
     * @param metaClassBO 要删除的类
     * @param cascade 是否级联删除
     * @param deleteFromApp 是否在删除应用的时候，级联删除
     */
    @Transactional
    public void deleteClass(MetaClassBO metaClassBO, boolean cascade, boolean deleteFromApp) {
        // The full delete. Guards run first; then scripts, bindings, operations, authority items,
        // rules, relations, companion class rows and view configs are removed.
        String className = metaClassBO.getClassName();

        // Classes with children and system classes are never deleted, even with cascade.
        if (hasChildren(className)) {
            throw new PlatformException("类" + className + "拥有子类, 无法删除");
        }

        // isSystem reads the class row's isSystem flag.
        if (isSystem(className)) {
            throw new PlatformException("类" + className + "是系统类，不允许删除");
        }
        // Module classes under an app need DeleteModules on that app.
        if (ClassCategory.ModuleClass.equals(metaClassBO.getClassCategory()) && metaClassBO.getAppId() != null && !metaClassBO.getAppId().isEmpty()) {
            AppInfoDO app = appInfoService.getById(metaClassBO.getAppId());
            if (!ruleDao.canDoClassAuthItem(environmentBuilder.buildEnvironment(), "APP_" + app.getAppName(), "DeleteModules")) {
                throw new PlatformException(String.format("Authorization failure: 当前用户没有对应应用%s下模块类的删除权限", app.getAppName()));
            }
        }

        // 如果应用没有在级联删除时设定为删除应用，则在删除类时检查，如果该类下有设定了默认操作的情况，则无法删除
        if (!deleteFromApp) {
            // Operations on this class that an app marks as default block the delete unless the
            // app itself is being deleted.
            List<String> operateIds = queryOprConfigDao.findOidsByClassName(className);
            if (appInfoService.hasDefaultOpr(operateIds)) {
                throw new PlatformException("类" + className + "下存在被设置为默认操作的操作，请前往应用取消设置后再删除");
            }
        }

        if (!cascade) {
            /*
             * 如果当前不是级联删除，则需要进行检查
             * 1. 是否有关联关系挂在这个类下
             * 2. 是否有表单挂在这个类下
             */
            List<MetaRelationDO> relationMetaClassEns = getRelationsAsLeft(className);
            int size = relationMetaClassEns.size();
            if (size != 0) {
                throw new PlatformException("类" + className + "拥有相关的关联类, 请先删除相连接的关联类");
            }
            relationMetaClassEns = getRelationsAsRight(className);
            size = relationMetaClassEns.size();
            if (size != 0)
                throw new PlatformException("类" + className + "拥有相关的关联类, 请先删除相连接的关联类");

            if (customViewService.getCustomView(className).size() > 0) {
                throw new PlatformException("该类上绑定了表单，不允许删除");
            }
        }

        // 删除相关的脚本
        scriptActionDao.getAllScriptActions().forEach(item -> {
            // For each known script action, removes this class's script code and its
            // script-to-class link.
            String actionName = item.getAction();
            Script2Class oldScript2Class = script2ClassDao.getScript2ClassByCA(className, actionName);
            if (oldScript2Class != null) {
                scriptCodeDao.deleteScriptCodeByName(oldScript2Class.getId());
                script2ClassDao.deleteScript2ClassByCA(className, actionName);
            }
        });

        // 删除该类中的信息
        classToAttrEnDao.deleteAttrByClass(className);
        // Bindings of the <name>Rev companion class go too.
        classToAttrEnDao.deleteAttrByClass(className + "Rev");
        // Operations bound on this class are removed, and so are bindings where this class is
        // itself the bound operation.
        oper2C2VDao.deleteOperByClass(className);
        oper2C2VDao.deleteOperByOprName(className);

        //删除权限中对该类操作相关的记录
        delAuthItemByOper(className);

        // 删除Auth的部分
        ruleDao.removeRuleByClassName(className);

        // 级联删除相关的关联类
        List<MetaRelationDO> metaRelationDOS = getRelationsAsLeft(className);
        // Relations where the class is either the left or the right end are collected. With
        // cascade=false the earlier checks already required this list to be empty.
        metaRelationDOS.addAll(getRelationsAsRight(className));
        // distinct drops a relation that appears as both left and right, so it is not deleted
        // twice.
        metaRelationDOS = metaRelationDOS.stream().distinct().collect(Collectors.toList());
        for (MetaRelationDO metaRelationDO : metaRelationDOS
        ) {
            deleteClassAndTransform(metaRelationDO.getClassName(), true);
        }

        // 删除关联关系
        metaRelationDao.deleteRelation(className);

        // 在相关的表中删除本类信息
        metaClassEnDao.deleteClass(className + "Rev");
        // The companion <name>Rev and <name>Master class rows go with the class row.
        metaClassEnDao.deleteClass(className + "Master");
        metaClassEnDao.deleteClass(className);
        // Quick-query configs tied to the class go both as bind point and as target class, along
        // with custom views.
        queryOprConfigDao.deleteByBindPoint(className);
        customViewService.deleteCustomViewByClass(className);
        queryOprConfigDao.deleteByTargetClass(className);
    }

    /**
     * 添加属性
     *
     * @param metaAttributeEn 属性实体类
     * @return 属性meta信息 {@link MetaAttributeDO}
     */
    @Transactional
    public MetaAttributeDO addAttribute(MetaAttributeDO metaAttributeEn, boolean useOwnOid) {
        // 检查属性名是否合法以及是否重名
        checkAttributeNamePatternValid(metaAttributeEn.getAttributeName());
        // A duplicate is found by exact name through the library DAO.
        boolean hasAttribute = metaAttributeEnDao.hasAttribute(metaAttributeEn.getAttributeName());

        if (hasAttribute) {
            PlatformException e = new PlatformException("属性"+metaAttributeEn.getAttributeName()+"已存在");
            PlatformException.throwDupNameError(e);
        }

        return metaAttributeEnDao.createMetaAttributeEn(metaAttributeEn, useOwnOid);
    }

    @Transactional
    public List<String> addAttributes(List<MetaAttributeDO> attributeDOList, boolean useOwnOid) {
        // All attributes are added in one transaction; the first duplicate aborts the batch, and
        // the names come back in input order.
        List<String> names = new ArrayList<>();
        for (MetaAttributeDO metaAttributeDO: attributeDOList
             ) {
            names.add(addAttribute(metaAttributeDO, useOwnOid).getAttributeName());
        }
        return names;
    }

    @Transactional
    public boolean updateAttribute(MetaAttributeDO metaAttributeDO) {
        // A null name is refused before any lookup.
        if (metaAttributeDO.getAttributeName() == null) {
            throw new PlatformException("属性名不能为空");
        }

        // parentOid is fixed, because the self-referencing tree setup depends on it.
        if ("parentOid".equals(metaAttributeDO.getAttributeName())) {
            PlatformException e = new PlatformException("属性parentOid不允许修改");
            PlatformException.throwExistedError(e);
        }

        // The stored record is found by name. Its id must equal the id sent, so renames and id
        // swaps are refused.
        MetaAttributeDO oldAttr = getMetaAttributeEn(metaAttributeDO.getAttributeName());

        if (oldAttr == null) {
            throw new PlatformException("属性" + metaAttributeDO.getAttributeName() + "不存在");
        } else {
             // Detached so the stored record is not changed by the comparison or the update below.
             em.detach(oldAttr);
             if (!oldAttr.getId().equals(metaAttributeDO.getId())) {
                 throw new PlatformException("属性id与属性名对应错误");
             }
            return metaAttributeEnDao.updateMetaAttributeEn(metaAttributeDO);
        }
    }

    @Transactional
    public void updateAttributeAndTransform(MetaAttributeDO metaAttributeDO) {
         updateAttribute(metaAttributeDO);
    }

    /**
     * 删除属性
     *
     * @param attrName 属性名称
     * @return 是否删除成功
     */
    public boolean deleteAttribute(String attrName) {
        return deleteAttribute(attrName, false);
    }

    /**
     * parentOid can never be deleted. Unless force is set, an attribute still bound to an existing
     * class is refused. System attributes are refused in every case, force included.
     */
    public boolean deleteAttribute(String attrName, boolean force) {
        // 先查询该属性是否被占用
        if ("parentOid".equals(attrName)) {
            throw new RestClientException("属性parentOid不允许被删除");
        }

        // With force, only the system-attribute check stays in the way.
        if (!force && attrInUsing(attrName)) {
            throw new RestClientException("属性" + attrName + "正在被其他模型类使用, 无法删除");
        } else if (isSysAttr(attrName)) {
            throw new RestClientException("属性" + attrName + "为系统属性，不允许被删除");
        }
        return metaAttributeEnDao.deleteMetaAttributeEn(attrName);
    }

    @Transactional
    public boolean addAttributeToClass(ClassToAttributeDO classToAttributeDO) {
        // Works at the binding level only; callers that need the table column too call the
        // transform after this.
        boolean hasClass = metaClassEnDao.hasClass(classToAttributeDO.getClassName());

        if (!hasClass) throw new RestClientException(String.format("类%s不存在", classToAttributeDO.getClassName()));

        // 先检查父类有没有，保证不出现重复
        String conflictAttr = attrInClassIgnoringCase(classToAttributeDO.getAttributeName(), classToAttributeDO.getClassName());
        // attrInClassIgnoringCase looks at attributes of the class and all its ancestors, so an
        // inherited Name blocks binding name. It loads the class through getClassByName, which can
        // also clear stale bindings.
        if (conflictAttr != null) {
            throw new PlatformException("类" + classToAttributeDO.getClassName() + "或其祖先类上已绑定了（不区分大小写的）同名属性" + conflictAttr);
        }

        // A null result from the DAO is reported as an existing binding for this pair.
        if (classToAttrEnDao.createClassToAttributeEn(classToAttributeDO) != null) {
            return true;
        } else {
            throw new PlatformException("绑定属性失败: 类" + classToAttributeDO.getClassName()
                    + "已绑定了属性" + classToAttributeDO.getAttributeName());
        }
    }

    public void addClassToAttributeDO(String className, List<ClassToAttributeDO> classToAttributeDOS) {
        // Binds several attributes to a class and adds a table column for each.
        MetaClassDO metaClassDO = getClassDOByName(className);
        if (metaClassDO == null) {
            throw new PlatformException("类" + className + "不存在");
        }

        // Every binding is validated before any is written, so a bad entry aborts the whole list.
        checkClassToAttributesLegal(className, classToAttributeDOS, true);

        // Checked against real table columns in a case-insensitive way through the plt_ prefix.
        // The set is updated as the loop goes, so two entries differing only in case in one call
        // are caught. Example: Age then age makes the second one throw.
        Set<String> columnSet = getColumnSetByClass(metaClassDO);

        for (ClassToAttributeDO classToAttributeDO : classToAttributeDOS) {
            // check duplication
            if (columnSet.contains("plt_" + classToAttributeDO.getAttributeName().toLowerCase())) {
                throw new PlatformException(String.format("类%s上已绑定名为%s的属性（大小写不敏感），无法重复添加", className, classToAttributeDO.getAttributeName()));
            }

            classToAttributeDO.setClassName(className);
            addAttributeToClass(classToAttributeDO);
            // The transform receives an attribute built from the binding row, so the binding's
            // type and length decide the column.
            modelTransformService.onBindAttrToClass(extractAttribute(classToAttributeDO), metaClassDO);

            // update column set
            columnSet.add("plt_" + classToAttributeDO.getAttributeName().toLowerCase());
        }
    }

    /**
     * 更新类与属性的绑定关系，可用于更新属性默认值、可编辑等信息
     * @param className 类名
     * @param classToAttributeDO 更新后的绑定关系
     */
    @Transactional
    public void updateAttributeToClass(String className, ClassToAttributeDO classToAttributeDO) {
        // check: 不允许修改系统属性
        if (isSysAttr(classToAttributeDO.getAttributeName())) {
            PlatformException e = new PlatformException(String.format("%s属性为%s类的系统属性，不允许修改",
                    classToAttributeDO.getAttributeName(),
                    className));
            PlatformException.throwExistedError(e);
        }
        // check: 不允许修改parentOid
        if ("parentOid".equals(classToAttributeDO.getAttributeName())) {
            throw new PlatformException("属性parentOid不允许修改");
        }

        // 查询原有的绑定关系
        ClassToAttributeDO oldClassToAttributeDO = getClassToAttributeDO(className, classToAttributeDO.getAttributeName());
        // Only a direct binding can be updated; an inherited attribute has no row for this class.
        if (oldClassToAttributeDO == null) {
            throw new PlatformException(String.format("类%s未绑定%s属性", className, classToAttributeDO.getAttributeName()));
        }

        // 不可修改的字段沿用原有绑定关系中的值
        classToAttributeDO.setId(oldClassToAttributeDO.getId());
        classToAttributeDO.setClassName(oldClassToAttributeDO.getClassName());
        classToAttributeDO.setAttributeName(oldClassToAttributeDO.getAttributeName());
        classToAttributeDO.setValueType(oldClassToAttributeDO.getValueType());
        classToAttributeDO.setAttributeCategory(oldClassToAttributeDO.getAttributeCategory());
        classToAttributeDO.setValueLength(oldClassToAttributeDO.getValueLength());

        // Validation uses the stored type and length, so a new default is checked against them.
        checkClassToAttributesLegal(className, Collections.singletonList(classToAttributeDO), false);

        // 判断默认值是否有修改（因为默认值可能为空，所以不能简单用String.equals）
        boolean updateDefaultValue = true;
        // The PostgreSQL column default is reset only if the row update succeeded and the value
        // changed. null to null and equal strings count as unchanged; null to the empty string
        // counts as changed.
        String oldDefaultValue = oldClassToAttributeDO.getDefaultValue();
        String newDefaultValue = classToAttributeDO.getDefaultValue();
        if (oldDefaultValue == null && newDefaultValue == null) {
            updateDefaultValue = false;
        } else if (oldDefaultValue != null && oldDefaultValue.equals(newDefaultValue)) {
            updateDefaultValue = false;
        }

        // 执行类属性更新操作
        if (classToAttrEnDao.updateClassToAttrEn(classToAttributeDO) && updateDefaultValue) {
            // 如果默认值有修改，需要在postgresql层面为属性重新设置默认值
            postgreSQLTransformer.setAttributeDefaultValue4Class(getClassDOByName(className), classToAttributeDO);
        }
    }

    /**
     * 更新类的属性
     *
     * @param cta 更新后的值
     *            根据类名和属性名更新attr_to_class表
     * @return 是否更新成功
     */
    public boolean updateAttrToClass(ClassToAttributeDO cta) {
        // State null or anything but 1 updates all fields from cta. An unknown class or binding
        // gives false.
        MetaClassDO theClass = metaClassEnDao.getMetaClassEn(cta.getClassName());
        if (theClass != null) {
            if (theClass.getState() == null) return classToAttrEnDao.updateClassToAttrEn(cta);
            else if(theClass.getState()!=1)
                return classToAttrEnDao.updateClassToAttrEn(cta);
            else if(theClass.getState()==1){
                // 状态为1时只更新默认值、可编辑、可见和显示控件
                ClassToAttributeDO newItem = classToAttrEnDao.getAttrToClass(cta.getClassName(), cta.getAttributeName());
                // For state 1, the four fields are copied onto the stored row, so any other field
                // in cta is ignored.
                if (newItem != null) {
                    newItem.setDefaultValue(cta.getDefaultValue());
                    newItem.setEditable(cta.getEditable());
                    newItem.setVisible(cta.getVisible());
                    newItem.setViewControl(cta.getViewControl());
                    return classToAttrEnDao.updateClassToAttrEn(newItem);
                }
            }
        }
        return false;
    }

    /**
     * 在给定的类上绑定属性并表迁移，忽视检查的错误
     *
     * @param className 类名
     * @param attrNames 需要被绑定的属性名
     */
    @Transactional
    public void bindAttributesToClassAndTransformSkipError(String className, List<String> attrNames) {
        // An unknown class returns silently. Unknown attributes are logged and skipped, and the
        // rest are bound.
        MetaClassDO metaClassDO = getClassDOByName(className);
        if (metaClassDO == null) return;

        List<MetaAttributeDO> attributes = new ArrayList<>();

        for (String attrName: attrNames) {
            MetaAttributeDO metaAttributeDO = getMetaAttributeEn(attrName);
            if (metaAttributeDO == null) {
                logger.warn("类绑定属性" + attrName + "失败，属性" + attrName + "不存在");
                continue;
            }
            attributes.add(metaAttributeDO);
        }

        bindAttributesToClassAndTransformSkipError(metaClassDO, attributes);
    }

    /**
     * 在给定的模型类上绑定属性。如果在绑定时存在任何异常，仅打印警告，不影响绑定其余属性
     * @param metaClassDO 模型类
     * @param attributes 需要被绑定的属性
     */
    @Transactional
    public void bindAttributesToClassAndTransformSkipError(MetaClassDO metaClassDO, List<MetaAttributeDO> attributes) {
        // Each attribute is bound on its own, and a failure is logged while the loop goes on. The
        // binding is built from the library record, including its display name and default.
        for (MetaAttributeDO currAttr : attributes) {
            try {
                // Validates one attribute at a time, so a bad attribute affects only itself.
                checkBindAttributesLegal(Collections.singletonList(currAttr));
                // getClassToAttributeDO returns null for a null attribute; that failure is also
                // logged and skipped.
                ClassToAttributeDO classToAttributeDO = getClassToAttributeDO(metaClassDO, currAttr);
                addAttributeToClass(classToAttributeDO);
                modelTransformService.onBindAttrToClass(currAttr, metaClassDO);
            } catch (Exception e) {
                logger.warn("类绑定属性" + currAttr.getAttributeName() + "失败，" + e.getMessage());
            }
        }
    }

    /**
     * 在给定的模型类上绑定属性并表迁移
     *
     * @param className 类名
     * @param attributes 需要被绑定的属性
     */
    @Transactional
    public void bindAttributesToClassAndTransform(String className, List<MetaAttributeDO> attributes) {
        // Unknown classes throw instead of returning silently, unlike the skip-error variant.
        MetaClassDO metaClassDO = getClassDOByName(className);
        if (metaClassDO == null) {
            throw new PlatformException("类" + className + "不存在");
        }
        bindAttributesToClassAndTransform(metaClassDO, attributes);
    }

    /**
     * 绑定属性
     * 如果失败，抛出异常
     * @param metaClassDO 模型类
     * @param attributes 需要被绑定的属性
     */
    @Transactional
    public void bindAttributesToClassAndTransform(MetaClassDO metaClassDO, List<MetaAttributeDO> attributes) {
        // For each attribute the library record is fetched and detached, and the caller's display
        // name and default are laid over it. Those edits reach the binding and the column but
        // never the library row. A missing library attribute throws.
        for (MetaAttributeDO currAttr : attributes) {
            MetaAttributeDO newMetaAttributeDO = checkAttrExists(currAttr.getAttributeName());
            // Without detach, the display name and default set below would be flushed into the
            // library record.
            em.detach(newMetaAttributeDO);
            newMetaAttributeDO.setDisplayName(currAttr.getDisplayName());
            newMetaAttributeDO.setDefaultValue(currAttr.getDefaultValue());
            checkBindAttributesLegal(Collections.singletonList(newMetaAttributeDO));
            // Validation runs on the merged record, so the caller's default is checked against the
            // library type and length.
            ClassToAttributeDO classToAttributeDO = getClassToAttributeDO(metaClassDO, newMetaAttributeDO);
            addAttributeToClass(classToAttributeDO);
            modelTransformService.onBindAttrToClass(newMetaAttributeDO, metaClassDO);
        }
    }

    /**
     * 解绑属性并执行表迁移
     * @param attrName 属性名
     * @param className 类名
     */
    @Transactional
    public void untieAttributeAndTransform(String attrName, String className) {
        MetaClassDO metaClassDO = getClassDOByName(className);

        if (metaClassDO == null) {
            throw new PlatformException("类" + className + "不存在");
        }

        // The binding row is read before it is deleted, so the transform below still gets its type
        // and length.
        ClassToAttributeDO classToAttributeDO = classToAttrEnDao.getAttrToClass(className, attrName);

        // 检查如果是继承自父类的属性，是无法删除的
        if (classToAttributeDO == null) {
            throw new PlatformException(String.format("%s属性未绑定类%s，或继承自类%s的父类，无法删除", attrName, className, className));
        }

        // 删除ClassToAttribute上的值
        classToAttrEnDao.deleteAttrToClass(className, attrName);

        // 执行表结构迁移
        // 仅针对数据类和关系类执行表结构迁移
        MetaAttributeDO metaAttributeDO = extractAttribute(classToAttributeDO);
        if (metaClassDO.getClassCategory().equals(ClassCategory.ItemClass) || metaClassDO.getClassCategory().equals(ClassCategory.RelationClass)) {
            modelTransformService.onUntieAttr(metaAttributeDO, metaClassDO);
        }
    }

    /**
     * Also stamps the modify time with the current time, so every conversion to a DO counts as a
     * change.
     */
    public void classToClassEn(MetaClassBO source, MetaClassDO target) {
        target.setId(source.getId());
        target.setClassType(source.getClassType());
        target.setClassName(source.getClassName());
        target.setDisplayName(source.getDisplayName());
        target.setClassCategory(source.getClassCategory());
        target.setIsSystem(source.getIsSystem());
        target.setParentClass(source.getParentClass());
        target.setState(source.getState());
        target.setPackagePath(source.getPackagePath());
        target.setZoneName(source.getZoneName());
        target.setAppId(source.getAppId());
        target.setDataSourceOid(source.getDataSourceOid());
        target.setPrimaryKey(source.getPrimaryKey());
        target.setModifyTime(new Date());
    }

    /**
     * Copies only library-level fields; presentation flags belong to the binding, not the
     * attribute.
     */
    public void attrToAttrEn(MetaAttributeBO source, MetaAttributeDO target) {
        target.setId(source.getId());
        target.setAttributeName(source.getAttributeName());
        target.setAttributeCategory(source.getAttributeCategory());
        target.setDefaultValue(source.getDefaultValue());
        target.setDisplayName(source.getDisplayName());
        target.setNullable(source.getNullable());
        target.setValueLength(source.getValueLength());
        target.setValueType(source.getValueType());
    }

    /**
     * Reverse of classToClassEn, without touching the modify time.
     */
    public void classEnToClass(MetaClassDO source, MetaClassBO target) {
        target.setId(source.getId());
        target.setDisplayName(source.getDisplayName());
        target.setClassName(source.getClassName());
        target.setClassCategory(source.getClassCategory());
        target.setClassType(source.getClassType());
        target.setIsSystem(source.getIsSystem());
        target.setParentClass(source.getParentClass());
        target.setState(source.getState());
        target.setPackagePath(source.getPackagePath());
        target.setZoneName(source.getZoneName());
        target.setAppId(source.getAppId());
        target.setDataSourceOid(source.getDataSourceOid());
        target.setPrimaryKey(source.getPrimaryKey());
    }

	/**
	 * Copies class name and presentation fields. Display name, type and length are not set here.
	 */
	public void attrToClassAttr(MetaAttributeBO from, ClassToAttributeDO to) {
		to.setAttributeName(from.getAttributeName());
		to.setClassName(from.getClassName());
		to.setDefaultValue(from.getDefaultValue());
		to.setEditable(from.isEditable());
		to.setViewControl(from.getViewControl());
		to.setVisible(from.isVisible());
		to.setIsUnique(from.getIsUnique());
	}

	/**
	 * Leaves className, type and length unset; the caller must fill them.
	 */
	public void attrToClassAttrAll(MetaAttributeBO from, ClassToAttributeDO to) {
		to.setAttributeName(from.getAttributeName());
		to.setDefaultValue(from.getDefaultValue());
		to.setEditable(from.isEditable());
		to.setVisible(from.isVisible());
		to.setIsUnique(from.getIsUnique());
		to.setDefaultValue(from.getDefaultValue());
		to.setDisplayName(from.getDisplayName());

	}
	/**
	 * A null source leaves the target unchanged. An empty default does not overwrite the target's
	 * default.
	 */
	public void classAttrToMetaAttr(ClassToAttributeDO from, MetaAttributeBO to) {
		if (from == null) {
			return;
		}
		to.setAttributeName(from.getAttributeName());
		to.setClassName(from.getClassName());
		if (from.getDefaultValue() != null
				&& !from.getDefaultValue().equals("")) {
			to.setDefaultValue(from.getDefaultValue());
		}
		to.setEditable(from.getEditable());
		to.setVisible(from.getVisible());
		to.setViewControl(from.getViewControl());
		to.setIsUnique(from.getIsUnique());
	}

	@Transactional
	public void attrEnToMetaAttr(MetaAttributeDO from, MetaAttributeBO to) {
		// A null source leaves the target unchanged.
		if(from==null) return;
		to.setId(from.getId());
		to.setDisplayName(from.getDisplayName());
		to.setDefaultValue(from.getDefaultValue());


		to.setValueLength(from.getValueLength()); 
		to.setAttributeCategory(from.getAttributeCategory());
		to.setAttributeName(from.getAttributeName());
		 
		to.setNullable(from.getNullable()); 
		
		to.setValueType(from.getValueType());
	}
	
	/**
	 * Builds an unsaved attribute record from a binding row's own columns. id and display name are
	 * not copied.
	 */
	private MetaAttributeDO extractAttribute(ClassToAttributeDO classToAttributeDO) {
    	MetaAttributeDO metaAttributeDO = new MetaAttributeDO();
    	metaAttributeDO.setAttributeName(classToAttributeDO.getAttributeName());
    	metaAttributeDO.setValueType(classToAttributeDO.getValueType());
    	metaAttributeDO.setNullable(classToAttributeDO.getNullable());
    	metaAttributeDO.setValueLength(classToAttributeDO.getValueLength());
    	metaAttributeDO.setDefaultValue(classToAttributeDO.getDefaultValue());
    	metaAttributeDO.setAttributeCategory(classToAttributeDO.getAttributeCategory());
    	metaAttributeDO.setIsPrimaryKey(classToAttributeDO.getIsPrimaryKey());
    	metaAttributeDO.setIsIdentity(classToAttributeDO.getIsIdentity());
    	return metaAttributeDO;
    }
	
	/**
	 * Runs the statement over a fresh JDBC connection to the configured platform database, outside
	 * the EntityManager's transaction.
	 */
	public Boolean execSql(String sql) {
		return execSql(getDefaultDataSource(), sql);
	}
	
	/**
	 * Any failure is wrapped in PlatformException; otherwise true is returned.
	 */
	public Boolean execSql(MetaDataSourceDO dataSource, String sql) {
		try (Connection conn = DataSourceUtils.getDataSourceConnection(dataSource);
				Statement stmt = conn.createStatement()) {
			stmt.execute(sql);
		} catch (Exception e) {
			throw new PlatformException(e);
		}
		return true;
	}
	
	private void setDefaultValueLength(MetaAttributeDO metaAttributeDO) {
		// Caps lengths: Integer at 9, Long at 18, Double at 15. Example: a Long of length 20
		// becomes 18. Null, smaller values and other types pass unchanged.
		if(AttributeValueType.Integer.toString().equals(metaAttributeDO.getValueType())
                &&metaAttributeDO.getValueLength() !=null
                &&metaAttributeDO.getValueLength() > 9) {
            metaAttributeDO.setValueLength(9);
        }else if(AttributeValueType.Long.toString().equals(metaAttributeDO.getValueType())
                &&metaAttributeDO.getValueLength() !=null
                &&metaAttributeDO.getValueLength() > 18) {
            metaAttributeDO.setValueLength(18);
        }else if(AttributeValueType.Double.toString().equals(metaAttributeDO.getValueType())
                &&metaAttributeDO.getValueLength() !=null
                &&metaAttributeDO.getValueLength() > 15) {
            metaAttributeDO.setValueLength(15);
        }
	}
	
	/**
	 * Decodes the incoming password, and the decoded value replaces the field and is what gets
	 * stored.
	 */
	private void decodePassword(MetaDataSourceDO metaDataSource) {
		// A null password is left alone, so update paths can keep the stored one.
		if(metaDataSource.getPassword() == null) return;
    	//解码
        String password = Base64Decoder.decode(Base64Decoder.removePrefixSuffix(metaDataSource.getPassword()));
        // removePrefixSuffix strips the wrapper before Base64 decoding. A null decode means the
        // input was not encoded as expected, and an empty result is refused.
        if(password == null) {
            throw new PlatformException("请加密后传入密码");
        }else if(password.isEmpty()){
            throw new PlatformException("密码不能为空");
        }
        metaDataSource.setPassword(password);
	}
	
	/**
	 * Same decoding for schema-N records.
	 */
	private void decodePassword(DataSourceDO dataSource) {
		if(dataSource.getPassword() == null) return; 
		//解码
		String password = Base64Decoder.decode(Base64Decoder.removePrefixSuffix(dataSource.getPassword()));
		if(password == null) {
			throw new PlatformException("请加密后传入密码");
		}else if(password.isEmpty()){
			throw new PlatformException("密码不能为空");
		}
		dataSource.setPassword(password);
	}
	
	public boolean isSystem(String className){
		MetaClassDO mce = metaClassEnDao.getMetaClassEn(className);
		return mce.getIsSystem();
	}

	public boolean hasChildren(String className){
		return metaClassEnDao.hasChildren(className);
	}

	/**
	 * Linear scan of the ancestor list by exact class name.
	 */
	public boolean isAncestor(String ancestorName, String curClass){
		List<MetaClassDO> ancestors = getAncestor(curClass);
		for(MetaClassDO temp: ancestors){
			if(temp.getClassName().equals(ancestorName)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Exact-name existence check through the class DAO.
	 */
	public boolean containClass(String className){
		return metaClassEnDao.hasClass(className);
	}
	
	/**
	 * Loads every object of the class with an empty condition and throws on the first one whose
	 * currentProcess is non-empty; its message refers to deletion.
	 */
	public void checkProcessByClassName(String className) {
		List<Map<String, Object>> objs = new ArrayList<Map<String, Object>>();
		try {
			// Uses the current request's environment, so what is visible depends on the caller.
			objs = objectAccessService.getByCondition(environmentBuilder.buildEnvironment(), className, "");
		} catch (Exception e) {
			throw new PlatformException(e);
		}

		for(Map<String, Object> obj: objs){
			String curProcess = (String)obj.get("currentProcess");
			if(curProcess!=null&&!curProcess.isEmpty()) throw new PlatformException("类"+className+"的对象"+obj.get("oid")+"在流程中，无法删除");
		}
	}

	/**
	 * Class name and zone name must be non-empty. Class and display names may have up to 32
	 * characters, and the zone name up to 20 except for external classes, whose zone name can hold
	 * a full schema.table.
	 */
	private void checkNameLength(MetaClassDO metaClassDO) {

		if(metaClassDO.getClassName() == null || metaClassDO.getClassName().isEmpty()){
			throw new PlatformException("类英文名为空");
		}
		
		if(metaClassDO.getZoneName() == null || metaClassDO.getZoneName().isEmpty() ) {
			throw new PlatformException("类表前缀为空");
		}
		// Display name is optional, but when present it obeys the same 32-character limit.
		if(metaClassDO.getClassName().length() > 32 || (metaClassDO.getDisplayName() != null && metaClassDO.getDisplayName().length() >32)) {
			throw new PlatformException("类英文名或显示名长度超出32");
		}

		if(!metaClassDO.getClassCategory().equals(ClassCategory.ExternalItemClass)&&metaClassDO.getZoneName().length() > 20) {
			throw new PlatformException("类表前缀长度超出20");
		}
	}

	/**
	 * getClassDOByName returns a placeholder for '*', so '*' always passes.
	 */
	public void checkClassExists(String className) {
		MetaClassDO metaClassDO = getClassDOByName(className);
        if(metaClassDO == null) {
            throw new RestClientException("模型类" + className + "的meta信息不存在");
        }
	}

	/**
	 * Letters and digits only, starting with a letter.
	 */
	private void checkClassNamePatternValid(String className) {
		Pattern p = Pattern.compile("[A-Za-z][A-Za-z0-9]*");
		if (!p.matcher(className).matches()) {
			throw new PlatformException("类名不合法, 需满足下列Pattern: [A-Za-z][A-Za-z0-9]*");
		}
	}
	
	private void checkDataSourceNamePatternValid(String className) {
		Pattern p = Pattern.compile("[A-Za-z][A-Za-z0-9]*");
		if (!p.matcher(className).matches()) {
			throw new PlatformException("数据源名不合法, 需满足下列Pattern: [A-Za-z][A-Za-z0-9]*");
		}
	}

	/**
	 * Checks null names, lengths (name and display name up to 32, roles up to 20, zone 1 to 20),
	 * forces the category, refuses self-reference, and requires both ends to exist.
	 */
	private void checkRelationLegal(MetaRelationBO metaRelationBO) {		
		String className =  metaRelationBO.getClassName();
		String leftClass = metaRelationBO.getLeftClass();
		String rightClass = metaRelationBO.getRightClass();
		// Any null among the three names stops the checks at once.
		if(className==null||leftClass==null||rightClass==null) {
			throw new RestClientException("关联类英文名、左类名或右类名为空");
		}else if(className.length() > 32 || (metaRelationBO.getDisplayName() != null && metaRelationBO.getDisplayName().length() >32)) {
			throw new RestClientException("关联类英文名或显示名长度超出32");
		} 
		else if(( metaRelationBO.getLeftRole()!=null && metaRelationBO.getLeftRole().length()>20)||  
				(metaRelationBO.getRightRole()!=null && metaRelationBO.getRightRole().length()>20)) {
			throw new RestClientException("关联类左类或右类角色名称长度超出20");
		}
		if(metaRelationBO.getZoneName() == null || metaRelationBO.getZoneName().isEmpty() ) {
			throw new PlatformException("类表前缀为空");
		}
		else if(metaRelationBO.getZoneName().length() > 20 ) {
			throw new PlatformException("类表前缀长度超出20");
		}
		// The table name (plt_<zone>_r_<name>) is computed from the category before the class row is written.
		metaRelationBO.setClassCategory(ClassCategory.RelationClass);
		// A relation cannot use its own name as either end.
		if(className.equals(leftClass)) {
			throw new RestClientException("关联类名与左类名不能相同");
		}else if(className.equals(rightClass)) {
			throw new RestClientException("关联类名与右类名不能相同");
		}
		// getClassByName throws for unknown names, so a missing end surfaces here as
		// PlatformException.
		MetaClassBO leftMetaClassBO = getClassByName(leftClass);
		if(leftMetaClassBO == null) {
			throw new RestClientException("类" + leftClass + "不存在");
		}
		MetaClassBO rightMetaClassBO = getClassByName(rightClass);
		if(rightMetaClassBO == null) {
			throw new RestClientException("类" + rightClass + "不存在");
		}
		
	}

	public boolean hasAttribute(String attrName){
		boolean result = metaAttributeEnDao.hasAttribute(attrName);
		return result;
	}

	/**
	 * True if any class binding it directly still exists; bindings left behind by deleted classes
	 * do not count.
	 */
	public boolean attrInUsing(String attrName){
		List<String> seeds  = classToAttrEnDao.getClassByAttr(attrName);
		for(String seed: seeds){
			if(metaClassEnDao.hasClass(seed)){
				return true;
			}
		}
		return false;
	}


	/**
	 * A fixed set of 15 attribute names. Matching is exact and case-sensitive, so Creator is not
	 * treated as a system attribute.
	 */
	private boolean isSysAttr(String attrName){
		Set<String> sysAttrs = new HashSet<String>();
		sysAttrs.add("creator");
		sysAttrs.add("lastModifier");
		sysAttrs.add("rightRev");
		sysAttrs.add("leftClass");
		sysAttrs.add("order");
		sysAttrs.add("rightClass");
		sysAttrs.add("leftOid");
		sysAttrs.add("rightOid");
		sysAttrs.add("lastModifyTime");
		sysAttrs.add("version");
		sysAttrs.add("createTime");
		sysAttrs.add("currentProcess");
		sysAttrs.add("oid");
		sysAttrs.add("id");
		sysAttrs.add("owner");
		return sysAttrs.contains(attrName);
	}
	// fixed oids of the system attributes
	private boolean isSysAttrByOid(String oid){
		// Checked when updating an attribute by id, so a system attribute is caught even when sent
		// under another name.
		Set<String> sysAttrs = new HashSet<String>();
		sysAttrs.add("CD07BB3F4972C6428E01F4FB60FB043F");
		sysAttrs.add("CBF8B1C49FCC644EBEE876B0F7173947");
		sysAttrs.add("8E665B292832DB4D87321B43710ADAE5");
		sysAttrs.add("0E8587E286CA3F459FD6EADE03C5C445");
		sysAttrs.add("39CC8A8A0BFB4347B7CAD80CFE7A49C3");
		sysAttrs.add("A9E28B75BD8C534AA8FD17B9BF7EF641");
		sysAttrs.add("459E62CC99A51A4AB44ECCC6CDC37A0A");
		sysAttrs.add("8764B9061B3A144B8627B35FAB104B64");
		sysAttrs.add("0A47385CAB7DCE42BCE79A76CC8BB166");
		sysAttrs.add("688981A69C954443A7DC2FB9E5428AF2");
		sysAttrs.add("858ED67DB814E942B44253D56CB978E4");
		sysAttrs.add("48F1C0BB58D46F4D8476CA30098C1648");
		sysAttrs.add("9FFF098856DA2343A876BAF211D9980C");
		sysAttrs.add("BB5875755869D9479418491A54AA6495");
		sysAttrs.add("112BF7F620407845B8077730582EE22C");
		return sysAttrs.contains(oid);
	}


	/**
	 * Gives parentOid a more specific message telling the user to create it with type String,
	 * which addClassesAndTransform requires.
	 */
	public MetaAttributeDO checkAttrExists(String name) {
		MetaAttributeDO attr = getMetaAttributeEn(name);
		if(attr == null) {
			if("parentOid".equals(name)) {
				throw new PlatformException("属性"+ name + "不存在，请新建该属性，请注意属性类型需为String");
			}
            throw new PlatformException("属性" + name + "不存在");
        }else {
        	return attr;
        }
	}
	
	private void checkAttributeNamePatternValid(String attributeName) {
		// The pattern also matches an underscore and the empty string; checkAttributesLegal
		// applies a stricter rule.
		Pattern p = Pattern.compile("[_a-zA-Z0-9]*");
		if(!p.matcher(attributeName).matches()) {
			throw new PlatformException("属性名不合法, 需满足下列Pattern: [_a-zA-Z0-9]*");
		}
	}
	
	/**
	 * Runs with checkAttrName=true, the full set of checks including name and system attribute
	 * checks.
	 */
	public void checkAttributesLegal(List<MetaAttributeDO> attrList, boolean isCreate) {
		checkAttributesLegal(attrList, isCreate, true);
	}


    /**
     * Validates each attribute in order and throws on the first problem. The type-specific limits
     * below must agree with what the transform layer can create.
     */
    public void checkAttributesLegal(List<MetaAttributeDO> attributes, boolean isCreate, boolean checkAttrName) {
        attributes.forEach(attribute -> {
            String attrName = attribute.getAttributeName();
            // Name, type and length are all required; a null length is caught here before any
            // numeric comparison.
            if ((attrName == null || attrName.isEmpty()) || (attribute.getValueType() == null)
                    || attribute.getValueLength() == null) {
                throw new PlatformException("请填写属性名称/属性类型/属性长度");
            }
            if (attrName.length() > 32
                    || (attribute.getDisplayName() != null && attribute.getDisplayName().length() > 32)) {
                throw new PlatformException("属性英文名或显示名长度超出32");
            }
            // Names must be letters and digits and may not start with a digit: a1 passes, while 1a
            // and a_b fail.
            if (!attrName.matches("^(?![0-9])[a-zA-Z0-9]+$"))
                throw new PlatformException("属性英文名只能包含字母、数字，且不允许以数字开头");
            // getSupportTypes drops GUID, so GUID attributes fail here.
            if (!getSupportTypes().containsKey(attribute.getValueType())) {
                throw new PlatformException("目前不支持" + attribute.getValueType() + "类型的属性");
            } else {
                // String and Clob allow 0 to 10485760.
                if (AttributeValueType.String.toString().equals(attribute.getValueType())
                        || AttributeValueType.Clob.toString().equals(attribute.getValueType())) {
                    if (attribute.getValueLength() < 0 || attribute.getValueLength() > 10485760) {
                        throw new PlatformException(attribute.getValueType() + "属性长度限制为0-10485760");
                    }
                } else if (AttributeValueType.TimeStamp.toString().equals(attribute.getValueType())
                        || AttributeValueType.Date.toString().equals(attribute.getValueType())
                        || AttributeValueType.Time.toString().equals(attribute.getValueType())) {
                    // Time types accept only now(), statement_timestamp() or the current-time
                    // label as default, and store the label. Length runs 0 to 6.
                    if (attribute.getDefaultValue() != null) {
                        if (!"now()".equals(attribute.getDefaultValue())
                                && !"statement_timestamp()".equals(attribute.getDefaultValue())
                                && !"当前时间".equals(attribute.getDefaultValue())) {
                            throw new PlatformException(
                                    "属性类型" + attribute.getValueType() + "默认值设置错误，目前只支持'当前时间'");
                        } else {
                            attribute.setDefaultValue("当前时间"); // 合法的时间默认值统一记为'当前时间'
                        }
                    }
                    if (attribute.getValueLength() < 0 || attribute.getValueLength() > 6) {
                        throw new PlatformException(attribute.getValueType() + "属性长度限制为0-6");
                    }
                } else if (AttributeValueType.Integer.toString().equals(attribute.getValueType())) {
                    // Integer, Long and Double need exactly 9, 18 and 15; any other length fails,
                    // rather than being capped as in setDefaultValueLength.
                    if (attribute.getValueLength() != 9) {
                        throw new PlatformException(attribute.getValueType() + "属性长度限制为9");
                    }
                } else if (AttributeValueType.Long.toString().equals(attribute.getValueType())) {
                    if (attribute.getValueLength() != 18) {
                        throw new PlatformException(attribute.getValueType() + "属性长度限制为18");
                    }
                } else if (AttributeValueType.Double.toString().equals(attribute.getValueType())) {
                    if (attribute.getValueLength() != 15) {
                        throw new PlatformException(attribute.getValueType() + "属性小数部分精度限制为15");
                    }
                } else if (AttributeValueType.Boolean.toString().equals(attribute.getValueType())) {
                    // Boolean defaults must be 1, 0, true or false, compared case-insensitively
                    // for the words.
                    if (attribute.getDefaultValue() != null
                            && !"1".equals(attribute.getDefaultValue())
                            && !"0".equals(attribute.getDefaultValue())
                            && !"true".equals(attribute.getDefaultValue().toLowerCase())
                            && !"false".equals(attribute.getDefaultValue().toLowerCase())) {
                        throw new PlatformException(
                                "属性类型" + attribute.getValueType() + "默认值设置错误，目前只支持0/1/true/false");
                    }
                }

                // Runs for every type, after the type-specific checks.
                checkDefaultValue(attribute, attribute.getDefaultValue());

                // Binding callers pass false, since a binding may reuse system or existing names.
                if (checkAttrName) {
                    // On create, a name already in the library is refused.
                    if (isCreate && getMetaAttributeEn(attrName) != null) {
                        throw new PlatformException("属性" + attrName + "已存在，未创建任何属性");
                    }
                    // 看看是否是系统属性，系统属性不可修改（包括数据类型，长度等）
                    if (isSysAttr(attrName) || (!isCreate && isSysAttrByOid(attribute.getId()))) {//判断系统attr，如果修改属性要传attrId，而不能仅凭name
                        throw new PlatformException(attrName + "为系统属性，不允许修改");
                    }
                }
            }
        });
    }

    /**
     * Plugin types accept only an empty default. Other types are checked by
     * AttributeTransformChecker, for the value itself and for its length against valueLength.
     */
    private void checkDefaultValue(MetaAttributeDO oldMetaAttributeDO, String newDefaultValue) {
        // A missing type, length or default skips every check below.
        if (oldMetaAttributeDO.getValueType() == null || oldMetaAttributeDO.getValueLength() == null || newDefaultValue == null) {
            return;
        }
        // Plugin types come from the plugin manager, so this list can change at run time.
        if (getPluginTypes().containsKey(oldMetaAttributeDO.getValueType())) {
            if (!newDefaultValue.isEmpty())
                throw new PlatformException("属性类型" + oldMetaAttributeDO.getValueType() + "不支持设置默认值");
        }
        // Example, hedged on the checker's rules: a non-numeric default on an Integer attribute is
        // expected to fail here.
        if (!AttributeTransformChecker.validDefaultValue(oldMetaAttributeDO.getValueType(), newDefaultValue)) {
            throw new PlatformException("默认值不合法");
        }
        // Example: default abcdef on a String of length 5 fails this check.
        if (!AttributeTransformChecker.validDefaultValueLength(oldMetaAttributeDO.getValueType(), newDefaultValue, oldMetaAttributeDO.getValueLength())) {
            throw new PlatformException("默认值长度超出属性长度限制" + '(' + oldMetaAttributeDO.getValueLength() + ')');
        }
    }

    /**
     * One-argument form that checks the attribute's own stored default.
     */
    private void checkDefaultValue(MetaAttributeDO metaAttributeDO) {
        checkDefaultValue(metaAttributeDO, metaAttributeDO.getDefaultValue());
    }

    /**
     * Same plt_<lower-cased name> mapping as getClassByName, against schema public.
     */
    private boolean hasColumn(MetaClassDO metaClassDO, String attributeName) {
        Set<String> columnSet = getColumnSetByClass(metaClassDO);
        return columnSet.contains("plt_" + attributeName.toLowerCase());
    }

    //忽略大小写检查类中是否存在某一属性，返回该属性名，若不存在，返回null
    private String attrInClassIgnoringCase(String attrName, String className) {
        // Returns the conflicting name as stored, or null when there is none.
        String conflictAttr = null;
        if (className == null)
            throw new RestClientException("类名不能为null");
        if (className.equals(""))
            throw new RestClientException("类名不能为空串");
        // Loads attributes including inherited ones, which can also clear stale bindings. When
        // several match, the last case-insensitive match wins.
        MetaClassBO curClass = getClassByName(className);
        if (curClass == null) {
            throw new RestClientException("类" + className + "不存在");
        } else {//类存在
            if (attrName == null)
                throw new RestClientException("属性名不能为null");
            if (attrName.equals(""))
                throw new RestClientException("属性名不能为空串");
            // Compares in lower case, so OrderNo and orderno clash.
            for (MetaAttributeBO attr : curClass.getAttributes()) {
                if (attr.getAttributeName().toLowerCase().equals(attrName.toLowerCase()))
                    conflictAttr = attr.getAttributeName();
            }
        }
        return conflictAttr;
    }

    //检查类中是否存在某一属性
    public boolean attrInClass(String attrName, String className) {
        // Exact-case check over the class's attributes, inherited ones included.
        if (className == null)
            throw new RestClientException("类名不能为null");
        if (className.equals(""))
            throw new RestClientException("类名不能为空串");
        // Throws for unknown classes rather than returning false.
        MetaClassBO curClass = getClassByName(className);
        if (curClass == null) {
            throw new RestClientException("类" + className + "不存在");
        } else {//类存在
            for (MetaAttributeBO attr : curClass.getAttributes()) {
                if (attr.getAttributeName().equals(attrName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 数据源是否已经被占用了
     *
     * @param oid 数据源oid
     * @return 是否占用
     */
    public boolean hasDataSource(String oid) {
        return metaDataSourceDao.hasDataSource(oid);
    }

    /**
     * Existence check for schema-N records by oid.
     */
    public boolean hasSchemaNDataSource(String oid) {
        return dataSourceDao.hasSchemaNDataSource(oid);
    }

    /**
     * Marks sources that the update and delete methods refuse to change.
     */
    public boolean isSchemaNDataSource(String oid) {
        return dataSourceDao.isSchemaNDataSource(oid);
    }

    /**
     * A plain external source is neither schema-N nor default; only such sources are read over
     * their own JDBC connection.
     */
    public boolean isExtDataSource(String dataSourceOid) {
        return !this.isSchemaNDataSource(dataSourceOid) && !this.isDefaultDataSource(dataSourceOid);
    }

    /**
     * null, the empty string, and the strings null and undefined all mean the platform's own
     * database.
     */
    public Boolean isDefaultDataSource(String dataSourceOid) {
        return dataSourceOid == null || dataSourceOid.equals("") || dataSourceOid.equals("null") || dataSourceOid.equals("undefined");
    }

    /**
     * A name is required and may have at most 32 characters.
     */
    private void checkNameLength(MetaDataSourceDO metaDataSource) {
        if (metaDataSource.getDataSourceName() == null) {
            throw new PlatformException("数据源名称为空");
        }
        if (metaDataSource.getDataSourceName().length() > 32) {
            throw new PlatformException("数据源名称长度超出32");
        }
    }

    /**
     * Same name rule for schema-N records.
     */
    private void checkNameLength(DataSourceDO metaDataSource) {
        if (metaDataSource.getDataSourceName() == null) {
            throw new PlatformException("数据源名称为空");
        }
        if (metaDataSource.getDataSourceName().length() > 32) {
            throw new PlatformException("数据源名称长度超出32");
        }
    }

    /**
     * Only the display name and the default are checked. With both null, a bare name passes.
     */
    public void checkBindAttributesLegal(List<MetaAttributeDO> attributes) {
        attributes.forEach(attribute -> {
            String attrName = attribute.getAttributeName();
            if(attrName == null) throw new PlatformException("请填写属性名称");
            // Nothing else is checked when the caller overrides neither field.
            if (attribute.getDefaultValue() == null && attribute.getDisplayName() == null) {
                return;
            }
            if (attribute.getDisplayName() != null && attribute.getDisplayName().length() > 32) {
                throw new PlatformException("显示名长度超出32");
            }
            // A default on a system attribute is refused. Other defaults are validated against the
            // library record's type and length, not the caller's.
            if (attribute.getDefaultValue() != null) {
                if (isSysAttr(attrName)) {
                    throw new PlatformException(attrName + "为系统属性，不支持设置默认值");
                }
                // An attribute missing from the library cannot take a default.
                MetaAttributeDO oldMetaAttributeDO = getMetaAttributeEn(attrName);
                if (oldMetaAttributeDO == null) {
                    throw new PlatformException("属性" + attrName + "不存在");
                }
                checkDefaultValue(oldMetaAttributeDO, attribute.getDefaultValue());
            }
        });
    }

    private void checkDisplayName(ClassToAttributeDO classToAttributeDO) {
        if (classToAttributeDO.getDisplayName() != null && classToAttributeDO.getDisplayName().length() > 32) {
            throw new PlatformException("显示名长度超出32");
        }
    }

    /**
     * defaultComponent may have at most 100 characters, and on create the attribute must not
     * already be bound directly. The bindings' own types, lengths and defaults then go through
     * checkAttributesLegal without the name checks.
     */
    public void checkClassToAttributesLegal(String className, List<ClassToAttributeDO> classToAttributeDOS, boolean isCreate) {
        List<MetaAttributeDO> attributes = new ArrayList<>();
        classToAttributeDOS.forEach(c2r -> {
            // Checked per binding before any other check on it.
            if (c2r.getDefaultComponent() != null && c2r.getDefaultComponent().length() > 100) {
                throw new PlatformException("defaultComponent长度超出限制(100)");
            }
            // Only direct bindings count here; inherited clashes are left to addAttributeToClass.
            if (isCreate && classToAttrEnDao.hasAttribute(className, c2r.getAttributeName())) {
                throw new PlatformException(String.format("类%s上已绑定名为%s的属性，无法重复添加", className, c2r.getAttributeName()));
            }
            // 未指定是否在查询框中时，字符型属性默认显示在查询框
            if (c2r.getIsInQueryBox() == null && AttributeValueType.String.toString().equals(c2r.getValueType())) {
                c2r.setIsInQueryBox(true);
            }
            // Changes the caller's objects as it goes, so isInQueryBox stays set even if a later
            // binding fails.
            attributes.add(extractAttribute(c2r));
        });
        checkAttributesLegal(attributes, isCreate, false); //绑定属性不用检验系统属性
    }

    public void checkTableExists(String tableName) {
        checkTableExists(tableName, false);
    }

    /**
     * isCreate=true requires the table to be absent, and false requires it to exist.
     */
    public void checkTableExists(String tableName, boolean isCreate) {
        // Only one of these two branches can apply, depending on isCreate.
        if (!isCreate && !metaResourceDao.checkTableExists(tableName)) {
            throw new PlatformException("不存在名为" + tableName + "的数据表");
        }
        // Uses the duplicate-name error so that callers can treat it like other name clashes.
        if (isCreate && metaResourceDao.checkTableExists(tableName)) {
            PlatformException e = new PlatformException("已存在名为" + tableName + "的数据表，请修改英文名或表前缀");
            PlatformException.throwDupNameError(e);
        }
    }

    public void checkTableExists(String tableName, String schema) {
        checkTableExists(tableName, schema, false);
    }

    /**
     * Same rules limited to one schema.
     */
    public void checkTableExists(String tableName, String schema, boolean isCreate) {
        if (!isCreate && !metaResourceDao.checkTableExists(tableName, schema)) {
            throw new PlatformException("模式" + schema + "下不存在名为" + tableName + "的数据表");
        }
        if (isCreate && metaResourceDao.checkTableExists(tableName, schema)) {
            PlatformException e = new PlatformException("模式" + schema + "下已存在名为" + tableName + "的数据表，请修改英文名或表前缀");
            PlatformException.throwDupNameError(e);
        }
    }



    /**
     * A LinkedHashMap keeps the manager's order; a repeated type name keeps its first position but
     * takes the last value.
     */
    public LinkedHashMap<String, String> getPluginTypes() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (Pair<String, String> pair : dataModelPluginManager.getPluginTypes()) {
            map.put(pair.getFirst(), pair.getSecond());
        }
        return map;
    }

    /**
     * All types the plugin manager supports, GUID included.
     */
    public LinkedHashMap<String, String> getAllSupportTypes() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (Pair<String, String> pair : dataModelPluginManager.getSupportTypes()) {
            map.put(pair.getFirst(), pair.getSecond());
        }
        return map;
    }

    /**
     * GUID is removed, so attributes of that type cannot be created or validated through this
     * service.
     */
    public LinkedHashMap<String, String> getSupportTypes() {
        LinkedHashMap<String, String> map = getAllSupportTypes();
        map.remove("GUID");
        return map;
    }

    private String getSelectConcat() {
        // coalesce makes the binding's display name win over the library's, and the library's name
        // is used only when the binding has none.
        return " c2r.plt_oid, c2r.plt_classname, c2r.plt_attributename, "
                + "coalesce(c2r.plt_displayname, attr.plt_displayname) as plt_displayname, "
                + "c2r.plt_defaultvalue, c2r.plt_visible, c2r.plt_editable, c2r.plt_isunique, c2r.plt_viewcontrol, c2r.plt_modifytime, "
                + "c2r.plt_attributecategory, c2r.plt_valuetype, c2r.plt_valuelength, c2r.plt_nullable, "
                + "c2r.plt_isprimarykey, c2r.plt_isidentity, c2r.plt_defaultcomponent, c2r.plt_attrdict, c2r.plt_isinform, "
                + "c2r.plt_isintable, c2r.plt_isinquerybox, c2r.plt_queryboxdisplaytype, c2r.plt_order, c2r.plt_note ";
    }

    // 获取类继承所有属性
    private String getAllAttrSql() {
        // A recursive CTE walks plt_parentclass upward from the class, collecting the class and
        // every ancestor, then joins their bindings. Example: a chain A to B to C yields the
        // bindings of all three.
        return "select " + getSelectConcat()
                + " from \n  (with recursive findAncestors as ( \n    select plt_className, plt_parentclass from plt_mdl_metaclass where plt_className = :className \n    union all \n    select t.plt_className, t.plt_parentclass from findAncestors f join plt_mdl_metaclass t on t.plt_className = f.plt_parentclass \n  ) select * from findAncestors) ancestors \n"
                + "join plt_mdl_r_class2attribute c2r \n"
                + "on c2r.plt_className = ancestors.plt_className \n"
                + "left join plt_mdl_metaattribute attr \n"
                + "on c2r.plt_attributename = attr.plt_attributename \n"
                + "order by c2r.plt_order asc, c2r.plt_modifytime asc";
    }

    // 获取类自己绑定的属性，左连接保证属性表中无对应记录时也会被取出
    private String getCustomAttrSql() {
        return "select " + getSelectConcat()
                + " from \n(select * from plt_mdl_r_class2attribute where plt_className = :className) c2r \n"
                + "left join plt_mdl_metaattribute attr \n"
                + "on c2r.plt_attributename = attr.plt_attributename \n"
                + "order by c2r.plt_order asc, c2r.plt_modifytime asc";
    }

    /**
     * isSchemaN=true emits JPA named parameters; false emits quoted :schemaName and :tableName
     * tokens that getExtTableSchema replaces as text.
     */
    private String getTableIdSql(boolean isSchemaN) {
        return "select c.oid from pg_class c where c.relnamespace = " +
                "(select pn.oid from pg_namespace pn where pn.nspname = " + ((isSchemaN) ? (":schemaName") : ("':schemaName'")) +
                ") and c.relname = " +
                ((isSchemaN) ? (":tableName") : ("':tableName'"));
    }

    /**
     * 获取外部表的schema
     */
    private String getExtTableSchemaSql(boolean isSchemaN) {
        // Joins pg_attribute with information_schema.columns for length and identity, pg_index for
        // the primary key flag (matched on an index's first key column), pg_description for
        // comments and pg_attrdef for defaults. Dropped columns and system columns (attnum <= 0)
        // are excluded.
        String schema = "SELECT DISTINCT\n" +
                "\t\ta.attnum as num,\n" +
                "\t\ta.attname as name,\n" +
                "\t\tformat_type(a.atttypid, a.atttypmod) as typ,\n" +
                "\t\ta.attnotnull as notnull, \n" +
                "\t\tcom.description as comment,\n" +
                "\t\tcoalesce(i.indisprimary,false) as primary_key,\n" +
                "\t\tpg_get_expr(def.adbin, def.adrelid) as default,\n" +
                "\t\tcoalesce(clum.character_maximum_length, clum.numeric_precision, clum.datetime_precision) as length,\n" +
                "\t\t(case when clum.is_identity = 'YES' then true else false end) as is_identity\n" +
                "FROM pg_attribute a \n" +
                "JOIN pg_class pgc ON (pgc.oid = a.attrelid and a.attrelid = (" + getTableIdSql(isSchemaN) + "))\n" +
                "JOIN information_schema.columns clum ON \n" +
                "\t\t(a.attname = clum.column_name AND pgc.relname = clum.table_name AND clum.table_schema = " + ((isSchemaN) ? (":schemaName") : ("':schemaName'")) + ")\n" +
                "LEFT JOIN pg_index i ON \n" +
                "\t\t(pgc.oid = i.indrelid AND i.indkey[0] = a.attnum)\n" +
                "LEFT JOIN pg_description com on \n" +
                "\t\t(pgc.oid = com.objoid AND a.attnum = com.objsubid)\n" +
                "LEFT JOIN pg_attrdef def ON \n" +
                "\t\t(a.attrelid = def.adrelid AND a.attnum = def.adnum)\n" +
                "WHERE a.attnum > 0 AND pgc.oid = a.attrelid\n" +
                ((isSchemaN) ? ("") : ("AND pg_table_is_visible(pgc.oid)\n")) +
                "AND NOT a.attisdropped\n" +
                "AND pgc.relname = " + ((isSchemaN) ? (":tableName") : ("':tableName'")) + "\n" +
                "ORDER BY a.attnum;";
        // The JDBC form also requires pg_table_is_visible; the JPA form does not.
        return schema;
    }

    /**
     * Columns read from plt_default_detect_tables into DataSourceTablesDO.
     */
    private String getTablesConcat() {
        return "plt_oid, plt_createtime, plt_type, plt_version, plt_datasource_oid, plt_datasource_name, plt_database, plt_host, plt_port, plt_user, plt_table_schema, plt_table_name";
    }

    /**
     * Columns read from plt_default_detect_columns into DataSourceColumnsDO.
     */
    private String getColumnsConcat() {
        return "plt_oid, plt_createtime, plt_datasource_oid, plt_datasource_name, plt_database, plt_table_schema, plt_table_name, plt_column_name, plt_data_type, plt_is_nullable, plt_primary_key, plt_foreign_key";
    }

}
