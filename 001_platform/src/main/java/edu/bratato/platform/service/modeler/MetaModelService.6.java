package edu.bratato.platform.service.modeler;
import edu.bratato.platform.dao.modeler.IDataSourceDao;
import edu.bratato.platform.domain.dwf3s.valuetype.DataSourceType;
import edu.bratato.platform.domain.modeler.DataSourceDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.utils.UUIDGenerator;
import java.util.List;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestClientException;

@Service
public class MetaModelService {

    @PersistenceContext
    EntityManager em;

    @Autowired
    IDataSourceDao dataSourceDao;

    @Autowired
    DataIntegrateService dataIntegrateService;

    public String getCreateDataSourceSql(DataSourceDO dataSource) {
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

            case POSTGRESQL:
                sql += "create server " + dataSource.getDataSourceName()
                        + " foreign data wrapper postgres_fdw options (\n" + "	host '" + dataSource.getServerIp()
                        + "',port '" + dataSource.getServerPort() + "',dbname '" + dataSource.getDataBaseName() + "');\n"
                        + "create user mapping for postgres server " + dataSource.getDataSourceName() + " options(\n"
                        + "	user '" + dataSource.getUserName() + "',password '" + dataSource.getPassword() + "');";
                break;
            case MYSQL:
                sql += "create server " + dataSource.getDataSourceName()
                        + " foreign data wrapper mysql_fdw options (\n" + "	host '" + dataSource.getServerIp()
                        + "',port '" + dataSource.getServerPort() + "');\n"
                        + "create user mapping for postgres server " + dataSource.getDataSourceName() + " options(\n"
                        + "	username '" + dataSource.getUserName() + "',password '" + dataSource.getPassword()
                        + "');";
                break;

            case SQLSERVER:
                if (!dataSource.getDataBaseVersion().equals("2012") && !dataSource.getDataBaseVersion().equals("2014")
                        && !dataSource.getDataBaseVersion().equals("2016"))
                    throw new PlatformException(
                            String.format("目前不支持版本为%s的SQLSERVER数据源", dataSource.getDataBaseVersion()));
                String tds_version = "7.4";
                sql += "create server " + dataSource.getDataSourceName()
                        + " foreign data wrapper tds_fdw options (\n" + "	servername '" + dataSource.getServerIp()
                        + "',port '" + dataSource.getServerPort() + "',database '" + dataSource.getDataBaseName()
                        + "',tds_version '" + tds_version + "');\n" + "create user mapping for postgres server "
                        + dataSource.getDataSourceName() + " options(\n" + "	username '" + dataSource.getUserName()
                        + "',password '" + dataSource.getPassword() + "');";
                break;
            case ORACLE:
                sql += "create server " + dataSource.getDataSourceName()
                        + " foreign data wrapper oracle_fdw options (\n" + "	dbserver '" + dataSource.getServerIp()
                        + ":" + dataSource.getServerPort() + "/" + dataSource.getDataBaseName() + "');\n"
                        + "grant usage on foreign server " + dataSource.getDataSourceName() + " TO postgres;\n"
                        + "create user mapping for postgres server " + dataSource.getDataSourceName() + " options(\n"
                        + "	user '" + dataSource.getUserName() + "',password '" + dataSource.getPassword() + "');";
                break;
            case IOTDB:
                sql += "create server " + dataSource.getDataSourceName()
                        + " foreign data wrapper multicorn options (\n"
                        + "	wrapper 'IoTDB_fdw.IoTDBFDW', "
                        + "host'" + dataSource.getServerIp() + "', "
                        + "port '" + dataSource.getServerPort() + "', "
                        + "user'" + dataSource.getUserName() + "', "
                        + "password'" + dataSource.getPassword() + "', "
                        + "version'" + dataSource.getDataBaseVersion() + "');";
                break;

            default:
                throw new PlatformException(
                        String.format("目前不支持类型为%s的数据源", dataSource.getDataSourceType().getClassName()));
        }
        return sql;
    }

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
                        + dataSource.getServerIp() + "',set port '" + dataSource.getServerPort() + "',set dbname '"
                        + dataSource.getDataBaseName() + "');\n" + "alter user mapping for postgres server "
                        + dataSource.getDataSourceName() + " options(\n" + "	set user '" + dataSource.getUserName()
                        + "',set password '" + dataSource.getPassword() + "');";
                break;
            case MYSQL:
                sql += "alter server " + dataSource.getDataSourceName() + " options (\n" + "	set host '"
                        + dataSource.getServerIp() + "',set port '" + dataSource.getServerPort() + "');\n"
                        + "alter user mapping for postgres server " + dataSource.getDataSourceName() + " options(\n"
                        + "	set username '" + dataSource.getUserName() + "',set password '"
                        + dataSource.getPassword() + "');";
                break;

            case SQLSERVER:
                if (!dataSource.getDataBaseVersion().equals("2012") && !dataSource.getDataBaseVersion().equals("2014")
                        && !dataSource.getDataBaseVersion().equals("2016"))
                    throw new PlatformException(
                            String.format("目前不支持版本为%s的SQLSERVER数据源", dataSource.getDataBaseVersion()));
                String tds_version = "7.4";
                sql += "alter server " + dataSource.getDataSourceName() + " options (\n" + "	set servername '"
                        + dataSource.getServerIp() + "',set port '" + dataSource.getServerPort() + "',set database '"
                        + dataSource.getDataBaseName() + "',set tds_version '" + tds_version + "');\n"
                        + "alter user mapping for postgres server " + dataSource.getDataSourceName() + " options(\n"
                        + "	set username '" + dataSource.getUserName() + "',set password '"
                        + dataSource.getPassword() + "');";
                break;
            case ORACLE:
                sql += "alter server " + dataSource.getDataSourceName() + " options (\n" + "	set dbserver '"
                        + dataSource.getServerIp() + ":" + dataSource.getServerPort() + "/"
                        + dataSource.getDataBaseName() + "');\n" + "alter user mapping for postgres server "
                        + dataSource.getDataSourceName() + " options(\n" + "	set user '" + dataSource.getUserName()
                        + "',set password '" + dataSource.getPassword() + "');";

                break;
            case IOTDB:
                sql += "alter server " + dataSource.getDataSourceName()
                        + " options (\n" + "	set wrapper 'IoTDB_fdw.IoTDBFDW', "
                        + "set host'" + dataSource.getServerIp() + "', "
                        + "set port '" + dataSource.getServerPort() + "', "
                        + "set user'" + dataSource.getUserName() + "', "
                        + "set password'" + dataSource.getPassword() + "', "
                        + "set version'" + dataSource.getDataBaseVersion() + "');";

                break;
            default:
                throw new PlatformException(
                        String.format("目前不支持类型为%s的数据源", dataSource.getDataSourceType().getClassName()));
        }
        return sql;
    }

    public String getDeleteDataSourceSql(DataSourceDO dataSource) {
        String sql = "drop server if exists " + dataSource.getDataSourceName() + " CASCADE;\n"
                + "drop schema if exists " + dataSource.getDataSourceName() + " CASCADE;\n";
        return sql;
    }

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

            case POSTGRESQL:
            case MYSQL:
            case SQLSERVER:
                sql += "alter foreign table plt_default_detect_tables options("
                        + "set host'" + dataSource.getServerIp() + "', "
                        + "set port'" + dataSource.getServerPort() + "', "
                        + "set database'" + dataSource.getDataBaseName() + "', "
                        + "set user'" + dataSource.getUserName() + "', "
                        + "set password'" + dataSource.getPassword() + "', "
                        + "set type'" + dataSource.getDataSourceType().getPackageName() + "', "
                        + "set table'information_schema.tables', "
                        + "set version'" + dataSource.getDataBaseVersion() + "', "
                        + "set datasource_oid'" + dataSource.getOid() + "', "
                        + "set datasource_name '" + dataSource.getDataSourceName() + "');";
                break;
            case ORACLE:
                sql += "alter foreign table plt_default_detect_tables options("
                        + "set host'" + dataSource.getServerIp() + "', "
                        + "set port'" + dataSource.getServerPort() + "', "
                        + "set database'" + dataSource.getDataBaseName() + "', "
                        + "set user'" + dataSource.getUserName() + "', "
                        + "set password'" + dataSource.getPassword() + "', "
                        + "set type'" + dataSource.getDataSourceType().getPackageName() + "', "
                        + "set table'user_tables', "
                        + "set version'" + dataSource.getDataBaseVersion() + "', "
                        + "set datasource_oid'" + dataSource.getOid() + "', "
                        + "set datasource_name '" + dataSource.getDataSourceName() + "');";
                break;
            case IOTDB:
                sql += "alter foreign table plt_default_detect_tables options("
                        + "set host'" + dataSource.getServerIp() + "', "
                        + "set port'" + dataSource.getServerPort() + "', "
                        + "set database'" + dataSource.getDataBaseName() + "', "
                        + "set user'" + dataSource.getUserName() + "', "
                        + "set password'" + dataSource.getPassword() + "', "
                        + "set type'" + dataSource.getDataSourceType().getPackageName() + "', "
                        + "set version'" + dataSource.getDataBaseVersion() + "', "
                        + "set datasource_oid'" + dataSource.getOid() + "', "
                        + "set datasource_name '" + dataSource.getDataSourceName() + "');";
                break;
            default:
                throw new PlatformException(
                        String.format("目前不支持类型为%s的数据源", dataSource.getDataSourceType().getClassName()));
        }
        return sql;
    }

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
                        + "set host'" + dataSource.getServerIp() + "', "
                        + "set port'" + dataSource.getServerPort() + "', "
                        + "set database'" + dataSource.getDataBaseName() + "', "
                        + "set user'" + dataSource.getUserName() + "', "
                        + "set password'" + dataSource.getPassword() + "', "
                        + "set type'" + dataSource.getDataSourceType().getPackageName() + "', "
                        + "set table'information_schema.columns', "
                        + "set version'" + dataSource.getDataBaseVersion() + "', "
                        + "set datasource_oid'" + dataSource.getOid() + "', "
                        + "set datasource_name '" + dataSource.getDataSourceName() + "');";
                break;
            case ORACLE:
                sql += "alter foreign table plt_default_detect_columns options("
                        + "set host'" + dataSource.getServerIp() + "', "
                        + "set port'" + dataSource.getServerPort() + "', "
                        + "set database'" + dataSource.getDataBaseName() + "', "
                        + "set user'" + dataSource.getUserName() + "', "
                        + "set password'" + dataSource.getPassword() + "', "
                        + "set type'" + dataSource.getDataSourceType().getPackageName() + "', "
                        + "set table'user_tab_columns', "
                        + "set version'" + dataSource.getDataBaseVersion() + "', "
                        + "set datasource_oid'" + dataSource.getOid() + "', "
                        + "set datasource_name '" + dataSource.getDataSourceName() + "');";
                break;
            case IOTDB:
                sql += "alter foreign table plt_default_detect_columns options("
                        + "set host'" + dataSource.getServerIp() + "', "
                        + "set port'" + dataSource.getServerPort() + "', "
                        + "set database'" + dataSource.getDataBaseName() + "', "
                        + "set user'" + dataSource.getUserName() + "', "
                        + "set password'" + dataSource.getPassword() + "', "
                        + "set type'" + dataSource.getDataSourceType().getPackageName() + "', "
                        + "set version'" + dataSource.getDataBaseVersion() + "', "
                        + "set datasource_oid'" + dataSource.getOid() + "', "
                        + "set datasource_name '" + dataSource.getDataSourceName() + "');";
                break;
            default:
                throw new PlatformException(
                        String.format("目前不支持类型为%s的数据源", dataSource.getDataSourceType().getClassName()));
        }
        return sql;
    }

    @Transactional
    public void DataSourceWithNameCheck(DataSourceDO dataSource) {
        if (dataSource.getDataSourceName() == null)
            throw new RestClientException("数据源名称不能为null");
        if (dataSource.getDataSourceName().equals(""))
            throw new RestClientException("数据源名称不能为空串");
        Pattern p = Pattern.compile("[A-Za-z][A-Za-z0-9]*");
        if (p.matcher(dataSource.getDataSourceName()).matches() == false)
            throw new PlatformException("数据源名称不合法, 需满足下列Pattern: [A-Za-z][A-Za-z0-9]*");
    }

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
        if (!dataSources.isEmpty()) {
            PlatformException e = new PlatformException(
                    String.format("已存在名为%s的数据源", dataSource.getDataSourceName()));
            PlatformException.throwDupNameError(e);
        }
        //判断外部存储数据源名是否为undefined,若时随机生成一个名字
        if (dataSource.getDataSourceName().equals("undefined")) {
            String uuid = UUIDGenerator.getUUIDOf16();
            dataSource.setDataSourceName("db" + uuid);
        }
        decodePassword(dataSource);
        DataSourceDO res = dataSourceDao.createDataSource(dataSource, useOwnOid);
        dataIntegrateService.executeCreateDataSourceSql(dataSource);
        res.setPassword(null);
        em.detach(res);
        return res;
    }

    public boolean updateDataSource(DataSourceDO dataSource) {
        if (dataSource.getOid() == null) // NOTE: the dataSource object should have a oid
            throw new PlatformException("更新数据源时需填写oid");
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
        if (dataSources.size() > 1 || (!dataSources.isEmpty() && !dataSources.get(0).getOid().equals(dataSource.getOid())))
            throw new PlatformException(String.format("已存在名为%s的数据源", dataSource.getDataSourceName()));
        DataSourceDO oldDataSourceDO = dataSourceDao.getSchemaNDataSourceByOid(dataSource.getOid());
        if (dataSource.getPassword() != null) {
            decodePassword(dataSource);
        } else {
            dataSource.setPassword(oldDataSourceDO.getPassword());
        }
        if (!(oldDataSourceDO.getDataSourceType().equals(dataSource.getDataSourceType())))
            throw new PlatformException("不允许修改数据连接类型");
        if (dataSource.getDataSourceName().equals("undefined")) {
            String uuid = UUIDGenerator.getUUIDOf16();
            dataSource.setDataSourceName("db" + uuid);
            Boolean res = dataSourceDao.updateDataSource(dataSource);
            dataIntegrateService.executeCreateDataSourceSql(dataSource);
            return res;
        }
        if (!(oldDataSourceDO.getDataSourceName().equals(dataSource.getDataSourceName())))
            throw new PlatformException("不允许修改数据连接名称");
        Boolean res = dataSourceDao.updateDataSource(dataSource);
        dataIntegrateService.executeUpdateDataSourceSql(dataSource);
        return res;
    }

    public boolean deleteSchemaNDataSource(String oid, boolean cascade) {

        if (isSchemaNDataSource(oid))
            throw new PlatformException("异构数据源不允许删除");
        if (cascade) {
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

}
