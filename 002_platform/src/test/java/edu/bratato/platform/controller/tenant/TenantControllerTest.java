/*
 * Runs the tenant endpoints as the admin and checks PostgreSQL's catalog directly through
 * JdbcTemplate. A tenant's schemaState is 0 after create and 2 after schema-init. It becomes 1
 * once the model gains a class and returns to 2 after schema-sync, which also drops tables of
 * deleted classes. Duplicate names, bad updates and bad user lists are refused. A deleted tenant's
 * schema is renamed with a _deleted_ part rather than dropped, so each test drops those renamed
 * schemas at its end.
 */
package edu.bratato.platform.controller.tenant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.bratato.platform.ModellerTestBase;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Tenants, their schemas built from the model and kept in step through the transform log.
 */
class TenantControllerTest extends ModellerTestBase {

    /**
     * Used as the admin user's oid: editing a tenant's users with it lists a user named admin.
     */
    static final String ADMIN_OID = "9C92E891E9AE534DB685737DE467A9D0";

    @Autowired
    JdbcTemplate jdbc;

    /**
     * JUnit creates a new instance for each test method by default, so each test gets its own
     * suffix, and dropDeletedSchemas touches only that test's schemas.
     */
    final String sfx = UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    @Test
    void schemaInitAndSyncFollowTheModel() {
        String tok = adminToken();
        String tenant = "t" + sfx, schema = "ts_" + sfx;
        // The class exists before the tenant, so the init below has a class to build a table for.
        createClass("Ta" + sfx, tok);
        // The schema name is sent upper-case, while the catalog checks below look it up in lower
        // case.
        ResponseEntity<Map> created = post("tenants-create", Map.of("tenantName", tenant, "schemaName", schema.toUpperCase()), tok);
        assertTrue(ok(created));
        Integer id = (Integer) created.getBody().get("data");
        assertEquals(0, state(tenant, tok));

        assertTrue(ok(post("tenants/" + tenant + "/schema-init", null, tok)));
        // The table name is plt_ plus the zone plus the lower-cased class name.
        assertTrue(hasTable(schema, "plt_cus_ta" + sfx));
        assertEquals(2, state(tenant, tok));

        createClass("Tb" + sfx, tok);
        // Adding a class to the model puts this tenant's schema out of step (1) until schema-sync.
        assertEquals(1, state(tenant, tok));
        assertTrue(ok(post("tenants/" + tenant + "/schema-sync", null, tok)));
        assertTrue(hasTable(schema, "plt_cus_tb" + sfx));
        // a class deleted in the model is deleted from the tenant schema too
        assertTrue(ok(post("meta/classes-delete/Tb" + sfx, null, tok)));
        assertTrue(ok(post("tenants/" + tenant + "/schema-sync", null, tok)));
        // The sync drops the deleted class's table, and the state returns to 2.
        assertFalse(hasTable(schema, "plt_cus_tb" + sfx));
        assertEquals(2, state(tenant, tok));

        // users-edit takes the numeric id, not the tenant name.
        assertTrue(ok(post("tenants/" + id + "/users-edit", List.of(ADMIN_OID), tok)));
        List<Map> users = (List<Map>) get("tenants/" + id + "/users", tok).getBody().get("data");
        assertEquals("admin", users.get(0).get("name"));

        // Cleanup: deleting the tenant renames its schema, Ta is removed from the model, and the
        // renamed schemas are dropped.
        assertTrue(ok(post("tenants-delete/" + tenant, null, tok)));
        post("meta/classes-delete/Ta" + sfx, null, tok);
        dropDeletedSchemas();
    }

    @Test
    void duplicatesRefusedSchemasRenamedOnUpdateAndDelete() {
        String tok = adminToken();
        String a = "a" + sfx, b = "b" + sfx;
        Integer idA = (Integer) post("tenants-create", Map.of("tenantName", a, "schemaName", "sa_" + sfx), tok).getBody().get("data");
        Integer idB = (Integer) post("tenants-create", Map.of("tenantName", b, "schemaName", "sb_" + sfx), tok).getBody().get("data");
        // the same schema name in other case, the same tenant name, a schema that already exists
        assertFalse(ok(post("tenants-create", Map.of("tenantName", "c" + sfx, "schemaName", "SA_" + sfx), tok)));
        // The same tenant name is refused even with a new schema name.
        assertFalse(ok(post("tenants-create", Map.of("tenantName", a, "schemaName", "sc_" + sfx), tok)));
        // The schema public already exists in the database.
        assertFalse(ok(post("tenants-create", Map.of("tenantName", "c" + sfx, "schemaName", "public"), tok)));
        // None of the refused creates left a tenant named c plus suffix.
        assertNull(get("tenants/c" + sfx, tok).getBody().get("data"));

        assertTrue(ok(post("tenants/" + a + "/schema-init", null, tok)));
        // A second init of an initialized schema is refused, and b, never initialized, can't be
        // synced.
        assertFalse(ok(post("tenants/" + a + "/schema-init", null, tok)));
        assertFalse(ok(post("tenants/" + b + "/schema-sync", null, tok)));
        // Changing the schema name in an update renames the schema in the database, so the old
        // name is gone.
        assertTrue(ok(post("tenants-update", Map.of("id", idA, "tenantName", a, "schemaName", "sa2_" + sfx), tok)));
        assertTrue(hasSchema("sa2_" + sfx));
        assertFalse(hasSchema("sa_" + sfx));
        // b may not take a's tenant name.
        assertFalse(ok(post("tenants-update", Map.of("id", idB, "tenantName", a, "schemaName", "sb_" + sfx), tok)));

        // An unknown user oid and the same oid twice are both refused.
        assertFalse(ok(post("tenants/" + idB + "/users-edit", List.of("NO" + sfx), tok)));
        assertFalse(ok(post("tenants/" + idB + "/users-edit", List.of(ADMIN_OID, ADMIN_OID), tok)));

        assertTrue(ok(post("tenants-delete/" + a, null, tok)));
        assertFalse(hasSchema("sa2_" + sfx));
        // The schema survives under its name plus _deleted_ and a further suffix; exactly one such
        // schema must exist.
        assertEquals(1, jdbc.queryForObject("select count(*) from pg_namespace where nspname like ?", Integer.class,
                "sa2_" + sfx + "_deleted_%"));
        assertNull(get("tenants/" + a, tok).getBody().get("data"));
        // A tenant that is already deleted can't be deleted again.
        assertFalse(ok(post("tenants-delete/" + a, null, tok)));
        assertTrue(ok(post("tenants-delete/" + b, null, tok)));
        dropDeletedSchemas();
    }

    private void createClass(String name, String tok) {
        assertTrue(ok(post("meta/classes-create", List.of(Map.of("className", name, "displayName", name,
                "classCategory", "ItemClass", "zoneName", "cus", "parentClass", "IdItem")), tok)));
    }

    /**
     * Reads schemaState from the tenant's data; a missing tenant throws on the null map.
     */
    private int state(String tenant, String tok) {
        return (Integer) ((Map) get("tenants/" + tenant, tok).getBody().get("data")).get("schemaState");
    }

    /**
     * The success flag is checked along with the status, so a 200 answer with success false counts
     * as refused.
     */
    private static boolean ok(ResponseEntity<Map> r) {
        return r.getStatusCodeValue() == 200 && Boolean.TRUE.equals(r.getBody().get("success"));
    }

    private boolean hasSchema(String schema) {
        return jdbc.queryForObject("select count(*) from pg_namespace where nspname = ?", Integer.class, schema) > 0;
    }

    private boolean hasTable(String schema, String table) {
        return jdbc.queryForObject("select count(*) from information_schema.tables where table_schema = ? and table_name = ?",
                Integer.class, schema, table) > 0;
    }

    /**
     * Drops every schema whose name holds this instance's suffix followed by _deleted_, quoting
     * each name as pg_namespace gives it.
     */
    private void dropDeletedSchemas() {
        for (String s : jdbc.queryForList("select nspname from pg_namespace where nspname like ?", String.class, "%" + sfx + "_deleted_%")) {
            jdbc.execute("drop schema \"" + s + "\" cascade");
        }
    }
}
