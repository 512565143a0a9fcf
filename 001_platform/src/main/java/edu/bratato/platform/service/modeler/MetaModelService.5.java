package edu.bratato.platform.service.modeler;
import edu.bratato.platform.dao.dwf3s.DataSourceConfig;
import edu.bratato.platform.dao.dwf3s.DataSourceUtils;
import edu.bratato.platform.dao.modeler.IDataSourceDao;
import edu.bratato.platform.dao.modeler.IMetaDataSourceDao;
import edu.bratato.platform.dao.modeler.IMetaResourceDao;
import edu.bratato.platform.domain.dwf3s.ColumnSchema;
import edu.bratato.platform.domain.dwf3s.DataSchema;
import edu.bratato.platform.domain.dwf3s.valuetype.DataSourceType;
import edu.bratato.platform.domain.modeler.DataSourceDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.MetaDataSourceDO;
import edu.bratato.platform.domain.modeler.valuetype.AttributeValueType;
import edu.bratato.platform.exception.PlatformException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MetaModelService {

    @PersistenceContext
    EntityManager em;

    @Autowired
    IMetaDataSourceDao metaDataSourceDao;

    @Autowired
    IDataSourceDao dataSourceDao;

    @Autowired
    IMetaResourceDao metaResourceDao;

    @Autowired
    DataSourceConfig dataSourceConfig;


    /**
     * Splits an optional schema prefix at the first dot and otherwise assumes "public". For
     * example, "sales.orders" queries schema "sales" and table "orders", and "sales.orders.v2"
     * gives schema "sales" and table "orders.v2".
     */
    public DataSchema getExtTableSchemaOfSchemaNDataSource(String dataSourceOid, String tableName) {
        String schemaName = "public";
        if (tableName.contains(".")) {
            schemaName = tableName.substring(0, tableName.indexOf("."));
            tableName = tableName.substring(tableName.indexOf(".") + 1);
        }
        // The lookup sits outside the try, so an unknown oid surfaces with its own message rather
        // than as a connection error.
        DataSourceDO dataSource = getSchemaNDataSourceByOid(dataSourceOid);
        MetaDataSourceDO dataSourceAfterTrans = dsdTomdsd(dataSource);
        try {
            String sql = this.getExtTableSchemaSql(true);
            List<Object[]> results = em.createNativeQuery(sql)
                    .setParameter("tableName", Matcher.quoteReplacement(tableName))
                    .setParameter("schemaName", schemaName)
                    .getResultList();
            List<ColumnSchema> csList = new ArrayList<>();
            // Each row is read by position: 1 is the column name, 2 the type name, 3 the not-null
            // flag, 4 the remark, 5 primary key, 6 default, 7 length and 8 identity. Index 0 is
            // not read. A null in the Boolean positions fails on unboxing and is reported by the
            // catch below.
            for (Object[] line : results) {
                ColumnSchema cs = new ColumnSchema();
                String columnName = (String)line[1];
                cs.setColumnName(columnName);
                String typ = (String)line[2];
                // The UUID check ignores case, so "uuid" and "UUID" are treated alike. A null type
                // name gives false instead of failing here.
                AttributeValueType attributeValueType = AttributeValueType.convertType(typ, typ!= null && "UUID".equals(typ.toUpperCase()));
                cs.setAttributeValueType(attributeValueType);
                // The query reports not-null, so the flag is inverted for setNull.
                cs.setNull(!(Boolean)line[3]);
                if (line[4] != null) {
                    cs.setRemark((String)line[4]);
                }
                cs.setPrimaryKey((Boolean)line[5]);
                cs.setDefaultValue((String)line[6]);
                // The length is derived from the mapped value type, not copied straight from the
                // row.
                cs.setLength(AttributeValueType.getLengthByType(attributeValueType, (Integer)line[7]));
                cs.setIdentity((Boolean)line[8]);
                csList.add(cs);
            }
            DataSchema ds = new DataSchema();
            ds.setDataSource(dataSourceAfterTrans);
            ds.setTableName(tableName);
            ds.setColumnSchemaList(csList);
            // This exception is thrown inside the try, so the catch below rethrows it with its
            // text inside the connection-error message.
            if (ds.getColumnSchemaList().isEmpty()) {
                throw new PlatformException("数据源" + dataSource.getDataSourceName() + "中不存在名为" + tableName + "的数据表或表中不存在任何属性");
            }
            return ds;
        } catch (Exception e) {
            throw new PlatformException(String.format("数据源'%s'连接出错：%s", dataSource.getDataSourceName(), e.getMessage()));
        }
    }


    public MetaDataSourceDO getDataSourceByOid(String dataSourceOid) {
        return getDataSourceByOid(dataSourceOid, true);
    }

    /**
     * The default oid is answered from configuration before the existence check, so it never needs
     * a stored record.
     */
    public MetaDataSourceDO getDataSourceByOid(String dataSourceOid, boolean withPassword) {
        try {
            if (isDefaultDataSource(dataSourceOid)) {
                return getDefaultDataSource();
            }
            if (!hasDataSource(dataSourceOid)) {
                throw new PlatformException("数据源" + dataSourceOid + "不存在");
            }
            MetaDataSourceDO dataSource = em.find(MetaDataSourceDO.class, dataSourceOid);
            if (dataSource == null) {
                throw new PlatformException("外部数据源" + dataSourceOid + "连接异常");
            }
            if (!withPassword) {
                // Detaching first keeps the cleared password from being written back to the stored
                // record when the persistence context flushes.
                em.detach(dataSource);
                dataSource.setPassword(null);
            }
            return dataSource;
        } catch (Exception e) {
            // Every failure, including the PlatformExceptions thrown above, is wrapped once more
            // here.
            throw new PlatformException(e);
        }
    }

    public DataSourceDO getSchemaNDataSourceByOid(String dataSourceOid) {
        return getSchemaNDataSourceByOid(dataSourceOid, true);
    }

    public DataSourceDO getSchemaNDataSourceByOid(String dataSourceOid, boolean withPassword) {
        try {
            if (isDefaultDataSource(dataSourceOid)) {
                // The default source is built as a MetaDataSourceDO and copied field by field into
                // the other type.
                return mdsdTodsd(getDefaultDataSource());
            }
            if (!dataSourceDao.hasSchemaNDataSource(dataSourceOid)) {
                throw new PlatformException("数据源" + dataSourceOid + "不存在");
            }
            DataSourceDO dataSource = em.find(DataSourceDO.class, dataSourceOid);
            if (dataSource == null) {
                throw new PlatformException("外部数据源" + dataSourceOid + "连接异常");
            }
            if (!withPassword) {
                // Detaching first keeps the cleared password from being written back to the stored
                // record.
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

    public List<String> getTables(String name, Boolean withDeletedTables) {
        return metaResourceDao.getTables(name, withDeletedTables);
    }

    public List<String> getTableColumns(String tableName) {
        return metaResourceDao.getTableColumns(tableName);
    }


    public void getDataSourceConnectionStateByOid(String oid) {

        MetaDataSourceDO dataSource = getDataSourceByOid(oid);
        getDataSourceConnectionStateByDataSource(dataSource);
    }

    /**
     * Only IOTDB gets its own check here. Every other type goes to the PostgreSQL check, which
     * throws a type error instead of returning false for types that are not POSTGRESQL.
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
     * This overload also routes MySQL, Oracle and SQL Server to their own checks. Remaining types
     * fall through to the PostgreSQL-only check.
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

    public Boolean getIotdbConnectionState(MetaDataSourceDO metaDataSourceDO) {
        try {
            // A missing driver class raises ClassNotFoundException, which is caught and reported
            // as a failed connection.
            Class.forName("org.apache.iotdb.jdbc.IoTDBDriver");
            String iotdbUrl = String.format("jdbc:iotdb://%s:%s/", metaDataSourceDO.getServerIp(), metaDataSourceDO.getServerPort());
            // The connection only proves reachability and login, so it is closed at once.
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

    public Boolean getSqlServerConnectionState(DataSourceDO dataSource) {
        try {
            // User name and password go into the URL, and no driver class is loaded explicitly.
            // The driver must already be registered with DriverManager.
            String mssqlUrl = String.format("jdbc:sqlserver://%s:%s;databaseName=%s;user=%s;password=%s;", dataSource.getServerIp(), dataSource.getServerPort(), dataSource.getDataBaseName(), dataSource.getUserName(), dataSource.getPassword());
            Connection connection = DriverManager.getConnection(mssqlUrl);
            connection.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private Boolean getDataSourceConnectionState(MetaDataSourceDO dataSource) {
        // This type check sits outside the try, so a wrong type propagates as an exception instead
        // of a false result.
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
     * Only IOTDB and POSTGRESQL sources can be created. Names must be unique across all stored
     * sources.
     */
    public MetaDataSourceDO createDataSource(MetaDataSourceDO metaDataSource, boolean useOwnOid) {
        checkNameLength(metaDataSource);
        if (!metaDataSource.getDataSourceType().equals(DataSourceType.IOTDB) &&
                !metaDataSource.getDataSourceType().equals(DataSourceType.POSTGRESQL)) {
            throw new PlatformException(String.format("目前不支持类型为%s的数据源", metaDataSource.getDataSourceType().getClassName()));
        }
        List<MetaDataSourceDO> dataSources = metaDataSourceDao.getMetaDataSourcesByName(metaDataSource.getDataSourceName());
        if (!dataSources.isEmpty()) {
            PlatformException e = new PlatformException(String.format("已存在名为%s的数据源", metaDataSource.getDataSourceName()));
            PlatformException.throwDupNameError(e);
        }

        // The password passes through decodePassword before it is persisted.
        decodePassword(metaDataSource);
        MetaDataSourceDO res = metaDataSourceDao.createDataSource(metaDataSource, useOwnOid);
        // Detaching keeps the stored password intact while the returned copy has it cleared.
        em.detach(res);
        res.setPassword(null);
        return res;
    }

    public boolean updateDataSource(MetaDataSourceDO metaDataSource) {
        if (metaDataSource.getOid() == null) {
            throw new PlatformException("更新数据源时需填写oid");
        }
        checkNameLength(metaDataSource);
        // The same type restriction as creation applies, so an update cannot switch a source to an
        // unsupported type.
        if (!DataSourceType.IOTDB.equals(metaDataSource.getDataSourceType()) && !DataSourceType.POSTGRESQL.equals(metaDataSource.getDataSourceType())) {
            throw new PlatformException(String.format("目前不支持类型为%s的数据源", metaDataSource.getDataSourceType().getClassName()));
        }
        if (!hasDataSource(metaDataSource.getOid())) {
            throw new PlatformException("oid为" + metaDataSource.getOid() + "的数据源不存在");
        }
        List<MetaDataSourceDO> dataSources = metaDataSourceDao.getMetaDataSourcesByName(metaDataSource.getDataSourceName());
        // The name check allows at most one match, and that match must be the record being
        // updated. A source may keep its own name, but two matches, or one match with another oid,
        // are rejected.
        if (dataSources.size() > 1 || !(dataSources.isEmpty() || dataSources.get(0).getOid().equals(metaDataSource.getOid()))) {
            throw new PlatformException(String.format("已存在名为%s的数据源", metaDataSource.getDataSourceName()));
        }

        MetaDataSourceDO oldMetaDataSourceDO = getMetaDataSourceByOid(metaDataSource.getOid());
        // A null password means keep the stored one. A non-null password is treated like a new one
        // and goes through decodePassword.
        if (metaDataSource.getPassword() != null) {
            decodePassword(metaDataSource);
        } else {
            metaDataSource.setPassword(oldMetaDataSourceDO.getPassword());
        }
        return metaDataSourceDao.updateDataSource(metaDataSource);
    }

    public boolean deleteDataSource(String oid, boolean cascade) {
        // With cascade set, every class bound to this source is removed through
        // deleteClassAndTransform before the source itself.
        if (cascade) {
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

    public List<MetaDataSourceDO> getAllDataSources(boolean withPassword) {
        List<MetaDataSourceDO> res = metaDataSourceDao.getAllDataSources();
        if (!withPassword) {
            for (MetaDataSourceDO each : res) {
                // Each entity is detached before its password is cleared, so the stored passwords
                // are left as they are.
                em.detach(each);
                each.setPassword(null);
            }
        }
        return res;
    }

    /**
     * A fresh instance is built from configuration on each call. It has no oid, is always
     * POSTGRESQL and carries the configured password.
     */
    private MetaDataSourceDO getDefaultDataSource() {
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
     * Copies every field, including oid and password, into a new object. Changes to the result do
     * not touch the source entity.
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
     * Mirror of dsdTomdsd. The password is copied as well, so callers must clear it themselves if
     * it should not leave the service.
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

}
