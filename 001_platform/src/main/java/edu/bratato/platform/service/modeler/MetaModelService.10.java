package edu.bratato.platform.service.modeler;
import edu.bratato.platform.dao.modeler.IClassToAttrDao;
import edu.bratato.platform.dao.modeler.IDataSourceDao;
import edu.bratato.platform.dao.modeler.IMetaDataSourceDao;
import edu.bratato.platform.dao.modeler.IMetaResourceDao;
import edu.bratato.platform.domain.modeler.ClassToAttributeDO;
import edu.bratato.platform.domain.modeler.DataSourceDO;
import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.MetaDataSourceDO;
import edu.bratato.platform.domain.modeler.valuetype.AttributeValueType;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.plugins.datatype.DataModelPluginManager;
import edu.bratato.platform.service.modeler.bo.MetaAttributeBO;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.transform.AttributeTransformChecker;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;

@Service
public class MetaModelService {
    @Autowired
    IMetaDataSourceDao metaDataSourceDao;
    @Autowired
    IDataSourceDao dataSourceDao;
    @Autowired
    IClassToAttrDao classToAttrEnDao;
    @Autowired
    IMetaResourceDao metaResourceDao;
    @Autowired
    DataModelPluginManager dataModelPluginManager;

    /**
     * Validates each attribute in order and throws PlatformException at the first failure, so a
     * list is accepted only as a whole. An empty list passes. Valid time defaults are rewritten in
     * place.
     */
    public void checkAttributesLegal(List<MetaAttributeDO> attributes, boolean isCreate, boolean checkAttrName) {
        attributes.forEach(attribute -> {
            String attrName = attribute.getAttributeName();
            if ((attrName == null || attrName.isEmpty()) || (attribute.getValueType() == null)
                    || attribute.getValueLength() == null) {
                throw new PlatformException("请填写属性名称/属性类型/属性长度");
            }
            if (attrName.length() > 32
                    || (attribute.getDisplayName() != null && attribute.getDisplayName().length() > 32)) {
                throw new PlatformException("属性英文名或显示名长度超出32");
            }
            // Letters and digits only, with no leading digit: "speed2" passes, "2speed" and
            // "speed_2" fail.
            if (!attrName.matches("^(?![0-9])[a-zA-Z0-9]+$"))
                throw new PlatformException("属性英文名只能包含字母、数字，且不允许以数字开头");
            if (!getSupportTypes().containsKey(attribute.getValueType())) {
                throw new PlatformException("目前不支持" + attribute.getValueType() + "类型的属性");
            } else {
                if (AttributeValueType.String.toString().equals(attribute.getValueType())
                        || AttributeValueType.Clob.toString().equals(attribute.getValueType())) {
                    // Only String, Clob, the time types and the numeric types get a length rule.
                    // Other supported types pass any non-null length.
                    if (attribute.getValueLength() < 0 || attribute.getValueLength() > 10485760) {
                        throw new PlatformException(attribute.getValueType() + "属性长度限制为0-10485760");
                    }
                } else if (AttributeValueType.TimeStamp.toString().equals(attribute.getValueType())
                        || AttributeValueType.Date.toString().equals(attribute.getValueType())
                        || AttributeValueType.Time.toString().equals(attribute.getValueType())) {
                    if (attribute.getDefaultValue() != null) {
                        if (!"now()".equals(attribute.getDefaultValue())
                                && !"statement_timestamp()".equals(attribute.getDefaultValue())
                                && !"当前时间".equals(attribute.getDefaultValue())) {
                            throw new PlatformException(
                                    "属性类型" + attribute.getValueType() + "默认值设置错误，目前只支持'当前时间'");
                        } else {
                            // Because this runs before checkDefaultValue at the end of the loop,
                            // that check sees the normalized value rather than now() or
                            // statement_timestamp().
                            attribute.setDefaultValue("当前时间"); // 合法的时间默认值统一记为'当前时间'
                        }
                    }
                    if (attribute.getValueLength() < 0 || attribute.getValueLength() > 6) {
                        throw new PlatformException(attribute.getValueType() + "属性长度限制为0-6");
                    }
                } else if (AttributeValueType.Integer.toString().equals(attribute.getValueType())) {
                    // Integer, Long and Double require an exact length (9, 18 and 15) rather than
                    // a range.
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
                    // Accepts "1", "0", or true/false in any letter case.
                    if (attribute.getDefaultValue() != null
                            && !"1".equals(attribute.getDefaultValue())
                            && !"0".equals(attribute.getDefaultValue())
                            && !"true".equals(attribute.getDefaultValue().toLowerCase())
                            && !"false".equals(attribute.getDefaultValue().toLowerCase())) {
                        throw new PlatformException(
                                "属性类型" + attribute.getValueType() + "默认值设置错误，目前只支持0/1/true/false");
                    }
                }

                // Runs for every supported type after the type-specific rules and does nothing
                // when the default is null.
                checkDefaultValue(attribute, attribute.getDefaultValue());

                if (checkAttrName) {
                    // The duplicate check uses getMetaAttributeEn and applies only on create.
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

    private void checkDefaultValue(MetaAttributeDO oldMetaAttributeDO, String newDefaultValue) {
        // Any null among type, length or default skips all default-value checks.
        if (oldMetaAttributeDO.getValueType() == null || oldMetaAttributeDO.getValueLength() == null || newDefaultValue == null) {
            return;
        }
        // Plugin types accept only an empty default. An empty string still goes through the two
        // transform checks below.
        if (getPluginTypes().containsKey(oldMetaAttributeDO.getValueType())) {
            if (!newDefaultValue.isEmpty())
                throw new PlatformException("属性类型" + oldMetaAttributeDO.getValueType() + "不支持设置默认值");
        }
        if (!AttributeTransformChecker.validDefaultValue(oldMetaAttributeDO.getValueType(), newDefaultValue)) {
            throw new PlatformException("默认值不合法");
        }
        if (!AttributeTransformChecker.validDefaultValueLength(oldMetaAttributeDO.getValueType(), newDefaultValue, oldMetaAttributeDO.getValueLength())) {
            throw new PlatformException("默认值长度超出属性长度限制" + '(' + oldMetaAttributeDO.getValueLength() + ')');
        }
    }

    private void checkDefaultValue(MetaAttributeDO metaAttributeDO) {
        checkDefaultValue(metaAttributeDO, metaAttributeDO.getDefaultValue());
    }

    private boolean hasColumn(MetaClassDO metaClassDO, String attributeName) {
        Set<String> columnSet = getColumnSetByClass(metaClassDO);
        // Column names are the attribute name lowercased with a "plt_" prefix, so "Speed" is
        // looked up as "plt_speed"; the check is therefore case-insensitive.
        return columnSet.contains("plt_" + attributeName.toLowerCase());
    }

    //忽略大小写检查类中是否存在某一属性，返回该属性名，若不存在，返回null
    private String attrInClassIgnoringCase(String attrName, String className) {
        String conflictAttr = null;
        if (className == null)
            throw new RestClientException("类名不能为null");
        if (className.equals(""))
            throw new RestClientException("类名不能为空串");
        // The class is looked up and checked before attrName, so a missing class is reported even
        // when the attribute name is also invalid.
        MetaClassBO curClass = getClassByName(className);
        if (curClass == null) {
            throw new RestClientException("类" + className + "不存在");
        } else {//类存在
            if (attrName == null)
                throw new RestClientException("属性名不能为null");
            if (attrName.equals(""))
                throw new RestClientException("属性名不能为空串");
            for (MetaAttributeBO attr : curClass.getAttributes()) {
                // Names are compared ignoring case and the loop does not break, so if several
                // names match, the last one is returned.
                if (attr.getAttributeName().toLowerCase().equals(attrName.toLowerCase()))
                    conflictAttr = attr.getAttributeName();
            }
        }
        return conflictAttr;
    }

    //检查类中是否存在某一属性
    public boolean attrInClass(String attrName, String className) {
        if (className == null)
            throw new RestClientException("类名不能为null");
        if (className.equals(""))
            throw new RestClientException("类名不能为空串");
        MetaClassBO curClass = getClassByName(className);
        if (curClass == null) {
            throw new RestClientException("类" + className + "不存在");
        } else {//类存在
            for (MetaAttributeBO attr : curClass.getAttributes()) {
                // Unlike attrInClassIgnoringCase, this match is case-sensitive. A null attrName
                // matches nothing.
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

    public boolean hasSchemaNDataSource(String oid) {
        return dataSourceDao.hasSchemaNDataSource(oid);
    }

    public boolean isSchemaNDataSource(String oid) {
        return dataSourceDao.isSchemaNDataSource(oid);
    }

    public boolean isExtDataSource(String dataSourceOid) {
        // External means neither schemaN nor default. The default test runs second and needs no
        // DAO call.
        return !this.isSchemaNDataSource(dataSourceOid) && !this.isDefaultDataSource(dataSourceOid);
    }

    public Boolean isDefaultDataSource(String dataSourceOid) {
        // A null oid, an empty string, or the literal strings "null" and "undefined" all count as
        // the default data source.
        return dataSourceOid == null || dataSourceOid.equals("") || dataSourceOid.equals("null") || dataSourceOid.equals("undefined");
    }

    private void checkNameLength(MetaDataSourceDO metaDataSource) {
        if (metaDataSource.getDataSourceName() == null) {
            throw new PlatformException("数据源名称为空");
        }
        // Null is rejected before the length check, and names of exactly 32 characters pass.
        if (metaDataSource.getDataSourceName().length() > 32) {
            throw new PlatformException("数据源名称长度超出32");
        }
    }

    private void checkNameLength(DataSourceDO metaDataSource) {
        if (metaDataSource.getDataSourceName() == null) {
            throw new PlatformException("数据源名称为空");
        }
        if (metaDataSource.getDataSourceName().length() > 32) {
            throw new PlatformException("数据源名称长度超出32");
        }
    }

    /**
     * Entries with neither a default nor a display name are skipped after the null-name check. A
     * default is validated against the type and length stored for the existing attribute, not
     * against the values in the request.
     */
    public void checkBindAttributesLegal(List<MetaAttributeDO> attributes) {
        attributes.forEach(attribute -> {
            String attrName = attribute.getAttributeName();
            if(attrName == null) throw new PlatformException("请填写属性名称");
            if (attribute.getDefaultValue() == null && attribute.getDisplayName() == null) {
                return;
            }
            if (attribute.getDisplayName() != null && attribute.getDisplayName().length() > 32) {
                throw new PlatformException("显示名长度超出32");
            }
            if (attribute.getDefaultValue() != null) {
                if (isSysAttr(attrName)) {
                    throw new PlatformException(attrName + "为系统属性，不支持设置默认值");
                }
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
     * The checks at 258 and 261 run for every entry before any attribute rules are applied, and
     * isInQueryBox is set on the caller's objects before they are extracted.
     */
    public void checkClassToAttributesLegal(String className, List<ClassToAttributeDO> classToAttributeDOS, boolean isCreate) {
        List<MetaAttributeDO> attributes = new ArrayList<>();
        classToAttributeDOS.forEach(c2r -> {
            if (c2r.getDefaultComponent() != null && c2r.getDefaultComponent().length() > 100) {
                throw new PlatformException("defaultComponent长度超出限制(100)");
            }
            if (isCreate && classToAttrEnDao.hasAttribute(className, c2r.getAttributeName())) {
                throw new PlatformException(String.format("类%s上已绑定名为%s的属性，无法重复添加", className, c2r.getAttributeName()));
            }
            // 未指定是否在查询框中时，字符型属性默认显示在查询框
            if (c2r.getIsInQueryBox() == null && AttributeValueType.String.toString().equals(c2r.getValueType())) {
                c2r.setIsInQueryBox(true);
            }
            attributes.add(extractAttribute(c2r));
        });
        // checkAttrName is false, so the global duplicate and system attribute checks are skipped.
        // On create, duplicates are caught per class at 261 instead.
        checkAttributesLegal(attributes, isCreate, false); //绑定属性不用检验系统属性
    }

    public void checkTableExists(String tableName) {
        checkTableExists(tableName, false);
    }

    public void checkTableExists(String tableName, boolean isCreate) {
        // With isCreate false the table must already exist. With isCreate true it must not, and a
        // clash goes through throwDupNameError.
        if (!isCreate && !metaResourceDao.checkTableExists(tableName)) {
            throw new PlatformException("不存在名为" + tableName + "的数据表");
        }
        if (isCreate && metaResourceDao.checkTableExists(tableName)) {
            PlatformException e = new PlatformException("已存在名为" + tableName + "的数据表，请修改英文名或表前缀");
            PlatformException.throwDupNameError(e);
        }
    }

    public void checkTableExists(String tableName, String schema) {
        checkTableExists(tableName, schema, false);
    }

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
     * LinkedHashMap keeps the plugin manager's order. If a key is repeated, the later pair's value
     * wins.
     */
    public LinkedHashMap<String, String> getPluginTypes() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (Pair<String, String> pair : dataModelPluginManager.getPluginTypes()) {
            map.put(pair.getFirst(), pair.getSecond());
        }
        return map;
    }

    public LinkedHashMap<String, String> getAllSupportTypes() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (Pair<String, String> pair : dataModelPluginManager.getSupportTypes()) {
            map.put(pair.getFirst(), pair.getSecond());
        }
        return map;
    }

    public LinkedHashMap<String, String> getSupportTypes() {
        LinkedHashMap<String, String> map = getAllSupportTypes();
        // GUID is listed by the plugin manager but is left out here, so checkAttributesLegal
        // rejects it as an unsupported type.
        map.remove("GUID");
        return map;
    }

    private String getSelectConcat() {
        // A display name set on the class binding wins over the attribute's own display name.
        return " c2r.plt_oid, c2r.plt_classname, c2r.plt_attributename, "
                + "coalesce(c2r.plt_displayname, attr.plt_displayname) as plt_displayname, "
                + "c2r.plt_defaultvalue, c2r.plt_visible, c2r.plt_editable, c2r.plt_isunique, c2r.plt_viewcontrol, c2r.plt_modifytime, "
                + "c2r.plt_attributecategory, c2r.plt_valuetype, c2r.plt_valuelength, c2r.plt_nullable, "
                + "c2r.plt_isprimarykey, c2r.plt_isidentity, c2r.plt_defaultcomponent, c2r.plt_attrdict, c2r.plt_isinform, "
                + "c2r.plt_isintable, c2r.plt_isinquerybox, c2r.plt_queryboxdisplaytype, c2r.plt_order, c2r.plt_note ";
    }

    // 获取类继承所有属性
    private String getAllAttrSql() {
        // The recursive CTE starts at the class itself and follows plt_parentclass upward, so the
        // result holds the class's own bindings plus every ancestor's. The left join keeps
        // bindings that have no metaattribute row.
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
     * With isSchemaN true, :schemaName and :tableName are named parameters. Otherwise they sit
     * inside quotes, where they are plain text rather than parameters, and must be replaced in the
     * SQL string before it runs.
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
        // Lists the table's user columns in attnum order. attnum > 0 drops system columns and
        // attisdropped drops deleted ones. Only the non-schemaN form also requires
        // pg_table_is_visible. length is whichever of character, numeric or datetime precision is
        // non-null.
        String schema = "SELECT DISTINCT\n" +
                "\t\ta.attnum as num,\n" +
                "\t\ta.attname as name,\n" +
                "\t\tformat_type(a.atttypid, a.atttypmod) as typ,\n" +
                "\t\ta.attnotnull as notnull, \n" +
                "\t\tcom.description as comment,\n" +
                "\t\tcoalesce(i.indisprimary,false) as primary_key,\n" +
                "\t\tdef.adsrc as default,\n" +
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
        return schema;
    }

    private String getTablesConcat() {
        return "plt_oid, plt_createtime, plt_type, plt_version, plt_datasource_oid, plt_datasource_name, plt_database, plt_host, plt_port, plt_user, plt_table_schema, plt_table_name";
    }

    private String getColumnsConcat() {
        return "plt_oid, plt_createtime, plt_datasource_oid, plt_datasource_name, plt_database, plt_table_schema, plt_table_name, plt_column_name, plt_data_type, plt_is_nullable, plt_primary_key, plt_foreign_key";
    }
}
