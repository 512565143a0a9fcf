/*
 * Reads PostgreSQL catalog data from information_schema and pg_catalog. It lists tables, checks
 * whether a table exists, lists columns with their types, nullability, defaults and identity
 * flags, and finds primary key columns. The table-list, existence and column-name queries splice
 * values into SQL text through escapeSql, while the column-detail and primary-key queries bind
 * named parameters. getTableColumnsDetail either hands off to MetaModelService for an external
 * data source or runs the catalog query, turning each row into a MetaAttributeDO and cleaning the
 * raw default expression through setDefaultValue. Overloads without a schema or data source fill
 * in "public" or an empty data source oid.
 */
package edu.bratato.platform.dao.modeler.impl;

import edu.bratato.platform.dao.modeler.IMetaResourceDao;
import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.valuetype.AttributeValueType;
import edu.bratato.platform.service.modeler.MetaModelService;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class MetaResourceDaoImpl implements IMetaResourceDao {
    @PersistenceContext
    private EntityManager em;

    /**
     * Used for external data sources and for the existence check made before columns are read.
     */
    @Autowired
    MetaModelService metaModelService;

    /**
     * @return 数据库所有的表名
     */
    @Override
    public List<String> getTables(String name) {
        // Keeps tables whose names carry the deleted marker.
        return getTables(name, true);
    }

    /**
     * @param withDeletedTables 是否包含名称中含 _$$$ 的表
     * @return 数据库中所有的表名
     */
    @Override
    public List<String> getTables(String name, Boolean withDeletedTables) {
        // Only tables of the public schema are listed; with no name filter this base query is the
        // one that runs.
        String sqlstr = "SELECT table_name FROM information_schema.tables WHERE table_schema = 'public'";
        if (!withDeletedTables) {
            // 排除名称中含 _$$$ 的表
            sqlstr += " and table_name not like '%_$$$%'";
        }
        if ((name != null) && (!name.equals(""))) {
            // A non-empty name replaces the base query entirely, so the deleted-table exclusion
            // has to be appended again below; ilike matches without regard to case, e.g. "ord"
            // matches both orders and sub_order.
            sqlstr = "select t from (SELECT table_name AS t FROM information_schema.tables WHERE table_schema = 'public') q where t ilike '%" + escapeSql(name) + "%'";
            if (!withDeletedTables) {
                sqlstr += " and t not like '%_$$$%'";
            }

        }
        Query query = em.createNativeQuery(sqlstr);
        return query.getResultList();
    }

    @Override
    public boolean checkTableExists(String table) {
        // Defaults the schema to public.
        return checkTableExists(table, "public");
    }

    @Override
    public boolean checkTableExists(String table, String schemaName) {
        // The table name is compared exactly as passed, with no case folding, while the schema
        // below is lowercased; e.g. ("Users", "PUBLIC") looks for a table named Users in schema
        // public.
        String sql = String.format("SELECT table_name FROM information_schema.tables WHERE table_name = '%s'", escapeSql(table));
        // A null or empty schema drops the schema condition, so a match in any schema counts.
        if (schemaName != null && !schemaName.isEmpty()) {
            sql += String.format(" and table_schema = '%s'", escapeSql(schemaName.toLowerCase()));
        }
        Query query = em.createNativeQuery(sql);
        List<String> result = query.getResultList();
        return !result.isEmpty();
    }

    @Override
    public List<String> getTableColumns(String table) {
        // The table name is lowercased in SQL, the plt_oid column is left out, and only the public
        // schema is searched; there is no ORDER BY, so the column order is not fixed.
        Query query = em.createNativeQuery("select column_name from information_schema.columns where table_name = lower('" + escapeSql(table) + "') " +
                "and column_name <> 'plt_oid' and table_schema = 'public'");
        return query.getResultList();
    }

    @Override
    public List<MetaAttributeDO> getTableColumnsDetail(String table) {
        // Passes an empty data source oid and leaves the external-or-not choice to
        // isExtDataSource.
        return getTableColumnsDetail("", table);
    }

    @Override
    public List<MetaAttributeDO> getTableColumnsDetail(String dataSourceOid, String table) {
        if (metaModelService.isExtDataSource(dataSourceOid)) {
            return metaModelService.getExtTableColumnsDetail(dataSourceOid, table);
        }
        String schema = "public";
        // A qualified name is split at its first dot: "sales.orders" gives schema sales and table
        // orders, while "a.b.c" gives schema a and table "b.c".
        if (table.contains(".")) {
            schema = table.substring(0, table.indexOf("."));
            table = table.substring(table.indexOf(".") + 1);
        }
        metaModelService.checkTableExists(table, schema);
        String sql = getTableColumnsDetailSql();
        // The same schema value binds both uses of :schemaName, and each row is an Object[] in the
        // SELECT column order.
        List<Object[]> results = em.createNativeQuery(sql).setParameter("tableName", table).setParameter("schemaName", schema).getResultList();
        List<MetaAttributeDO> metaAttributeDOS = new ArrayList<>();

        for (Object[] line : results) {
            MetaAttributeDO metaAttributeDO = new MetaAttributeDO();
            // 0:position 1:name 2:type 3:notnull,取非 4:comment 5:primary_key 6:default_src 7:udt_name 8:length 9:is_identity
            String attributeName = (String) line[1];
            // The catalog stores not-null, so the flag is inverted to get nullable.
            metaAttributeDO.setNullable(!(Boolean) line[3]);
            metaAttributeDO.setIsPrimaryKey((Boolean) line[5]);
            metaAttributeDO.setAttributeName(attributeName);
            // id字段与attribute字段保持一致
            metaAttributeDO.setId(attributeName);
            // The UUID flag is true only when the formatted type text is uuid in any letter case;
            // a null type gives false here instead of throwing.
            String attributeValueType = AttributeValueType.convertType((String) line[2], line[2] != null && "UUID".equals(((String) line[2]).toUpperCase())).toString();
            metaAttributeDO.setValueType(attributeValueType);
            // Index 8 is the first non-null of character length, numeric precision and datetime
            // precision, handed to getLengthByType together with the value type.
            metaAttributeDO.setValueLength(AttributeValueType.getLengthByType(attributeValueType, (Integer) line[8]));
            metaAttributeDO.setIsIdentity((Boolean) line[9]);
            // Index 6 is the default as SQL text from pg_get_expr, e.g. 'x'::character varying,
            // which setDefaultValue unwraps.
            setDefaultValue(metaAttributeDO, attributeValueType, (String) line[6]);

            metaAttributeDOS.add(metaAttributeDO);
        }
        return metaAttributeDOS;
    }

    @Override
    public void setDefaultValue(MetaAttributeDO metaAttributeDO, String attributeValueType, String defaultValue) {
        // Looks up the enum for the type name, then applies the same default rules.
        setDefaultValue(metaAttributeDO, AttributeValueType.getAttributeValueType(attributeValueType), defaultValue);
    }

    @Override
    public void setDefaultValue(MetaAttributeDO metaAttributeDO, AttributeValueType attributeValueType, String defaultValue) {
        if (defaultValue == null) {
            metaAttributeDO.setDefaultValue(null);
        } else {
            // The branches are tried in order, and the varchar case applies to any value type:
            // "'abc'::character varying" loses its leading quote and the 20-character suffix,
            // leaving abc. For Json, "'{}'::json" becomes {}. Once the varchar check fails,
            // attributeValueType must not be null, since equals is called on it.
            if (defaultValue.endsWith("'::character varying")) {
                defaultValue = defaultValue.substring(1, defaultValue.length() - "'::character varying".length());
            } else if (attributeValueType.equals(AttributeValueType.Json) && defaultValue.endsWith("\'::json")) {
                defaultValue = defaultValue.substring(1, defaultValue.length() - "\'::json".length());
            } else if ((attributeValueType.equals(AttributeValueType.Date)
                    || attributeValueType.equals(AttributeValueType.TimeStamp)
                    || attributeValueType.equals(AttributeValueType.Time))
                    && (defaultValue.contains("statement_timestamp())::")
                    || defaultValue.contains("now())::")
                    || "now()".equals(defaultValue)
                    || "statement_timestamp()".equals(defaultValue)
            )) {
                // Date, TimeStamp and Time defaults built from now() or statement_timestamp(),
                // whether bare or cast, are shown as a fixed current-time label; any other default
                // is kept as written.
                defaultValue = "当前时间";
            }
            metaAttributeDO.setDefaultValue(defaultValue);
        }
    }

    /**
     * @param tableName
     * @return 根据表名获取表的主键
     */
    @Override
    public List<String> getPrimaryKeys(String tableName) {
        // Tables are matched by name in every schema, and every key column is joined in key order.
        // Same-named tables in different schemas each add their key columns.
        List<Object[]> results = em.createNativeQuery(getPrimaryKeySql()).setParameter("tableName", tableName).getResultList();
        List<String> resultList = new ArrayList<>();
        if (results.isEmpty()) {
            return resultList;
        }
        for (Object[] res : results) {
            // Only column 0, the column name, is read; the type name in column 1 is not used.
            resultList.add((String) res[0]);
        }
        return resultList;
    }

    @Override
    public String getPrimaryKey(String tableName) {
        // Gives the first key column in key order, e.g. tenant_id for a key on (tenant_id, id), or
        // null when the table has no primary key.
        List<Object[]> results = em.createNativeQuery(getPrimaryKeySql()).setParameter("tableName", tableName).getResultList();
        if (results.isEmpty()) {
            return null;
        }
        return (String) results.get(0)[0];
    }

    // 转义单引号,防止拼接进 SQL 的值破坏语句
    private static String escapeSql(String value) {
        // e.g. a'b becomes a''b; null passes through as null.
        return value == null ? null : value.replace("'", "''");
    }

    private String getPrimaryKeySql() {
        // Selects the column name and type name; array_position sorts the columns by their place
        // in the constraint's conkey array.
        return "SELECT pg_attribute.attname AS colname,pg_type.typname AS typename\n" +
                "FROM pg_constraint\n" +
                "INNER JOIN pg_class ON pg_constraint.conrelid = pg_class.oid\n" +
                "INNER JOIN pg_attribute ON pg_attribute.attrelid = pg_class.oid\n" +
                "AND pg_attribute.attnum = ANY(pg_constraint.conkey)\n" +
                "INNER JOIN pg_type ON pg_type.oid = pg_attribute.atttypid\n" +
                "WHERE pg_class.relname = :tableName\n" +
                "AND pg_constraint.contype = 'p'\n" +
                "ORDER BY array_position(pg_constraint.conkey, pg_attribute.attnum);\n";
    }

    /**
     * Because pg_index is joined on indkey[0], only the first column of a composite primary key
     * gets primary_key true.
     */
    private String getTableColumnsDetailSql() {
        // The column order here defines the line[] indexes used in getTableColumnsDetail. DISTINCT
        // collapses duplicate rows from the joins. Only the primary key index is joined, and
        // matches are limited to tables in the given schema.
        return "SELECT DISTINCT\n" +
                "\t\ta.attnum as num,\n" +
                "\t\ta.attname as name,\n" +
                "\t\tformat_type(a.atttypid, a.atttypmod) as typ,\n" +
                "\t\ta.attnotnull as notnull, \n" +
                "\t\tcom.description as comment,\n" +
                "\t\tcoalesce(i.indisprimary, false) as primary_key,\n" +
                "\t\tpg_get_expr(def.adbin, def.adrelid) as default,\n" +
                "\t\tclum.udt_name as udt_name,\n" +
                "\t\tcoalesce(clum.character_maximum_length, clum.numeric_precision, clum.datetime_precision) as length,\n" +
                "\t\tcast(clum.is_identity as boolean) as is_identity\n" +
                "FROM pg_attribute a \n" +
                "JOIN pg_class pgc ON pgc.oid = a.attrelid\n" +
                "JOIN information_schema.columns clum ON \n" +
                "\t\t(a.attname = clum.column_name AND pgc.relname = clum.table_name AND clum.table_schema = :schemaName)\n" +
                "LEFT JOIN pg_index i ON \n" +
                "\t\t(pgc.oid = i.indrelid AND i.indkey[0] = a.attnum AND i.indisprimary)\n" +
                "LEFT JOIN pg_description com on \n" +
                "\t\t(pgc.oid = com.objoid AND a.attnum = com.objsubid)\n" +
                "LEFT JOIN pg_attrdef def ON \n" +
                "\t\t(a.attrelid = def.adrelid AND a.attnum = def.adnum)\n" +
                "WHERE a.attnum > 0 AND pgc.oid = a.attrelid\n" +
                "AND pgc.relnamespace = (SELECT ns.oid FROM pg_namespace ns WHERE ns.nspname = :schemaName)\n" +
                "AND NOT a.attisdropped\n" +
                "AND pgc.relname = :tableName\n" +
                "ORDER BY a.attnum;";
    }
}
