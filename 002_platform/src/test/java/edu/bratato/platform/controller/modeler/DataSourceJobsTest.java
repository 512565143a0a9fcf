/*
 * Checks data-source handling against a second PostgreSQL database on the same machine, in two
 * parts. The first is the modeller's registry of sources, browsed for schemas, tables and columns;
 * the second is the data service, which sets up postgres_fdw foreign servers and tables, with
 * external classes over them. Before each test, setUp makes that database and its tables if they
 * are missing. The helpers source, ok, data, oid and message build request bodies and read the
 * platform's response envelope, where success means a non-error status and a body code of 200.
 */
package edu.bratato.platform.controller.modeler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.bratato.platform.ModellerTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Data sources: registered POSTGRESQL/IOTDB sources and their browsing, and the data service's
 * postgres_fdw foreign tables and external classes over a table of another database on this machine.
 */
class DataSourceJobsTest extends ModellerTestBase {

    @Autowired
    JdbcTemplate jdbc;
    /**
     * Name of the test database, taken from the datasource.database setting; the other database's
     * name is this plus _ext.
     */
    @Value("${datasource.database}")
    String database;

    /**
     * Admin token, random name suffix and other-database name for the current test, all set in
     * setUp.
     */
    String token, sfx, ext;

    /** The other database: "<test database>_ext" with public.pumps (2 rows) and sales.orders. */
    @BeforeEach
    void setUp() throws Exception {
        token = adminToken();
        sfx = "x" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        ext = database + "_ext";
        // PostgreSQL's create database has no if-not-exists form, so pg_database is checked first.
        if (jdbc.queryForObject("select count(*) from pg_database where datname = ?", Integer.class, ext) == 0) {
            jdbc.execute("create database " + ext);
        }
        // jdbc works against the test database, but these tables must live in the ext database, so
        // a separate connection is opened to it.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + ext, "postgres", "");
             Statement s = c.createStatement()) {
            // if not exists and on conflict do nothing let this run before every test without
            // failing; pumps gets two rows whose flows add up to 12.5 + 7 = 19.5, which is checked
            // later through the foreign table.
            s.execute("create table if not exists pumps (id integer primary key, name varchar(40) not null, flow numeric(10,2));"
                    + "insert into pumps values (1, 'p1', 12.5), (2, 'p2', 7) on conflict do nothing;"
                    + "create schema if not exists sales; create table if not exists sales.orders (no bigint primary key)");
        }
    }

    @Test
    void registerBrowseUpdateAndDeleteSourcesAndTheirRules() {
        // For a registered source, the whole-database table list is qualified as schema.table,
        // while the per-schema listing gives bare table names.
        String pg = oid(post("meta/datasources-create", source("pg" + sfx, "POSTGRESQL", 5432), token));
        assertTrue(ok(get("meta/datasources-connection/" + pg, token)));
        assertEquals(List.of("public", "sales"), data(get("meta/datasources/" + pg + "/dbschema", token)));
        assertEquals(List.of("public.pumps", "sales.orders"), data(get("meta/datasources/" + pg + "/dbtables", token)));
        assertEquals(List.of("orders"), data(get("meta/datasources/" + pg + "/dbschema/sales/dbtables", token)));
        // The first column reported for pumps is id, and it is flagged as the primary key.
        assertEquals(true, ((List<Map>) data(get("meta/datasources/" + pg + "/dbtables/pumps/columns-details", token))).get(0).get("isPrimaryKey"));
        // Columns of a table in the platform's own database are listed by table name alone, with
        // no source oid.
        assertTrue(((List) data(get("meta/dbtables/plt_mdl_metadatasource/columns", token))).contains("plt_datasourcename"));

        // update without a password keeps the stored one
        Map upd = source("pg" + sfx, "POSTGRESQL", 5432);
        upd.put("oid", pg);
        upd.put("password", null);
        upd.put("description", "changed");
        assertTrue(ok(post("meta/datasources-update", upd, token)));
        // The values come back in select order: the changed description, and the password column
        // still reading postgres.
        assertEquals(List.of("changed", "postgres"), List.copyOf(jdbc.queryForMap(
                "select plt_description, plt_password from plt_mdl_metadatasource where plt_oid = ?", pg).values()));

        String iot = oid(post("meta/datasources-create", source("iot" + sfx, "IOTDB", 6667), token));
        assertTrue(ok(get("meta/datasources-connection/" + iot, token)));
        // Changing the port from 6667 to 1 makes the stored source unreachable, so the connection
        // check then answers with its connection-error message.
        upd = source("iot" + sfx, "IOTDB", 1);
        upd.put("oid", iot);
        assertTrue(ok(post("meta/datasources-update", upd, token)));
        assertTrue(message(get("meta/datasources-connection/" + iot, token)).contains("连接出错"));

        // A MySQL source is refused at create time, with a message naming the unsupported type.
        assertTrue(message(post("meta/datasources-create", source("my" + sfx, "MYSQL", 3306), token)).contains("目前不支持类型为MySQL的数据源"));
        // the programs' own database is shown without its password, like every other source
        assertNull(((Map) data(get("meta/datasources/undefined", token))).get("password"));
        // A second create with a name already in use is refused.
        assertTrue(message(post("meta/datasources-create", source("pg" + sfx, "POSTGRESQL", 5432), token)).contains("已存在名为"));
        assertTrue(ok(post("meta/datasources-delete/" + iot, null, token)));
        assertTrue(ok(post("meta/datasources-delete/" + pg, null, token)));
        // Deleting the same source a second time is refused with a not-exists message, and the
        // connection check answers the same way.
        assertTrue(message(post("meta/datasources-delete/" + pg, null, token)).contains("的数据源不存在"));
        assertTrue(message(get("meta/datasources-connection/" + pg, token)).contains("不存在"));
    }

    @Test
    void dataServiceMakesForeignTableAndExternalClass() throws Exception {
        // Runs the SQL script at stubs/detect-adapter/detect_adapter.sql on the test database
        // before the detect endpoints are called.
        jdbc.execute(Files.readString(Path.of("stubs/detect-adapter/detect_adapter.sql")));
        // Creating through the data service also registers a foreign server named after the
        // source, which is counted in pg_foreign_server.
        String name = "ds" + sfx, ds = oid(post("data-service/datasources-create", source(name, "POSTGRESQL", 5432), token));
        assertEquals(1, count("select count(*) from pg_foreign_server where srvname = ?", name));
        assertTrue(((List<Map>) data(get("data-service/datasources-detect-tables/" + ds, token))).stream()
                .anyMatch(t -> "sales".equals(t.get("tableSchema")) && "orders".equals(t.get("tableName"))));
        List<Map> cols = (List<Map>) data(get("data-service/datasources-detect-columns/" + ds + "?schemaName=public&tableName=pumps", token));
        // The expected values for id are type integer, isNullable N and isPrimaryKey Y; the 3 is
        // the number of columns in pumps: id, name and flow.
        assertEquals(List.of("id", "integer", "N", "Y", 3), List.of(cols.get(0).get("columnName"), cols.get(0).get("dataType"),
                cols.get(0).get("isNullable"), cols.get(0).get("isPrimaryKey"), cols.size()));

        // datasources-check answers a class template for the table. zoneName is the source name, a
        // dot, then schema_table, for example dsx1234abcd.public_pumps, and primaryKey is id.
        // After the check the foreign table can be queried under that name, giving the 19.5 sum.
        Map cls = (Map) data(get("data-service/datasources-check/" + ds + "/schema/public/table/pumps", token));
        assertEquals(List.of(name + ".public_pumps", "id"), List.of(cls.get("zoneName"), cls.get("primaryKey")));
        assertEquals(19.5, jdbc.queryForObject("select sum(flow) from " + name + ".public_pumps", Double.class));
        // An unknown table is answered with a message that names it.
        assertTrue(message(get("data-service/datasources-check/" + ds + "/schema/public/table/nosuch", token)).contains("不存在名为nosuch"));

        // the external class over the foreign table reads its columns
        String pump = "ExtPump" + sfx;
        // The check answer is reused as the class body. packagePath holds JSON keyed by the source
        // oid followed by __attributes and lists the columns to take, here id and name, which then
        // come back as the class's attributes.
        cls.putAll(Map.of("className", pump, "displayName", pump, "parentClass", "IdItem", "classCategory", "ExternalItemClass",
                "packagePath", "{\"" + cls.get("dataSourceOid") + "__attributes\":[\"id\",\"name\"]}"));
        assertTrue(ok(post("meta/entities-create", List.of(cls), token)));
        assertEquals(pump, ((List<Map>) data(get("data-service/entities-external/datasource/" + ds + "/schema/public/table/pumps", token))).get(0).get("className"));
        assertEquals(List.of("id", "name"), ((List<Map>) ((Map) data(get("meta/classes/" + pump, token))).get("attributes"))
                .stream().map(a -> a.get("attributeName")).toList());
        assertTrue(ok(post("meta/classes-delete/" + pump, null, token)));

        // Setting serverIp to localhost rewrites the foreign server, whose srvoptions then include
        // host=localhost.
        Map upd = source(name, "POSTGRESQL", 5432);
        upd.putAll(Map.of("oid", ds, "serverIp", "localhost"));
        assertTrue(ok(post("data-service/datasources-update", upd, token)));
        assertEquals(1, count("select count(*) from pg_foreign_server where srvname = ? and 'host=localhost' = any(srvoptions)", name));
        // wrappers that are not installed answer with the code's message
        assertTrue(message(post("data-service/datasources-create", source("ora" + sfx, "ORACLE", 1521), token)).contains("请安装Oracle类型的数据连接适配器"));
        // queryForObject needs exactly one row, so this expects the refused create to have left a
        // registry row by that name; that row is then deleted, and the result is not asserted.
        post("data-service/datasources-delete/" + jdbc.queryForObject("select plt_oid from plt_mdl_metadatasource where plt_datasourcename = ?", String.class, "ora" + sfx), null, token);

        assertTrue(ok(post("data-service/datasources-delete/" + ds, null, token)));
        // Deleting the data-service source drops the schema named after it.
        assertEquals(0, count("select count(*) from pg_namespace where nspname = ?", name));
    }

    private Map source(String name, String type, int port) {
        Map<String, Object> m = new HashMap<>(Map.of("dataSourceName", name, "dataSourceType", type, "serverIp", "127.0.0.1",
                "serverPort", port, "dataBaseName", ext));
        m.put("userName", type.equals("IOTDB") ? "root" : "postgres");
        m.put("password", wirePassword(type.equals("IOTDB") ? "root" : "postgres"));
        return m;
    }

    private int count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }

    private static boolean ok(ResponseEntity<Map> resp) {
        // All three conditions must hold: no error status, a body present, and a body code equal
        // to 200. Calling equals on Integer.valueOf(200) also copes with a missing code.
        return !resp.getStatusCode().isError() && resp.getBody() != null && Integer.valueOf(200).equals(resp.getBody().get("code"));
    }

    /**
     * Unless ok holds, fails with the body text as the message; otherwise it returns data.
     */
    private static Object data(ResponseEntity<Map> resp) {
        assertTrue(ok(resp), String.valueOf(resp.getBody()));
        return resp.getBody().get("data");
    }

    private static String oid(ResponseEntity<Map> resp) {
        return (String) ((Map) data(resp)).get("oid");
    }

    /**
     * Asserts that the response was not ok, then returns the body's message as text; a missing
     * message reads as the string null.
     */
    private static String message(ResponseEntity<Map> resp) {
        assertTrue(!ok(resp), String.valueOf(resp.getBody()));
        return String.valueOf(resp.getBody().get("message"));
    }
}
