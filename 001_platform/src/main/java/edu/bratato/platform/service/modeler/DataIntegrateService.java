/*
 * Maps a table in an external PostgreSQL, SQL Server, MySQL or Oracle database into the local
 * database as a PostgreSQL-style foreign table, by building native DDL and running it through the
 * JPA EntityManager. createForeignTable reads the remote table's column metadata from
 * MetaModelService and splits it into parallel per-column lists of types, names, key flags and
 * nullability flags. It then hands them to the builder for that source type, which translates each
 * type and emits a drop-then-create script bound to a server named after the lowercased data
 * source name. The executeCreate/Update/DeleteDataSourceSql methods run the server-level SQL that
 * MetaModelService generates. Every failure surfaces as PlatformException.
 */
package edu.bratato.platform.service.modeler;

import edu.bratato.platform.dao.app.AppInfoDao;
import edu.bratato.platform.dao.modeler.IAuthorityItemDao;
import edu.bratato.platform.dao.modeler.impl.RuleDao;
import edu.bratato.platform.domain.dwf3s.valuetype.DataSourceType;
import edu.bratato.platform.domain.modeler.DataSourceColumnsDO;
import edu.bratato.platform.domain.modeler.DataSourceDO;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.utils.EnvironmentBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DataIntegrateService {
	@PersistenceContext
	EntityManager em;
	
    @Autowired
    AppInfoDao appInfoDao;
    /**
     * Supplies both the remote column metadata and the server-level create, update and delete SQL
     * that this class executes.
     */
    @Autowired
    MetaModelService metaModelService;
    @Autowired
    IAuthorityItemDao authorityItemDao;
    @Autowired
    RuleDao ruleDao;
    
    @Autowired
    EnvironmentBuilder environmentBuilder;

    /**
     * Lowercases the data source name, for example "SalesDB" gives "salesdb". The DDL builders
     * apply the same lowercasing when they quote the server name, which they also use as the local
     * schema.
     */
    public String getSchemaName(DataSourceDO dataSource) {
        return dataSource.getDataSourceName().toLowerCase();
    }

    /**
     * Source types with remote schemas (PostgreSQL, SQL Server) get a schema prefix, so schema
     * "dbo" and table "Orders" give "dbo_orders". MySQL and Oracle use the table name alone, so
     * "Orders" gives "orders". Any other type throws "data source type %s is not supported at
     * present".
     */
    public String getForeignTableName(DataSourceDO dataSource, String schemaName, String tableName) {
        String foreignTableName = "";

        switch (dataSource.getDataSourceType()) {
        	case POSTGRESQL:
        	case SQLSERVER:
        		foreignTableName += schemaName + "_" + tableName;
        		break;
            case MYSQL:
            case ORACLE:
                foreignTableName += tableName;
                break;
            default:
                throw new PlatformException(String.format("目前不支持类型为%s的数据源", dataSource.getDataSourceType().getClassName()));
        }
        return foreignTableName.toLowerCase();
    }

    @Transactional
    public String createForeignTable(DataSourceDO dataSource, String schemaName, String tableName) {
    	// Rejects unsupported types before any metadata lookup, so the switch below only ever
    	// meets one of these four types.
    	if (!dataSource.getDataSourceType().equals(DataSourceType.POSTGRESQL) && !dataSource.getDataSourceType().equals(DataSourceType.MYSQL)
                && !dataSource.getDataSourceType().equals(DataSourceType.SQLSERVER) && !dataSource.getDataSourceType().equals(DataSourceType.ORACLE))
            throw new PlatformException(String.format("目前不支持类型为%s的数据源", dataSource.getDataSourceType().getClassName()));

        // The order of this list fixes the column order in the generated DDL. All lists built from
        // it stay aligned by index.
        List<DataSourceColumnsDO> columnsDOList = metaModelService.getDataSourceAllColumnsByOid
                (dataSource.getOid(), schemaName, tableName);
        // An empty result covers both a missing table and a table with no columns. Either way the
        // error is thrown before any SQL runs.
        if(columnsDOList.isEmpty()) {
            throw new PlatformException("数据源"+dataSource.getDataSourceName()+"中不存在名为"+tableName+"的数据表或表中不存在任何属性");
        }

        // 录入各数据信息
        List<String> beforeTypeList = new ArrayList<>();
        List<String> nameList = new ArrayList<>();
        List<String> primaryKeyList = new ArrayList<>();
        List<String> isEmptyList = new ArrayList<>();
        // Stays "" when no column is flagged "Y". With a composite key, the last flagged column in
        // list order overwrites the earlier ones.
        String primaryKeyName = "";
        for(DataSourceColumnsDO each: columnsDOList) {
            beforeTypeList.add(each.getDataType());
            nameList.add(each.getColumnName());
            // The flag must be non-null, and only the exact string "Y" marks a key column.
            if(each.getIsPrimaryKey().equals("Y")) {
            	primaryKeyName = each.getColumnName();
            }
            // The key and nullability lists are used only by the Oracle builder.
            primaryKeyList.add(each.getIsPrimaryKey());
            isEmptyList.add(each.getIsNullable());
        }

        String sql = "";
        switch(dataSource.getDataSourceType()) {
	        case POSTGRESQL:
	        	sql += getPostgresqlCreateTableSql(dataSource, schemaName, tableName, beforeTypeList, nameList);
	        	break;
	        case SQLSERVER:
	        	sql += getSqlServerCreateTableSql(dataSource, schemaName, tableName, beforeTypeList, nameList);
	        	break;
	        case MYSQL:
	        	sql += this.getMysqlCreateTableSql(dataSource, schemaName, tableName, beforeTypeList, nameList);
	        	break;
	        case ORACLE:
	        	sql += this.getOracleCreateTableSql(dataSource, schemaName, tableName, beforeTypeList, nameList, primaryKeyList, isEmptyList);
	        	break;
	        default:
	        	break;
        }
    	// create table
        try {
        	// The script holds a drop and a create separated by semicolons, sent as one native
        	// update. Dropping first lets a table that is already mapped be mapped again. The
        	// driver's message is wrapped into "error mapping external table of data source '%s'".
        	em.createNativeQuery(sql).executeUpdate();
        } catch(Exception e) {
        	throw new PlatformException(String.format("数据源'%s'的外部表映射出错：%s", dataSource.getDataSourceName(), e.getMessage()));
        }
    	
    	// Returned as the remote source reports it, not lowercased.
    	return primaryKeyName;
    }
    
    /**
     * The local column name is lowercased, and OPTIONS (column_name ...) keeps the remote
     * spelling. For example, column OrderId of type int becomes "orderid" int OPTIONS (column_name
     * 'OrderId'). With data source "Sales", schema "public" and table "Orders", the target is
     * "sales"."public_orders", with options(schema_name 'public',table_name 'Orders').
     */
    public String getPostgresqlCreateTableSql(DataSourceDO dataSource, String schemaName, String tableName, List<String> beforeTypeList, List<String> nameList) {
    	String dataSourceName = dataSource.getDataSourceName();
    	String curForeignTableName = getForeignTableName(dataSource, schemaName, tableName);
    	List<String> afterTypeList = getPostgresqlTypeTransList(beforeTypeList);
    	List<String> nameAndTypeList = new ArrayList<>();
		for(int i = 0; i < nameList.size(); i++) {
			nameAndTypeList.add(quoteIdentifier(nameList.get(i).toLowerCase()) + " " + afterTypeList.get(i)
					+ " OPTIONS (column_name " + quoteLiteral(nameList.get(i)) + ")");
		}
		String typeStr = String.join(",", nameAndTypeList);
		String sourceName = quoteIdentifier(dataSourceName.toLowerCase());
		String foreignTable = sourceName + "." + quoteIdentifier(curForeignTableName);
    	String sql = "drop foreign table if exists " + foreignTable
                + ";create foreign table " + foreignTable + "(" + typeStr
                + ") server " + sourceName + " options(schema_name " + quoteLiteral(schemaName)
                + ",table_name " + quoteLiteral(tableName) + ");";
    	
    	return sql;
    }
    
    /**
     * Returns the very list it was given, so types pass through unchanged, including any length
     * such as varchar(20).
     */
    public List<String> getPostgresqlTypeTransList(List<String> beforeTypeList) {
    	// PostgreSQL 到 PostgreSQL 无需类型映射
    	return beforeTypeList;
    }
    
    /**
     * Column names keep their remote case here. The options name the data source's database name
     * instead of schemaName, so schemaName has no effect on the MySQL script.
     */
    public String getMysqlCreateTableSql(DataSourceDO dataSource, String schemaName, String tableName, List<String> beforeTypeList, List<String> nameList) {
    	String dataSourceName = dataSource.getDataSourceName();
    	String curForeignTableName = getForeignTableName(dataSource, schemaName, tableName);
    	List<String> afterTypeList = getMysqlTypeTransList(beforeTypeList);
    	List<String> nameAndTypeList = new ArrayList<>();
		for(int i = 0; i < nameList.size(); i++) {
			nameAndTypeList.add(quoteIdentifier(nameList.get(i)) + " " + afterTypeList.get(i));
		}
		String typeStr = String.join(",", nameAndTypeList);
		String sourceName = quoteIdentifier(dataSourceName.toLowerCase());
		String foreignTable = sourceName + "." + quoteIdentifier(curForeignTableName);
		String sql = "drop foreign table if exists " + foreignTable
                + ";create foreign table " + foreignTable + "(" + typeStr
                + ") server " + sourceName + " options(dbname " + quoteLiteral(dataSource.getDataBaseName())
                + ",table_name " + quoteLiteral(tableName) + ");";
		
		return sql;
    }
    
    /**
     * Collectors.toMap throws on a duplicate key, so every entry added to this table must have a
     * distinct MySQL type.
     */
    public List<String> getMysqlTypeTransList(List<String> beforeTypeList) {
    	// 类型映射
        // pair(mysql type, postgresql type)
        Map<String, String> typeTransMap = Stream.of(new String[][]{
        	{"boolean", "boolean"},
        	{"int", "int"},
        	{"bigint", "bigint"},
        	{"date", "date"},
        	{"time", "time"},
        	{"timestamp", "timestamp"},
        	{"text", "text"},
        	{"decimal", "decimal"},
        	{"tinyint", "int"},
        	{"smallint", "int"},
        	{"char", "character varying"},
        	{"datetime", "timestamp"},
        	{"longtext", "text"},
        	{"varchar", "character varying"},
        	{"mediumtext", "character varying"},
        	{"float", "real"},
        	{"double", "numeric"},
        }).collect(Collectors.toMap(data -> data[0], data -> data[1]));
        // 映射
        List<String> afterTypeList = new ArrayList<>();
        // Looks up the base type before "(" and drops the length. For example, "VARCHAR(255)"
        // gives "character varying". Unknown types such as "enum('a','b')" fall back to character
        // varying. Two cases override the table: "tinyint(1)" becomes boolean instead of int, and
        // a float with a length such as "float(10,2)" becomes numeric, while a bare "float"
        // becomes real.
        for(String each: beforeTypeList) {
        	String lowerType = each.toLowerCase();
        	String singleType = extractMessageBeforeRegular(lowerType);
        	String typeLength = extractMessageByRegular(lowerType);
        	String afterType = typeTransMap.getOrDefault(singleType, "character varying");
			if (lowerType.equals("tinyint(1)")) {
				afterType = "boolean";
			} else if (singleType.equals("float") && typeLength != null && !typeLength.equals("")) {
				afterType = "numeric";
			}
        	afterTypeList.add(afterType);
        }
        return afterTypeList;
    }
    
    /**
     * SQL Server takes a single table_name option holding schema and table joined by a dot. For
     * example, dbo and Orders give 'dbo.Orders'. Column names keep their remote case.
     */
    public String getSqlServerCreateTableSql(DataSourceDO dataSource, String schemaName, String tableName, List<String> beforeTypeList, List<String> nameList) {
    	String dataSourceName = dataSource.getDataSourceName();
    	String curForeignTableName = getForeignTableName(dataSource, schemaName, tableName);
    	List<String> afterTypeList = getSqlServerTypeTransList(beforeTypeList);
    	List<String> nameAndTypeList = new ArrayList<>();
		for(int i = 0; i < nameList.size(); i++) {
			nameAndTypeList.add(quoteIdentifier(nameList.get(i)) + " " + afterTypeList.get(i));
		}
		String typeStr = String.join(",", nameAndTypeList);
		String sourceName = quoteIdentifier(dataSourceName.toLowerCase());
		String foreignTable = sourceName + "." + quoteIdentifier(curForeignTableName);
		String sql = "drop foreign table if exists " + foreignTable
                + ";create foreign table " + foreignTable + "(" + typeStr
                + ") server " + sourceName + " options(table_name " + quoteLiteral(schemaName + "." + tableName) + ");";
		
		return sql;
    }
    
    /**
     * Date and time types are mapped to character varying, so their values arrive locally as text.
     * Precision is dropped, so "decimal(18,2)" maps to plain decimal, and unlisted types default
     * to character varying.
     */
    public List<String> getSqlServerTypeTransList(List<String> beforeTypeList) {
    	Map<String, String> typeTransMap = Stream.of(new String[][]{
	    	{"smallint", "smallint"},
	    	{"int", "int"},
	    	{"bigint", "bigint"},
	    	{"numeric", "numeric"},
	    	{"decimal", "decimal"},
	    	{"text", "text"},
	    	{"tinyint", "int"},
	    	{"real", "double precision"},
	    	{"float", "double precision"},
	    	{"double", "double precision"},
	    	{"bit", "boolean"},
	    	{"uniqueidentifier", "uuid"},
	    	{"money", "decimal"},
	    	{"smallmoney", "decimal"},
	    	{"binary", "bytea"},
	    	{"varbinary", "bytea"},
	    	{"ntext", "text"},
	    	{"char", "character varying"},
	    	{"nchar", "character varying"},
	    	{"varchar", "character varying"},
	    	{"nvarchar", "character varying"},
	    	{"timestamp", "character varying"},
	    	{"datetime", "character varying"},
	    	{"smalldatetime", "character varying"},
	    	{"time", "character varying"}
	    }).collect(Collectors.toMap(data -> data[0], data -> data[1]));
	    // 映射
	    List<String> afterTypeList = new ArrayList<>();
	    for(String each: beforeTypeList) {
	    	String lowerSingleType = extractMessageBeforeRegular(each.toLowerCase());
	    	afterTypeList.add(typeTransMap.getOrDefault(lowerSingleType, "character varying"));
	    }
	    
	    return afterTypeList;
    }
    
    /**
     * Only this builder carries key and nullability into the DDL. A column flagged "Y" as key gets
     * OPTIONS (key 'true'), and one flagged "N" as nullable gets NOT NULL. For example, ID
     * NUMBER(10) with flags Y and N becomes "id" decimal OPTIONS (key 'true') NOT NULL. The
     * options use the keys schema and table.
     */
    public String getOracleCreateTableSql(DataSourceDO dataSource, String schemaName, String tableName, List<String> beforeTypeList, List<String> nameList,
    		List<String> primaryKeyList, List<String> isEmptyList) {
    	String dataSourceName = dataSource.getDataSourceName();
    	String curForeignTableName = getForeignTableName(dataSource, schemaName, tableName);
    	List<String> afterTypeList = getOracleTypeTransList(beforeTypeList);
    	List<String> nameAndTypeList = new ArrayList<>();
		for(int i = 0; i < nameList.size(); i++) {
			String tmp = quoteIdentifier(nameList.get(i).toLowerCase()) + " " + afterTypeList.get(i);
			if(primaryKeyList.get(i).equals("Y")) {
				tmp += " OPTIONS (key 'true')";
			}
			if (isEmptyList.get(i).equals("N")) {
				tmp += " NOT NULL";
			}
			nameAndTypeList.add(tmp);
		}
		String typeStr = String.join(",", nameAndTypeList);
		String sourceName = quoteIdentifier(dataSourceName.toLowerCase());
		String foreignTable = sourceName + "." + quoteIdentifier(curForeignTableName);
		String sql = "drop foreign table if exists " + foreignTable
                + ";create foreign table " + foreignTable + "(" + typeStr
                + ") server " + sourceName + " options(schema " + quoteLiteral(schemaName)
                + ",table " + quoteLiteral(tableName) + ");";
		
		return sql;
    }
    
    /**
     * Several keys contain spaces, for example "long raw" and "timestamp with time zone". They
     * match only because every parenthesized part is removed before lookup, not just the text from
     * the first "(".
     */
    public List<String> getOracleTypeTransList(List<String> beforeTypeList) {
    	 // 类型映射
	    Map<String, String> typeTransMap = Stream.of(new String[][]{
	    	{"dec", "dec"},
	    	{"numeric", "numeric"},
	    	{"interval year to month", "interval year to month"},
	    	{"interval day to second", "interval day to second"},
	    	{"date", "date"},
	    	{"timestamp", "timestamp"},
	    	{"timestamp with time zone", "timestamp with time zone"},
	    	{"timestamp with local time zone", "timestamp with time zone"},
	    	{"char", "character varying"},
	    	{"nchar", "character varying"},
	    	{"character", "character varying"},
	    	{"varchar", "character varying"},
	    	{"varchar2", "character varying"},
	    	{"nvarchar", "character varying"},
	    	{"nvarchar2", "character varying"},
	    	{"nchar varying", "character varying"},
	    	{"rowid", "character varying"},
	    	{"urowid", "character varying"},
	    	{"bfile", "character varying"},
	    	{"number", "integer"},
	    	{"decimal", "decimal"},
	    	{"smallint", "integer"},
	    	{"integer", "integer"},
	    	{"int", "integer"},
	    	{"float", "double precision"},
	    	{"binary_double", "double precision"},
	    	{"binary_float", "double precision"},
	    	{"real", "double precision"},
	    	{"long", "text"},
	    	{"clob", "text"},
	    	{"nclob", "text"},
	    	{"blob", "bytea"},
	    	{"blobraw", "bytea"},
	    	{"raw", "bytea"},
	    	{"long raw", "bytea"},
	    	{"xmltype", "xml"}
	    }).collect(Collectors.toMap(data -> data[0], data -> data[1]));
	    // 映射
	    List<String> afterTypeList = new ArrayList<>();
	    for(String each: beforeTypeList) {
	    	String lowerType = each.toLowerCase();
	    	// Removes every "(...)" group and trims, so "timestamp(6) with time zone" gives
	    	// "timestamp with time zone".
	    	String singleType = lowerType.replaceAll("\\(.*?\\)", "").trim();
	    	String typeLength = extractMessageByRegular(lowerType);
	    	String afterType = "";
	    	// number类型特殊处理，若number指定了非0的长度则认为表示的是小数，否则按整数处理
	    	if (singleType.equals("number") && typeLength != null && !typeLength.equals("") && !typeLength.equals("0")) {
	    		afterType = "decimal";
	    	} else {
	    		afterType = typeTransMap.getOrDefault(singleType, "character varying");
	    	}
	    	afterTypeList.add(afterType);
	    }
	    
	    return afterTypeList;
    }
    
    /**
     * Returns the text inside the first parenthesized group, for example "decimal(10,2)" gives
     * "10,2". The match is non-greedy, so "a(1)(2)" gives "1". Returns "" when there are no
     * parentheses, never null.
     */
    public static String extractMessageByRegular(String msg) {

        List<String> list = new ArrayList<>();
        Pattern p = Pattern.compile("\\(.*?\\)");
        Matcher m = p.matcher(msg);
        while (m.find()) {
            list.add(m.group().substring(1, m.group().length() - 1));
        }
        if (!list.isEmpty())
            return list.get(0);
        return "";
    }
    
    /**
     * Returns the text before the first "(", or the whole string when there is none. Nothing is
     * trimmed.
     */
    public static String extractMessageBeforeRegular(String msg) {
        int index = msg.indexOf("(");
        return index == -1 ? msg : msg.substring(0, index);
    }

    /**
     * Wraps the name in double quotes and doubles any embedded double quote, so a"b becomes
     * "a""b". Quoting preserves case, which is why callers lowercase first where a lowercase local
     * name is wanted.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Wraps the value in single quotes and doubles embedded single quotes, so O'Brien becomes
     * 'O''Brien'.
     */
    private static String quoteLiteral(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Any exception, whether from generating the SQL or from running it, is replaced by a message
     * asking to install the connection adapter for this source type. The original cause and its
     * message are not carried over.
     */
    @Transactional
    public void executeCreateDataSourceSql(DataSourceDO dataSource) {
        try {
            String tmp = metaModelService.getCreateDataSourceSql(dataSource);
            em.createNativeQuery(tmp).executeUpdate();
        } catch (Exception ignored) {
            throw new PlatformException(String.format("请安装%s类型的数据连接适配器", dataSource.getDataSourceType().getClassName()));
        }
    }

    /**
     * Same error handling as creation, applied to the SQL that changes an existing server
     * definition.
     */
    @Transactional
    public void executeUpdateDataSourceSql(DataSourceDO dataSource) {
        try {
            em.createNativeQuery(metaModelService.getUpdateDataSourceSql(dataSource)).executeUpdate();
        } catch (Exception ignored) {
            throw new PlatformException(String.format("请安装%s类型的数据连接适配器", dataSource.getDataSourceType().getClassName()));
        }
    }

    /**
     * Same error handling again, applied to the SQL that removes the server definition for this
     * data source.
     */
    @Transactional
    public void executeDeleteDataSourceSql(DataSourceDO dataSource) {
        try {
            em.createNativeQuery(metaModelService.getDeleteDataSourceSql(dataSource)).executeUpdate();
        } catch (Exception ignored) {
            throw new PlatformException(String.format("请安装%s类型的数据连接适配器", dataSource.getDataSourceType().getClassName()));
        }
    }


}
