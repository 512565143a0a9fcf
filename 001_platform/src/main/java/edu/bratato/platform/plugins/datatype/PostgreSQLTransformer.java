/*
 * Translates metadata-model events into PostgreSQL DDL and runs each statement as a native query
 * through the injected EntityManager. Class events create, rename or remove a table whose name
 * comes from ModelerConvertor. Attribute events add, alter, rename or drop a column named "plt_"
 * plus the lower-cased attribute name. Removal keeps data: a table or column that still holds
 * values is renamed to a "deleted_<uuid>_$$$name$$$" form instead of being dropped. onCreateClass
 * reuses onBindAttrToClass for each attribute, and onUpdateAttribute uses the shared helpers for
 * type, nullability and default.
 */
package edu.bratato.platform.plugins.datatype;

import edu.bratato.platform.domain.modeler.ClassToAttributeDO;
import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.valuetype.AttributeValueType;
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.bo.MetaAttributeBO;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.utils.ModelerConvertor;
import edu.bratato.platform.utils.UUIDGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

@Component
public class PostgreSQLTransformer implements DataModelTransformer {
    /**
     * One static logger shared by all instances; it is used only on the failure paths of the
     * delete methods.
     */
    static Logger logger = LoggerFactory.getLogger(PostgreSQLTransformer.class);

    /**
     * Container-injected persistence context; every DDL statement and every probe query in this
     * class goes through it.
     */
    @PersistenceContext
    EntityManager em;

    @Override
    public List<Pair<String, String>> getSupportTypes() {
        // Builds one pair per AttributeValueType constant, with name() as the key and the display
        // name as the label, in enum declaration order.
        List<Pair<String, String>> supportTypes = new ArrayList<>();
        for (AttributeValueType item : AttributeValueType.values()) {
            supportTypes.add(Pair.of(item.name(), item.getDisplayName()));
        }
        return supportTypes;
    }

    @Override
    public void onCreateClass(MetaClassBO metaClassBO) {
        // A DO copy is needed because onBindAttrToClass takes domain objects rather than BOs.
        MetaClassDO metaClassDO = ModelerConvertor.metaClassBOToDO(metaClassBO);
        String tableName = ModelerConvertor.classNameToTableName(metaClassBO);
        // The table starts with no columns and each column is added by a separate statement below;
        // if one of those statements throws, the table is left with only the columns added so far.
        String ddl = String.format("create table %s()", tableName);
        em.createNativeQuery(ddl).executeUpdate();

        for (MetaAttributeBO metaAttributeBO : metaClassBO.getAttributes()) {
            // The skip also guards attributeTypeToDBType, whose AttributeValueType.valueOf would
            // throw on a type name that no longer exists.
            if (!AttributeValueType.getAll().containsKey(metaAttributeBO.getValueType())) {
                //如果class指向的类型已经失效了，则也不需要
                continue;
            }
            MetaAttributeDO metaAttributeDO = ModelerConvertor.metaAttributeBOToDO(metaAttributeBO);
            onBindAttrToClass(metaAttributeDO, metaClassDO);
        }
    }

    @Override
    public void onUpdateClass(MetaClassDO oldClassDO, MetaClassDO newClassDO) {
        String oldTableName = ModelerConvertor.classNameToTableName(oldClassDO);
        String newTableName = ModelerConvertor.classNameToTableName(newClassDO);

        // Only a table-name change issues DDL; any other change to the class leaves the table
        // untouched.
        if (oldTableName.equals(newTableName)) {return;}

        String ddl = String.format("alter table %s rename to %s", oldTableName, newTableName);
        em.createNativeQuery(ddl).executeUpdate();
    }

    @Override
    public void onDeleteClass(MetaClassBO metaClassBO) {
        String tableName = ModelerConvertor.classNameToTableName(metaClassBO);
        // Returns quietly when no such table exists in the current schema, so deleting a class
        // whose table was never created does nothing.
        if (!checkTableExists(tableName)) return;
        List<MetaAttributeBO> metaAttributeBOS = metaClassBO.getAttributes();
        StringBuilder cols = new StringBuilder();
        // Builds a select list that aliases each column back to its attribute name, e.g. String
        // "code" gives plt_code as "code" and Json "meta" gives cast(plt_meta as varchar) as
        // "meta"; unquoted plt_ names fold to lower case in PostgreSQL, so they match the
        // lower-cased columns.
        for (MetaAttributeBO metaAttributeBO : metaAttributeBOS) {
            if (AttributeValueType.Json.toString().equals(metaAttributeBO.getValueType())
                    || AttributeValueType.GUID.toString().equals(metaAttributeBO.getValueType())) {
                cols.append("cast(plt_" + metaAttributeBO.getAttributeName() + " as varchar) as \"" + metaAttributeBO.getAttributeName() + "\"");
            } else {
                cols.append("plt_" + metaAttributeBO.getAttributeName() + " as \"" + metaAttributeBO.getAttributeName() + "\"");
            }
            cols.append(",");
        }
        // Drops the trailing comma; with no attributes the list becomes "*" so the probe query
        // stays valid.
        if (cols.length() > 0) {
            cols.deleteCharAt(cols.length() - 1);
        } else {
            cols.append("*");
        }
        try {
            String sql = String.format("select %s from %s limit 1", cols.toString(), tableName);
            Query query = em.createNativeQuery(sql);
            // Rows come back as alias-keyed maps, but only the number of rows is used below.
            query.unwrap(SQLQuery.class).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            // With limit 1 at most one row is read, which is enough to tell an empty table from
            // one holding data.
            boolean hasData = (query.getResultList().size() > 0);
            String ddl;
            if (hasData) {
                // A table with data is kept under a unique deleted name; the double quotes keep
                // that generated name exactly as built. An empty table is dropped.
                String deletedName = getDeletedName(tableName, UUIDGenerator.getUUID());
                ddl = String.format("alter table %s rename to \"%s\"", tableName, deletedName);
            } else {
                ddl = String.format("drop table %s", tableName);
            }
            em.createNativeQuery(ddl).executeUpdate();

        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new PlatformException(e.getMessage());
        }
    }

    private boolean checkTableExists(String table) {
        // Looks the exact name up in information_schema.tables, limited to current_schema().
        String sql = String.format("SELECT table_name FROM information_schema.tables WHERE table_name = '%s' and table_schema = current_schema()", table);
        Query query = em.createNativeQuery(sql);
        List<String> result = query.getResultList();
        return !result.isEmpty();
    }

    @Override
    public void onBindAttrToClass(MetaAttributeDO attributeDO, MetaClassDO metaClassDO) {
        String tableName = ModelerConvertor.classNameToTableName(metaClassDO);
        String attributeName = attributeDO.getAttributeName();
        // Template slots are table, column, type, optional length, an empty slot, default clause
        // and primary-key marker. A length is added only when it is 1 to 10485760 (10*1024*1024)
        // and the type is String, Clob, UUID, TimeStamp, Date or Time. For example, String length
        // 50 gives "plt_name varchar(50)" and TimeStamp length 3 gives "timestamp(3)". An
        // attribute named exactly "oid" becomes the primary key.
        String ddl = String.format("alter table %s add %s %s%s  %s  %s %s ",
                tableName,
                "plt_" + attributeName.toLowerCase(),
                attributeTypeToDBType(attributeDO.getValueType()),
                (attributeDO.getValueLength() != null && attributeDO.getValueLength() > 0 && attributeDO.getValueLength() <= 10 * 1024 * 1024 &&
                        (attributeDO.getValueType().equals(AttributeValueType.String.name()) ||
                                attributeDO.getValueType().equals(AttributeValueType.Clob.name()) ||
                                attributeDO.getValueType().equals(AttributeValueType.UUID.name()) ||
                                attributeDO.getValueType().equals(AttributeValueType.TimeStamp.name()) ||
                                attributeDO.getValueType().equals(AttributeValueType.Date.name()) ||
                                attributeDO.getValueType().equals(AttributeValueType.Time.name())
                        )
                ? "(" + attributeDO.getValueLength() + ")" : ""),
                "",
                getDefaultValueStr(attributeDO),
                attributeName.equals("oid") ? "primary key" : "");
        em.createNativeQuery(ddl).executeUpdate();
    }

    /**
     * Builds the DEFAULT clause for a new column. The name checks come before the null check, so
     * creator, lastModifier and lastModifyTime always get a default: the admin user's oid or
     * statement_timestamp().
     */
    private String getDefaultValueStr(MetaAttributeDO metaAttributeDO) {
        String name = metaAttributeDO.getAttributeName();
        String type = metaAttributeDO.getValueType();
        String defaultValue = metaAttributeDO.getDefaultValue();
        if ("creator".equals(name) || "lastModifier".equals(name)) {
            return "default '" + Environment.ADMIN_ENV.getUserOid() + "'";
        } else if ("lastModifyTime".equals(name)) {
            return "default statement_timestamp()";
        }
        if (defaultValue == null) {
            return "";
        }
        // For Date, TimeStamp and Time, only the three current-time spellings (trimmed,
        // case-insensitive) give statement_timestamp(). Any other value, including a fixed date,
        // gives "default null".
        if (type.equals(AttributeValueType.Date.toString()) ||
                type.equals(AttributeValueType.TimeStamp.toString()) ||
                type.equals(AttributeValueType.Time.toString())) {
            return !"now()".equals(defaultValue.trim().toLowerCase()) && !"statement_timestamp()".equals(defaultValue.trim().toLowerCase()) && !"当前时间".equals(defaultValue.trim().toLowerCase()) ?
                    "default null" : "default statement_timestamp()";
        }
        // An empty string on Boolean or numeric types becomes false or 0. On other types an empty
        // string gives no clause. Anything else is quoted with single quotes doubled, e.g. it's
        // becomes default 'it''s'.
        if (type.equals(AttributeValueType.Boolean.toString()) && defaultValue.equals("")) {
            return "default false";
        }
        if ((type.equals(AttributeValueType.Double.toString()) ||
                type.equals(AttributeValueType.Long.toString()) ||
                type.equals(AttributeValueType.Integer.toString())) && defaultValue.equals("")) {
            return "default 0";
        }
        return defaultValue.isEmpty() ? "" : String.format("default '%s'", defaultValue.replace("'", "''"));
    }

    @Override
    public void onUntieAttr(MetaAttributeDO metaAttributeDO, MetaClassDO metaClassDO) {
        String tableName = ModelerConvertor.classNameToTableName(metaClassDO);
        // Built with the same lower-cased "plt_" rule used when the column was added.
        String columnName = "plt_" + metaAttributeDO.getAttributeName().toLowerCase();
        try {
            // Probes for any non-null value; Json and GUID columns are cast to varchar, as in
            // onDeleteClass.
            String sql = String.format("select %s from %s where %s is not null limit 1",
                    (AttributeValueType.Json.toString().equals(metaAttributeDO.getValueType()) ||
                            AttributeValueType.GUID.toString().equals(metaAttributeDO.getValueType())) ? "cast(" + columnName + " as varchar)" : columnName
                    , tableName, columnName);
            String ddl;
            // A column holding data is first made nullable, so later inserts that no longer supply
            // it are not rejected. It is then renamed to a unique deleted name. A column with no
            // values is dropped outright.
            if (em.createNativeQuery(sql).getResultList().size() > 0) {
                updateAttributeNullable(tableName, metaAttributeDO.getAttributeName(), true);
                ddl = String.format("ALTER TABLE %s RENAME %s to %s", tableName, columnName, getDeletedName(columnName, UUIDGenerator.getUUID()));
            } else {
                ddl = String.format("alter table %s drop %s", tableName, columnName);
            }
            em.createNativeQuery(ddl).executeUpdate();
        } catch (Exception e) {
            // Unlike onDeleteClass, this logs the whole exception with its stack trace before
            // rethrowing.
            logger.error("", e);
            throw new PlatformException(e.getMessage());
        }
    }

    /**
     * Applies changes in order: type and length, then nullability, then default. This way a new
     * default is set against the column's new type. Only ItemClass and RelationClass classes whose
     * parent is not Root are altered.
     */
    @Override
    public void onUpdateAttribute(MetaClassDO cls, MetaAttributeDO oldAttr, MetaAttributeDO newAttr) {
        // 如果不是itemClass或者relationClass,直接返回
        if (!cls.getClassCategory().equals(ClassCategory.ItemClass) &&
                !cls.getClassCategory().equals(ClassCategory.RelationClass)) {
            return;
        }

        // 如果是root类型,也直接返回
        if (ClassCategory.Root.toString().equals(cls.getParentClass())) {
            return;
        }
        String tableName = ModelerConvertor.classNameToTableName(cls);
        String oldAttrName = oldAttr.getAttributeName();
        // Objects.equals treats two null lengths as equal, so a null length alone does not trigger
        // a type change.
        if (!oldAttr.getValueType().equals(newAttr.getValueType()) || !Objects.equals(oldAttr.getValueLength(), newAttr.getValueLength())) {
            updateAttributeType(tableName, oldAttrName, newAttr.getValueType(), newAttr.getValueLength());
        }

        if (oldAttr.getNullable() != newAttr.getNullable()) {
            updateAttributeNullable(tableName, oldAttrName, newAttr.getNullable());
        }
        // A change is detected when the default goes from null to a value or from a value to
        // anything different, including null.
        if ((oldAttr.getDefaultValue() == null && newAttr.getDefaultValue() != null) ||
                (oldAttr.getDefaultValue() != null && !oldAttr.getDefaultValue().equals(newAttr.getDefaultValue()))) {
            // For non-text types an empty default is turned into null on newAttr itself, so the
            // caller's object is changed too. setAttributeDefaultValue then issues DROP DEFAULT.
            if (!AttributeValueType.String.toString().equals(newAttr.getValueType())
                    && !AttributeValueType.Clob.toString().equals(newAttr.getValueType())
                    && (newAttr.getDefaultValue() == null || newAttr.getDefaultValue().isEmpty())) {
                newAttr.setDefaultValue(null);
            }
            setAttributeDefaultValue(tableName, oldAttrName, newAttr.getDefaultValue(), newAttr.getValueType());
        }
    }

    /**
     * Unpacks the class-to-attribute link into the four-argument overload.
     */
    public void setAttributeDefaultValue4Class(MetaClassDO metaClassDO, ClassToAttributeDO classToAttributeDO) {
        setAttributeDefaultValue4Class(metaClassDO, classToAttributeDO.getAttributeName(), classToAttributeDO.getDefaultValue(), classToAttributeDO.getValueType());
    }

    public void setAttributeDefaultValue4Class(MetaClassDO metaClassDO, String attrName, String defaultValue, String valueType) {
        String tableName = ModelerConvertor.classNameToTableName(metaClassDO);
        // Checks information_schema.columns for the table and column, with no schema filter. It
        // throws PlatformException when the column is absent, so no default is set on a missing
        // column.
        if (em.createNativeQuery(String.format("SELECT table_name FROM information_schema.columns where table_name='%s' and column_name='%s'", tableName, getColumnName(attrName))).getResultList().isEmpty()) {
            logger.error(String.format("table %s column %s does not exist", tableName, getColumnName(attrName)));
            throw new PlatformException(String.format("table %s column %s does not exist", tableName, getColumnName(attrName)));

        }
        setAttributeDefaultValue(tableName, attrName, defaultValue, valueType);
    }


    /**
     * A length is applied only for String, Clob, UUID, TimeStamp and Date, and only when positive.
     * Unlike onBindAttrToClass, there is no 10485760 cap and Time gets no length.
     */
    private void updateAttributeType(String tableName, String attributeName, String attributeValueType, Integer valueLength) {
        String ddl;
        if (AttributeValueType.String.toString().equals(attributeValueType) ||
                AttributeValueType.Clob.toString().equals(attributeValueType) ||
                AttributeValueType.UUID.toString().equals(attributeValueType) ||
                AttributeValueType.TimeStamp.toString().equals(attributeValueType) ||
                AttributeValueType.Date.toString().equals(attributeValueType)) {

            ddl = String.format("ALTER TABLE %s ALTER %s TYPE %s%s", tableName, "plt_" + attributeName.toLowerCase(), attributeTypeToDBType(attributeValueType), valueLength != null && valueLength > 0 ? "(" + valueLength + ")" : "");
        } else
            ddl = String.format("ALTER TABLE %s ALTER %s TYPE %s", tableName, "plt_" + attributeName.toLowerCase(), attributeTypeToDBType(attributeValueType));
        em.createNativeQuery(ddl).executeUpdate();
    }

    /**
     * true issues DROP NOT NULL and false issues SET NOT NULL. PostgreSQL rejects SET NOT NULL
     * while any row still holds a null in that column.
     */
    private void updateAttributeNullable(String table, String attributeName, boolean nullable) {
        String ddl;
        if (nullable)
            ddl = String.format("ALTER TABLE %s ALTER COLUMN %s drop NOT NULL", table, getColumnName(attributeName));
        else
            ddl = String.format("ALTER TABLE %s ALTER COLUMN %s SET NOT NULL", table, getColumnName(attributeName));

        em.createNativeQuery(ddl).executeUpdate();
    }

    /**
     * Empty or null defaults on non-text types become DROP DEFAULT, while an empty String or Clob
     * default gives DEFAULT ''. Numbers are set as quoted literals, e.g. Integer "5" gives SET
     * DEFAULT '5'. A date/time current-time spelling such as "NOW()" gives SET DEFAULT now().
     * Everything else is quoted with single quotes doubled.
     */
    public void setAttributeDefaultValue(String table, String attributeName, String defaultValue, String valueType) {
        if (!AttributeValueType.String.toString().equals(valueType) && !AttributeValueType.Clob.toString().equals(valueType) && (defaultValue == null || defaultValue.isEmpty())) {
            defaultValue = null;
        }
        String ddl;
        if (defaultValue == null)
            ddl = String.format("ALTER TABLE %s ALTER COLUMN %s DROP DEFAULT", table, getColumnName(attributeName));
        else if (AttributeValueType.Integer.toString().equals(valueType) ||
                AttributeValueType.Long.toString().equals(valueType) ||
                AttributeValueType.Double.toString().equals(valueType))
            ddl = String.format("ALTER TABLE %s ALTER COLUMN %s SET DEFAULT '%s'", table, getColumnName(attributeName), defaultValue.replace("'", "''"));
        //时间类型的默认值表示当前时间时使用now()
        else if ((AttributeValueType.TimeStamp.toString().equals(valueType) ||
                AttributeValueType.Date.toString().equals(valueType) ||
                AttributeValueType.Time.toString().equals(valueType)) && ("当前时间".equals(defaultValue.trim())
                || "now()".equals(defaultValue.trim().toLowerCase())
                || "statement_timestamp()".equals(defaultValue.trim().toLowerCase())))
            ddl = String.format("ALTER TABLE %s ALTER COLUMN %s SET DEFAULT now()", table, getColumnName(attributeName));
        else
            ddl = String.format("ALTER TABLE %s ALTER COLUMN %s SET DEFAULT '%s'", table, getColumnName(attributeName), defaultValue.replace("'", "''"));
        em.createNativeQuery(ddl).executeUpdate();
    }

    private String getColumnName(String attributeName) {
        // Same column-naming rule as onBindAttrToClass, so names here match the columns created
        // there.
        return "plt_" + attributeName.toLowerCase();
    }

    private String attributeTypeToDBType(String valueType) {
        // valueOf throws IllegalArgumentException for a name that is not an enum constant.
        // Constants not listed in the switch map to an empty type string.
        AttributeValueType basicValueType = AttributeValueType.valueOf(valueType);
        String dbType;
        switch (basicValueType) {
            case Integer:
                dbType = "integer";
                break;
            case String:
            case UUID:
            case Clob:
                dbType = "varchar";
                break;
            case Boolean:
                dbType = "boolean";
                break;
            case Long:
                dbType = "bigint";
                break;
            case Date:
            case TimeStamp:
                // Date and TimeStamp share one column type, so a Date column also stores a time
                // part.
                dbType = "timestamp";
                break;
            case Time:
                dbType = "time";
                break;
            case Double:
                dbType = "double precision";
                break;
            case Json:
                dbType = "json";
                break;
            case GUID:
                dbType = "uuid";
                break;
            default:
                dbType = "";
        }

        return dbType;
    }

    private String getDeletedName(String name, String uuid) {
        // For example, name plt_x and uuid u give deleted_u_$$$plt_x$$$.
        return "deleted_" + uuid + "_" + "$$$" + name + "$$$";
    }

    /**
     * Keys attributes by name. With duplicate names, the later attribute in the list replaces the
     * earlier one.
     */
    private Map<String, MetaAttributeBO> getAttrDict(List<MetaAttributeBO> attributes) {
        Map<String, MetaAttributeBO> attributeMap = new HashMap<>();
        for (MetaAttributeBO metaAttributeBO : attributes) {
            attributeMap.put(metaAttributeBO.getAttributeName(), metaAttributeBO);
        }
        return attributeMap;
    }
}
