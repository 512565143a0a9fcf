/*
 * Hibernate calls getConnection with the resolved tenant name and releaseConnection when the
 * session is done, and both paths take connections from the one injected DataSource. The schema is
 * looked up on the very connection that is handed out, so the SET applies to it. A tenant name
 * with no row leaves the connection on its default path instead of failing. A failed lookup closes
 * the connection before rethrowing, so the connection is not leaked.
 */
package edu.bratato.platform.tenants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.hibernate.engine.jdbc.connections.spi.MultiTenantConnectionProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 按租户切换 schema: 租户名 -> TenantDO.schemaName, 连接的 search_path 设为 "schema",public;
 * 无租户 ("") 时留在 public. 归还连接前恢复 search_path.
 * The schema name is read with plain JDBC: going through the EntityManager here would open another
 * tenant session and come back to this provider.
 */
@Component
public class SchemaConnectionProvider implements MultiTenantConnectionProvider {

    @Autowired
    DataSource dataSource;

    @Override
    public Connection getAnyConnection() throws SQLException {
        return dataSource.getConnection();
    }

    @Override
    public void releaseAnyConnection(Connection connection) throws SQLException {
        connection.close();
    }

    @Override
    public Connection getConnection(String tenantIdentifier) throws SQLException {
        Connection connection = getAnyConnection();
        if (tenantIdentifier == null || tenantIdentifier.isEmpty()) {
            return connection;
        }
        String schemaName = null;
        try (PreparedStatement ps = connection.prepareStatement(
                "select PLT_schemaName from PLT_TNT_Tenant where PLT_tenantName = ?")) {
            ps.setString(1, tenantIdentifier);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    schemaName = rs.getString(1);
                }
            }
            if (schemaName != null) {
                try (Statement st = connection.createStatement()) {
                    // The name is quoted as an identifier with embedded double quotes doubled,
                    // e.g. schema a"b becomes "a""b".
                    st.execute("SET search_path TO \"" + schemaName.replace("\"", "\"\"") + "\",public");
                }
            }
        } catch (SQLException e) {
            connection.close();
            throw e;
        }
        return connection;
    }

    @Override
    public void releaseConnection(String tenantIdentifier, Connection connection) throws SQLException {
        // The reset also runs on connections whose search_path was never set. The finally closes
        // the connection even if the reset fails.
        try (Statement st = connection.createStatement()) {
            st.execute("RESET search_path");
        } finally {
            connection.close();
        }
    }

    @Override
    public boolean supportsAggressiveRelease() {
        // Connections are not released between statements, so the search_path set at checkout
        // stays for the whole session.
        return false;
    }

    @Override
    public boolean isUnwrappableAs(Class unwrapType) {
        // Only this provider itself can be unwrapped, and unwrap throws ClassCastException for any
        // other type.
        return unwrapType.isInstance(this);
    }

    @Override
    public <T> T unwrap(Class<T> unwrapType) {
        return unwrapType.cast(this);
    }
}
