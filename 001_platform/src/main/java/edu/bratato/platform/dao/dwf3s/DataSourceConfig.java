/*
 * Spring component whose fields are injected from property placeholders. The host, port and
 * database come from datasource.* keys, and the user and password come from spring.datasource.*
 * keys.
 */
package edu.bratato.platform.dao.dwf3s;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 平台自身(默认PG)数据源的连接配置, 取自application.properties.
 */
@Component
public class DataSourceConfig {

    @Value("${datasource.ip}")
    private String datasourceIp;

    /**
     * The text value is converted to Integer. A missing key or a non-numeric value makes bean
     * creation fail at startup.
     */
    @Value("${datasource.port}")
    private Integer datasourcePort;

    @Value("${datasource.database}")
    private String datasourceDatabase;

    @Value("${spring.datasource.username}")
    private String datasourceUsername;

    @Value("${spring.datasource.password}")
    private String datasourcePassword;

    public String getDatasourceIp() {
        return datasourceIp;
    }

    public Integer getDatasourcePort() {
        return datasourcePort;
    }

    public String getDatasourceDatabase() {
        return datasourceDatabase;
    }

    public String getDatasourceUsername() {
        return datasourceUsername;
    }

    public String getDatasourcePassword() {
        return datasourcePassword;
    }
}
