/*
 * Opens JDBC connections to external data sources, runs paged and counting queries, and reads
 * primary-key details from a table schema. PostgreSQL and MySQL connections go through connect,
 * which builds the URL and Properties, loads the driver and throws PlatformException on any
 * failure. IoTDB has its own path that logs the error and returns null instead. The query helpers
 * only use the Statement passed in; the caller creates, reuses and closes the statements and
 * connections.
 */
package edu.bratato.platform.dao.dwf3s;

import edu.bratato.platform.domain.dwf3s.ColumnSchema;
import edu.bratato.platform.domain.dwf3s.DataSchema;
import edu.bratato.platform.domain.dwf3s.valuetype.DataSourceType;
import edu.bratato.platform.domain.modeler.DataSourceDO;
import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaDataSourceDO;
import edu.bratato.platform.domain.modeler.valuetype.AttributeValueType;
import edu.bratato.platform.exception.PlatformException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 外部数据源(POSTGRESQL, MYSQL, IOTDB)的JDBC工具方法.
 * 取得的连接由调用方负责关闭.
 */
public class DataSourceUtils {

    /**
     * Used only where errors are swallowed: the IoTDB connection and closeConnection.
     */
    private static final Logger logger = LoggerFactory.getLogger(DataSourceUtils.class);

    private static final String POSTGRESQL_DRIVER = "org.postgresql.Driver";
    private static final String MYSQL_DRIVER = "com.mysql.jdbc.Driver";
    private static final String IOTDB_DRIVER = "org.apache.iotdb.jdbc.IoTDBDriver";

    private DataSourceUtils() {
    }

    /**
     * 连接POSTGRESQL或MYSQL数据源; 其他类型或连接失败抛出PlatformException.
     */
    public static Connection getDataSourceConnection(MetaDataSourceDO dataSource) {
        // Delegates with a null schema, so no currentSchema property is set.
        return getDataSourceConnection(dataSource, null);
    }

    /**
     * 同上, 对POSTGRESQL把schema设为连接的当前模式(currentSchema); schema为空时不设置.
     */
    public static Connection getDataSourceConnection(MetaDataSourceDO dataSource, String schema) {
        // Checked before any getter call, so a missing record produces a clear PlatformException
        // rather than a NullPointerException.
        if (dataSource == null) {
            throw new PlatformException("数据源不存在");
        }
        return connect(dataSource.getDataSourceName(), dataSource.getDataSourceType(), dataSource.getServerIp(),
                dataSource.getServerPort(), dataSource.getDataBaseName(), dataSource.getUserName(),
                dataSource.getPassword(), schema);
    }

    /**
     * The same connection path for DataSourceDO records, which never sets a schema.
     */
    public static Connection getDataSourceConnection(DataSourceDO dataSource) {
        if (dataSource == null) {
            throw new PlatformException("数据源不存在");
        }
        return connect(dataSource.getDataSourceName(), dataSource.getDataSourceType(), dataSource.getServerIp(),
                dataSource.getServerPort(), dataSource.getDataBaseName(), dataSource.getUserName(),
                dataSource.getPassword(), null);
    }

    private static Connection connect(String name, DataSourceType type, String ip, Object port, String database,
                                      String user, String password, String schema) {
        String url;
        String driver;
        Properties props = new Properties();
        // Null credentials are left out rather than set, because Properties is a Hashtable and
        // rejects null values.
        if (user != null) {
            props.setProperty("user", user);
        }
        if (password != null) {
            props.setProperty("password", password);
        }
        if (type == DataSourceType.POSTGRESQL) {
            driver = POSTGRESQL_DRIVER;
            url = "jdbc:postgresql://" + ip + ":" + port + "/" + database;
            // An empty schema is treated the same as null, so the server's default search path
            // applies.
            if (schema != null && !schema.isEmpty()) {
                props.setProperty("currentSchema", schema);
            }
        } else if (type == DataSourceType.MYSQL) {
            driver = MYSQL_DRIVER;
            url = "jdbc:mysql://" + ip + ":" + port + "/" + database;
        } else {
            // Any other type, including null, is rejected here before a driver is loaded.
            throw new PlatformException(String.format("数据源'%s'的类型%s不支持JDBC连接", name, type));
        }
        try {
            // Loading the class registers the driver with DriverManager. If the class is absent,
            // the result is a PlatformException that names the data source and the driver.
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            throw new PlatformException(String.format("数据源'%s'的驱动%s不存在", name, driver), e);
        }
        try {
            return DriverManager.getConnection(url, props);
        } catch (SQLException e) {
            // The driver's message is copied into the PlatformException, and the SQLException is
            // kept as its cause.
            throw new PlatformException(String.format("数据源'%s'连接失败: %s", name, e.getMessage()), e);
        }
    }

    /**
     * 连接IoTDB数据源(jdbc:iotdb://ip:port/). 失败时返回null.
     */
    public static Connection getIotdbConnection(MetaDataSourceDO dataSource) {
        // Unlike the other connect methods, this one returns null both for a null record and for
        // any failure, so callers must check the result for null.
        if (dataSource == null) {
            return null;
        }
        try {
            Class.forName(IOTDB_DRIVER);
            // The URL ends after the port and has no database part.
            String url = "jdbc:iotdb://" + dataSource.getServerIp() + ":" + dataSource.getServerPort() + "/";
            return DriverManager.getConnection(url, dataSource.getUserName(), dataSource.getPassword());
        } catch (Exception e) {
            logger.error("IoTDB数据源'{}'连接失败: {}", dataSource.getDataSourceName(), e.getMessage());
            return null;
        }
    }

    /**
     * 关闭连接; null或已关闭的连接被忽略, 关闭时的错误只记录日志.
     */
    public static void closeConnection(Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            // Checking isClosed first avoids calling close on a connection that is already closed.
            if (!connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            logger.error("关闭连接失败: {}", e.getMessage());
        }
    }

    /**
     * Runs the SQL unchanged. The caller closes the returned ResultSet.
     */
    public static ResultSet getResultSetBySql(Statement statement, String sql) throws SQLException {
        return statement.executeQuery(sql);
    }

    /**
     * 分页查询: 跳过前startIndex行, 最多返回rowsNumber行. 两者为null或不大于0时不限制.
     * 只用statement自身的maxRows和游标实现, 不改写sql.
     */
    public static ResultSet getResultSetBySql(Statement statement, String sql, Integer rowsNumber, Integer startIndex)
            throws SQLException {
        // A null or non-positive startIndex means no rows are skipped.
        int skip = startIndex != null && startIndex > 0 ? startIndex : 0;
        if (rowsNumber != null && rowsNumber > 0) {
            // The sum is computed as a long so that large inputs cannot overflow int. A result
            // above Integer.MAX_VALUE becomes 0, which JDBC treats as no limit. Example:
            // startIndex 20 and rowsNumber 10 give maxRows 30; 20 rows are then skipped, leaving
            // at most 10.
            long maxRows = (long) skip + rowsNumber;
            // The limit stays on the Statement, so later queries run through the same Statement
            // inherit it.
            statement.setMaxRows(maxRows > Integer.MAX_VALUE ? 0 : (int) maxRows);
        }
        ResultSet resultSet = statement.executeQuery(sql);
        // The loop stops early when the result is shorter than skip. With skip 20 and only 15
        // rows, the returned set has no rows left.
        for (int i = 0; i < skip && resultSet.next(); i++) {
            // 跳过前skip行
        }
        return resultSet;
    }

    /**
     * 查询结果的行数: select count(*) from (sql).
     */
    public static int getCountBySql(Statement statement, String sql) throws SQLException {
        // Trailing semicolons are removed so that the SQL can sit inside a subquery. "select 1 ;
        // ;" becomes "select 1".
        String inner = sql.trim();
        while (inner.endsWith(";")) {
            inner = inner.substring(0, inner.length() - 1).trim();
        }
        // The derived table gets an alias, which MySQL needs for a subquery in FROM. Only the
        // ResultSet is closed here; the Statement stays open.
        try (ResultSet resultSet = statement.executeQuery("select count(*) from (" + inner + ") count_subquery")) {
            // An empty result gives 0. getInt reads the count as an int.
            return resultSet.next() ? resultSet.getInt(1) : 0;
        }
    }

    /**
     * 表的主键列名(有多个时取第一个); 没有主键时返回null.
     */
    public static String getPrimaryKeyName(DataSchema dataSchema) {
        // Returns the first flagged column in list order, so a composite key yields only its first
        // column.
        if (dataSchema == null || dataSchema.getColumnSchemaList() == null) {
            return null;
        }
        for (ColumnSchema columnSchema : dataSchema.getColumnSchemaList()) {
            if (columnSchema.isPrimaryKey()) {
                return columnSchema.getColumnName();
            }
        }
        return null;
    }

    /**
     * 名为primaryKey的列的属性值类型; 该列不存在时返回null.
     */
    public static AttributeValueType getPrimaryKeyType(DataSchema dataSchema, String primaryKey) {
        // Matching is exact and case-sensitive, through findColumn.
        ColumnSchema columnSchema = findColumn(dataSchema, primaryKey);
        return columnSchema == null ? null : columnSchema.getAttributeValueType();
    }

    /**
     * 类上设置的主键primaryKey在表中对应的列, 转为MetaAttributeDO; 表中没有该列时返回空列表.
     */
    public static List<MetaAttributeDO> getOriBandedPrimaryKey(DataSchema dataSchema, String primaryKey) {
        // The list holds at most one element. It is empty when the column is absent or when either
        // argument is null.
        List<MetaAttributeDO> result = new ArrayList<>();
        ColumnSchema columnSchema = findColumn(dataSchema, primaryKey);
        if (columnSchema != null) {
            MetaAttributeDO metaAttributeDO = new MetaAttributeDO();
            metaAttributeDO.setAttributeName(columnSchema.getColumnName());
            // Both the id and the attribute name are set to the column name.
            metaAttributeDO.setId(columnSchema.getColumnName());
            // The value type is stored as the enum's toString text, or null when the column has no
            // mapped type.
            metaAttributeDO.setValueType(columnSchema.getAttributeValueType() == null ? null
                    : columnSchema.getAttributeValueType().toString());
            metaAttributeDO.setNullable(columnSchema.isNull());
            metaAttributeDO.setIsPrimaryKey(columnSchema.isPrimaryKey());
            metaAttributeDO.setIsIdentity(columnSchema.isIdentity());
            metaAttributeDO.setValueLength(columnSchema.getLength());
            result.add(metaAttributeDO);
        }
        return result;
    }

    private static ColumnSchema findColumn(DataSchema dataSchema, String columnName) {
        // Returns null for any missing input instead of throwing.
        if (dataSchema == null || dataSchema.getColumnSchemaList() == null || columnName == null) {
            return null;
        }
        for (ColumnSchema columnSchema : dataSchema.getColumnSchemaList()) {
            if (columnName.equals(columnSchema.getColumnName())) {
                return columnSchema;
            }
        }
        return null;
    }
}
