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

@Service
public class MetaModelService {

    Logger logger = LoggerFactory.getLogger(MetaModelService.class);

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

    @Autowired
    RuleDao ruleDao;

    @Autowired
    IScriptCodeDao scriptCodeDao;

    @Autowired
    IScriptActionDao scriptActionDao;

    @Autowired
    IScript2ClassDao script2ClassDao;

    @Autowired
    ModelTransformService modelTransformService;

    @Autowired
    PostgreSQLTransformer postgreSQLTransformer;

    @Autowired
    QueryOprConfigDao queryOprConfigDao;

    @Autowired
    CustomViewService customViewService;

    @Autowired
    AppInfoDao appInfoDao;

    @Autowired
    ObjectMapper mapper;

    @Autowired
    DataSourceConfig dataSourceConfig;

    @Autowired
    DataModelPluginManager dataModelPluginManager;

    @Autowired
    AppInfoService appInfoService;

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

    public List<MetaClassDO> getExternalEntitiesByOidAndSchemaNameAndTableName(String dataSourceOid, String schemaName, String tableName) {
        DataSourceDO dataSource = getSchemaNDataSourceByOid(dataSourceOid);
        String curSchemaName = dataIntegrateService.getSchemaName(dataSource);
        String curForeignTableName = dataIntegrateService.getForeignTableName(dataSource, schemaName, tableName);
        // External entities are matched by zone name in the form "<schema>.<foreign table>", both
        // taken from the data source.
        return metaClassEnDao.getExternalEntitiesByZoneName(curSchemaName + "." + curForeignTableName);
    }

    public List<MetaClassDO> getAncestor(String className) {
        return metaClassEnDao.getAncestor(className);
    }

    public List<MetaClassDO> getChildren(String className) {
        return metaClassEnDao.getChildren(className);
    }

    public MetaClassDO getClassDOByName(String className) {
        // "*" is not looked up. It returns a placeholder holding only the class name, so callers
        // never get null for it.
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

    public MetaClassBO getClassOnlyWithCustomAttrByName(String className, boolean needAccess) {
        return getClassByName(className, needAccess, false, true);
    }

    public MetaClassBO getClassByName(String className) {
        // Defaults to no access filtering, read mode, and all attributes.
        return getClassByName(className, false, false);
    }

    public MetaClassBO getClassByName(String className, boolean needAccess) {
        return getClassByName(className, needAccess, false);
    }

    public MetaClassBO getClassByName(String className, boolean needAccess, boolean isCreate) {
        MetaClassDO metaClassDO = metaClassEnDao.getMetaClassEn(className);
        // Unknown class names fail here rather than returning null.
        if (metaClassDO == null) throw new PlatformException("类" + className + "不存在");
        return getClassByName(metaClassDO, needAccess, isCreate, false);
    }

    /**
     * customAttrOnly limits the result to custom attributes for internal classes that are not
     * being created.
     */
    public MetaClassBO getClassByName(String className, boolean needAccess, boolean isCreate, boolean customAttrOnly) {
        MetaClassDO metaClassDO = metaClassEnDao.getMetaClassEn(className);
        if (metaClassDO == null) throw new PlatformException("类" + className + "不存在");
        return getClassByName(metaClassDO, needAccess, isCreate, customAttrOnly);
    }


    public MetaClassBO getClassByName(MetaClassDO metaClassDO, boolean needAccess, boolean isCreate, boolean customAttrOnly) {
        MetaClassBO result = new MetaClassBO();
        classEnToClass(metaClassDO, result);

        // 获得属性信息
        List<MetaAttributeBO> metaAttributeBOS = new ArrayList<>();
        boolean isExternal = metaClassDO.getClassCategory() == ClassCategory.ExternalItemClass;
        if (isExternal) {
            // External classes on the default data source are read through the default source's
            // oid. Errors propagate here instead of yielding an empty list.
            metaAttributeBOS = getAttributesOfExternalItemClass(metaClassDO, isDefaultDataSource(metaClassDO.getDataSourceOid()) ? getDefaultDataSource().getOid() : metaClassDO.getDataSourceOid(), true);
        } else if (isCreate) {
            // On create, every bound attribute is returned without checking columns, so no binding
            // is deleted and customAttrOnly is ignored.
            metaAttributeBOS = getAttributesOfClass(metaClassDO.getClassName());
        } else {
            final List<MetaAttributeBO> attributes = getAttributesOfClass(metaClassDO.getClassName(), customAttrOnly);
            Set<String> columnSet = getColumnSetByClass(metaClassDO);
            for (MetaAttributeBO metaAttributeBO : attributes) {
                String attributeName = metaAttributeBO.getAttributeName();
                // A read can also change the model. An attribute is kept only when its table has a
                // column named "plt_" plus the lowercased name, so "Name" must match "plt_name". A
                // binding with no column is deleted unless it is a system attribute, the class has
                // subclasses, or the class itself is a system class.
                if (columnSet.contains("plt_" + attributeName.toLowerCase())) {
                    metaAttributeBOS.add(metaAttributeBO);
                } else if (!isSysAttr(attributeName) && !hasChildren(metaClassDO.getClassName()) && !isSystem(metaClassDO.getClassName())) {
                    /* 表中没有该属性对应的列, 删除类与属性的绑定关系 */
                    logger.info(String.format("deleteAttrToClass className: %s, attributeName: %s", metaClassDO.getClassName(), attributeName));
                    classToAttrEnDao.deleteAttrToClass(metaClassDO.getClassName(), attributeName);
                }
            }
        }

        if (needAccess) {
            // 获得需要访问控制的属性
            Environment environment = environmentBuilder.buildEnvironment();
            // Without an environment the class is still returned, but with an empty attribute
            // list, even though attributes were already loaded.
            if (environment == null) {
                // 匿名用户因为没有环境变量，所以不能获取属性信息
                logger.error("当前用户为匿名用户，无法查看类" + metaClassDO.getClassName() + "的属性");
                result.setAttributes(new ArrayList<>());
                return result;
            }
            // 先获取所有rule
            String uid = environment.getUserOid();
            // Rules are fetched once per user and narrowed to this class before the per-attribute
            // loop, so the loop does no further lookups.
            List<AccessRule> rulesOfClass = ruleDao.getRuleByUser(uid).stream().filter(rule -> metaClassDO.getClassName().equals(rule.getClassName())).collect(Collectors.toList());
            // Each attribute receives its own restricted list. With needAccess false the list is
            // never set.
            metaAttributeBOS.forEach(metaAttributeBO1 -> {
                // 过滤出该属性及其权限
                List<AccessRule> rulesOfClassAttr = rulesOfClass.stream().filter(rule -> metaAttributeBO1.getAttributeName().equals(rule.getAttrName())).collect(Collectors.toList());
                // 属性的每个权限的true/false
                Map<String, Boolean> authToAccess = new HashMap<>();
                Map<String, Integer> authToPriority = new HashMap<>();
                // 判断该属性每个权限是否restrict
                rulesOfClassAttr.forEach(rule -> {
                    // For each authority only the rule with the highest level counts. A later rule
                    // with an equal level does not replace an earlier one. Access is granted only
                    // when that rule's condition is "AlwaysTrue". For example, "read" at level 1
                    // with AlwaysTrue and "read" at level 3 with any other condition leaves "read"
                    // restricted.
                    if (authToAccess.get(rule.getAuthority()) == null || rule.getLevel() > authToPriority.get(rule.getAuthority())) {
                        authToAccess.put(rule.getAuthority(), rule.getConditionId().equals("AlwaysTrue"));
                        authToPriority.put(rule.getAuthority(), rule.getLevel());
                    }
                });
                // The restricted list holds the authorities whose deciding rule is not AlwaysTrue.
                // An authority with no rule for this attribute never appears here.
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

    private List<MetaAttributeBO> getAttributesOfExternalItemClass(MetaClassDO metaClassDO, String dataSourceOid, boolean throwException) {
        try {
            // Registered external sources and schema-based sources are read through different
            // schema lookups. The table name is derived from the class.
            DataSchema dataSchema = isExtDataSource(dataSourceOid) ? getExtTableSchema(dataSourceOid, ModelerConvertor.classNameToTableName(metaClassDO)) : getExtTableSchemaOfSchemaNDataSource(dataSourceOid, ModelerConvertor.classNameToTableName(metaClassDO));
            // packagePath is a JSON object serving two roles. Its plain keys map column names to
            // display names. The key "<dataSourceOid>__attributes" lists which columns are
            // exposed.
            Map<String, String> dict = mapper.readValue(metaClassDO.getPackagePath(), Map.class);
            List<MetaAttributeBO> metaAttributeBOS = new ArrayList<>();

            JSONObject jsonObject = JSON.parseObject(metaClassDO.getPackagePath());
            // With no data source oid the prefix is the literal "默认PG数据源", giving the key
            // "默认PG数据源__attributes". A missing key exposes no columns.
            String prefix = metaClassDO.getDataSourceOid() == null || metaClassDO.getDataSourceOid().equals("") ? "默认PG数据源" : metaClassDO.getDataSourceOid();
            String key = String.format("%s__attributes", prefix);
            List<String> attributes = jsonObject.get(key) == null ? new ArrayList<>() : (List<String>) jsonObject.get(key);

            // Attributes follow the column order of the live table schema, not the order of the
            // stored list. A listed column that is absent from the table is skipped.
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
                    // A Date or TimeStamp column defaulting to now() or statement_timestamp() is
                    // shown as "当前时间" instead of the SQL expression.
                    if ((columnSchema.getAttributeValueType().equals(AttributeValueType.Date) || columnSchema.getAttributeValueType().equals(AttributeValueType.TimeStamp)) && ("statement_timestamp()".equals(columnSchema.getDefaultValue()) || "now()".equals(columnSchema.getDefaultValue()))) {
                        metaAttributeBO.setDefaultValue("当前时间");
                    } else {
                        metaAttributeBO.setDefaultValue(columnSchema.getDefaultValue());
                    }
                    // When no display name is stored, the column name is used.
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

    private List<MetaAttributeBO> getAttributesOfClass(String className, boolean customAttrOnly) {
        String sql = getAllAttrSql();
        // The custom-attribute query replaces the full query and uses the same ":className"
        // parameter.
        if (customAttrOnly) {
            sql = getCustomAttrSql();
        }
        List<ClassToAttributeDO> classToAttributeDOS = em.createNativeQuery(sql, ClassToAttributeDO.class).setParameter("className", className).getResultList();
        List<MetaAttributeBO> metaAttributeBOS = new ArrayList<>();
        for (ClassToAttributeDO classToAttributeDO : classToAttributeDOS) {
            MetaAttributeBO metaAttributeBO = new MetaAttributeBO();
            metaAttributeBO.setId(classToAttributeDO.getId());
            metaAttributeBO.setAttributeName(classToAttributeDO.getAttributeName());
            metaAttributeBO.setDisplayName(classToAttributeDO.getDisplayName());
            metaAttributeBO.setValueType(classToAttributeDO.getValueType());
            metaAttributeBO.setValueLength(classToAttributeDO.getValueLength());
            // The same current-time substitution as for external columns keeps both paths
            // consistent.
            if ((AttributeValueType.Date.toString().equals(metaAttributeBO.getValueType()) || AttributeValueType.TimeStamp.toString().equals(metaAttributeBO.getValueType())) && ("statement_timestamp()".equals(classToAttributeDO.getDefaultValue()) || "now()".equals(classToAttributeDO.getDefaultValue()))) {
                metaAttributeBO.setDefaultValue("当前时间");
            } else {
                metaAttributeBO.setDefaultValue(classToAttributeDO.getDefaultValue());
            }
            metaAttributeBO.setClassName(classToAttributeDO.getClassName());
            // Only the attribute named "oid" is marked as the primary key. Stored key flags are
            // not consulted.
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
            // Default values for raw table columns are converted by metaResourceDao, not by the
            // "当前时间" rule used for class attributes.
            metaResourceDao.setDefaultValue(metaAttributeDO, columnSchema.getAttributeValueType(), columnSchema.getDefaultValue());
            columnDetailList.add(metaAttributeDO);
        });
        return columnDetailList;
    }

    public ClassCategory getClassCategory(String className) {
        MetaClassDO metaClassDO = metaClassEnDao.getMetaClassEn(className);
        // Returns null for an unknown class instead of throwing.
        if (metaClassDO == null) return null;
        return metaClassDO.getClassCategory();
    }


    /**
     * 获取所有Item类的className
     */
    public List<String> getAllItemClassNames() {

        // Covers both internal and external item classes.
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

        // Only direct subclasses of IdItem are listed. Each row becomes a map keyed by the
        // selected column names.
        Query query = em.createNativeQuery("select plt_classname, plt_displayname from PLT_MDL_MetaClass where (plt_classcategory='ItemClass' or plt_classcategory='ExternalItemClass') and plt_parentclass='IdItem'");
        ((SQLQuery) query.unwrap(SQLQuery.class)).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

        return query.getResultList();

    }

    /**
     * 获取所有relation类的className和displayName
     */
    public List<Map<String, String>> getAllRelationClassNameAndDisplayName() {

        // Only direct subclasses of Relation are listed, in the same map form.
        Query query = em.createNativeQuery("select plt_classname, plt_displayname from PLT_MDL_MetaClass where plt_classcategory='RelationClass' and plt_parentclass='Relation'");
        ((SQLQuery) query.unwrap(SQLQuery.class)).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

        return query.getResultList();

    }

    /**
     * 获取某类的根类
     */
    public MetaClassDO getRoot(String className) {
        try {
            // The last entry of the ancestor list is taken as the root. Any lookup failure returns
            // null, just like an empty list does.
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
        MetaClassDO metaClassDO = getClassDOByName(className);
        // For "*" this check always passes because of the placeholder. The binding lookup decides
        // instead.
        if (metaClassDO == null) throw new PlatformException("类" + className + "不存在");
        ClassToAttributeDO classToAttributeDO = getClassToAttributeDO(className, attrName);
        if (classToAttributeDO == null)
            throw new PlatformException(String.format("类%s未绑定%s属性", className, attrName));
        return extractAttribute(classToAttributeDO);
    }

    /**
     * This is used by getClassByName to resolve the current user when access filtering is
     * requested.
     */
    @Autowired
    EnvironmentBuilder environmentBuilder;

}
