/*
 * Drives the modeller's class, attribute and relation endpoints as admin and checks both the
 * answers and their effects in PostgreSQL: metadata rows in the plt_mdl_ tables, object tables in
 * pg_tables and columns in information_schema. signIn gives each test a fresh token and name
 * suffix, so names don't clash between runs. A call counts as refused on an error status or a body
 * code other than 200, and data asserts the opposite before unwrapping. Each test removes the
 * classes and attributes it made, without asserting those final deletes.
 */
package edu.bratato.platform.controller.modeler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.bratato.platform.ModellerTestBase;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Model classes, attributes, relations through the modeller's endpoints, and the rules
 * they rest on, read back from the metadata and the object tables in PostgreSQL.
 */
class MetaModelJobsTest extends ModellerTestBase {

    @Autowired
    JdbcTemplate jdbc;

    String token;
    String sfx;

    @BeforeEach
    void signIn() {
        token = adminToken();
        // The suffix is x followed by eight lower-case hex characters, so table names built from
        // it are already in lower case.
        sfx = "x" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }

    @Test
    void createClassMakesZoneTableAndDuplicateIsRefused() {
        String pump = "Pump" + sfx;
        // The table name is plt_, the zone, an underscore, then the class name in lower case:
        // Pumpx1a2b3c4d in zone cus gives plt_cus_pumpx1a2b3c4d.
        assertEquals(List.of(pump), data(post("meta/classes-create", List.of(item(pump, "cus")), token)));
        assertTrue(table("plt_cus_pump" + sfx));
        assertTrue(refused(post("meta/classes-create", List.of(item(pump, "cus")), token)));
        // the same name in another letter case is the same class
        assertTrue(refused(post("meta/classes-create", List.of(item(pump.toLowerCase(), "zz")), token)));

        // The update must carry the class's id, which is read back from classes/<name>.
        Map cls = (Map) data(get("meta/classes/" + pump, token));
        Map upd = item(pump, "cus");
        upd.put("id", cls.get("id"));
        upd.put("displayName", "Pump two");
        assertFalse(refused(post("meta/classes-update", upd, token)));
        // class-names maps each class name to its display name, and here it shows the new one.
        assertEquals("Pump two", ((Map) data(get("meta/class-names", token))).get(pump));
        // The generated native query selects from the class's table.
        assertTrue(((String) data(get("meta/nativequery/" + pump + "/get-native-query", token))).contains("from plt_cus_pump" + sfx));

        assertFalse(refused(post("meta/classes-delete/" + pump, null, token)));
        assertFalse(table("plt_cus_pump" + sfx));
    }

    @Test
    void integerAttributeBoundBecomesColumnAndLength20IsRefused() {
        String pump = "Pump" + sfx, flow = "flow" + sfx;
        post("meta/classes-create", List.of(item(pump, "cus")), token);
        // Integer with length 20 is refused and leaves no row in plt_mdl_metaattribute; with
        // length 9 the same attribute is accepted.
        assertTrue(refused(post("meta/attributes-create", List.of(attr(flow, "Integer", 20, null)), token)));
        assertEquals(0, count("select count(*) from plt_mdl_metaattribute where plt_attributename = ?", flow));

        assertEquals(List.of(flow), data(post("meta/attributes-create", List.of(attr(flow, "Integer", 9, null)), token)));
        // Binding adds a column named plt_ plus the attribute name to the class's table, with type
        // integer.
        assertFalse(refused(post("meta/entities/" + pump + "/attributes-bind", List.of(Map.of("attributeName", flow)), token)));
        assertEquals("integer", column("plt_cus_pump" + sfx, "plt_" + flow));
        assertEquals(List.of(pump), ((List<Map>) data(get("meta/attributes/" + flow + "/bind-classes", token)))
                .stream().map(m -> m.get("className")).toList());

        // binding update: a default of the attribute's type reaches the column, another is refused
        assertFalse(refused(post("meta/entities/" + pump + "/attributes-update", Map.of("attributeName", flow, "defaultValue", "7"), token)));
        // information_schema shows the column default as the plain text 7.
        assertEquals("7", jdbc.queryForObject("select column_default from information_schema.columns where table_name = ? and column_name = ?",
                String.class, "plt_cus_pump" + sfx, "plt_" + flow));
        assertTrue(refused(post("meta/entities/" + pump + "/attributes-update", Map.of("attributeName", flow, "defaultValue", "x7"), token)));

        // an attribute in use is not deleted; untie drops the column, then delete works
        assertTrue(refused(post("meta/attributes-delete/" + flow, null, token)));
        assertFalse(refused(post("meta/entities/" + pump + "/attributes-untie/" + flow, null, token)));
        // column gives null once information_schema has no such column.
        assertNull(column("plt_cus_pump" + sfx, "plt_" + flow));
        assertFalse(refused(post("meta/attributes-delete/" + flow, null, token)));
        post("meta/classes-delete/" + pump, null, token);
    }

    @Test
    void relationMakesRelationTableFollowsZoneAndIsDeleted() {
        String pump = "Pump" + sfx, site = "Site" + sfx, rel = "PumpSite" + sfx;
        post("meta/classes-create", List.of(item(pump, "cus"), item(site, "cus")), token);
        // no category is sent: the relation gets it, and with it the _r_ table name
        assertEquals(List.of(rel), data(post("meta/relations-create", List.of(relation(rel, pump, site, "cus")), token)));
        String tbl = "plt_cus_r_pumpsite" + sfx;
        // The relation table holds plt_leftoid as character varying.
        assertEquals("character varying", column(tbl, "plt_leftoid"));
        // The relation is listed under backward-relations of its left class, pump.
        assertEquals(rel, ((List<Map>) data(get("meta/entities/" + pump + "/backward-relations", token))).get(0).get("className"));
        assertTrue(refused(post("meta/relations-create", List.of(relation(rel, pump, site, "cus")), token)));

        // Changing the zone to cus2 makes the relation table appear under the cus2 prefix, and the
        // cus prefix table no longer exists.
        Map upd = relation(rel, pump, site, "cus2");
        upd.put("id", ((Map) data(get("meta/relations/" + rel, token))).get("id"));
        assertFalse(refused(post("meta/relation-update", upd, token)));
        assertFalse(table(tbl));
        assertTrue(table("plt_cus2_r_pumpsite" + sfx));

        // Deleting the relation drops its table and its plt_mdl_metarelation row.
        assertFalse(refused(post("meta/relations-delete/" + rel, null, token)));
        assertFalse(table("plt_cus2_r_pumpsite" + sfx));
        assertEquals(0, count("select count(*) from plt_mdl_metarelation where plt_classname = ?", rel));
        post("meta/classes-delete/" + pump, null, token);
        post("meta/classes-delete/" + site, null, token);
    }

    @Test
    void attributeTypeLengthNameAndDefaultRules() {
        String a = "a" + sfx;
        // Each entry is sent alone and must be refused. They include a type with a length it
        // refuses (Long or Double at 9, String at -1, TimeStamp at 7), an unknown type, and names
        // that start with a digit, hold an underscore or equal oid. The rest carry defaults that
        // don't fit, such as abc for Integer, yes for Boolean or abcd for a String of length 3.
        for (Map bad : List.of(attr(a, "Long", 9, null), attr(a, "Double", 9, null), attr(a, "String", -1, null),
                attr(a, "TimeStamp", 7, null), attr(a, "Nope", 9, null), attr("2" + a, "String", 10, null),
                attr(a + "_b", "String", 10, null), attr(a, "Integer", 9, "abc"), attr(a, "Boolean", 1, "yes"),
                attr(a, "Date", 6, "2020-01-01"), attr(a, "String", 3, "abcd"), attr("oid", "String", 32, null))) {
            assertTrue(refused(post("meta/attributes-create", List.of(bad), token)), bad.toString());
        }
        // Matching on lower(...) like %suffix% confirms that no variant of any of these names was
        // stored.
        assertEquals(0, count("select count(*) from plt_mdl_metaattribute where lower(plt_attributename) like ?", "%" + sfx + "%"));
        // one bad entry refuses the whole list
        assertTrue(refused(post("meta/attributes-create", List.of(attr(a, "Long", 18, "5"), attr(a + "z", "Long", 9, null)), token)));
        // Even a, the first and valid entry of that list, was not stored.
        assertEquals(0, count("select count(*) from plt_mdl_metaattribute where plt_attributename = ?", a));

        // A TimeStamp default of now() and a Boolean default of TRUE are accepted, and the stored
        // default for now() is the fixed text checked next rather than now().
        assertFalse(refused(post("meta/attributes-create", List.of(attr(a, "TimeStamp", 6, "now()"), attr(a + "b", "Boolean", 1, "TRUE")), token)));
        assertEquals("当前时间", jdbc.queryForObject("select plt_defaultvalue from plt_mdl_metaattribute where plt_attributename = ?", String.class, a));
        // a exists now, so creating it again is refused.
        assertTrue(refused(post("meta/attributes-create", List.of(attr(a, "String", 10, null)), token)));
        post("meta/attributes-delete/" + a, null, token);
        post("meta/attributes-delete/" + a + "b", null, token);
    }

    @Test
    void classNameZoneBatchAndDeleteRules() {
        String pump = "Pump" + sfx, site = "Site" + sfx, rel = "PumpSite" + sfx;
        // Pump plus the suffix is 13 characters, and 23 more letters make 36, which is refused as
        // too long; an empty zone and a leading digit are refused as well.
        assertTrue(refused(post("meta/classes-create", List.of(item("2" + pump, "cus")), token)));
        assertTrue(refused(post("meta/classes-create", List.of(item(pump, "")), token)));
        assertTrue(refused(post("meta/classes-create", List.of(item(pump + "abcdefghijklmnopqrstuvw", "cus")), token)));
        // a bad class later in the list rolls back the classes and tables made before it
        assertTrue(refused(post("meta/classes-create", List.of(item(pump, "cus"), item(site, "")), token)));
        assertEquals(0, count("select count(*) from plt_mdl_metaclass where plt_classname = ?", pump));
        // The rollback removes the table as well as the metadata row.
        assertFalse(table("plt_cus_pump" + sfx));

        post("meta/classes-create", List.of(item(pump, "cus"), item(site, "cus")), token);
        // an entity keeps its table prefix
        Map upd = item(pump, "cus3");
        upd.put("id", ((Map) data(get("meta/classes/" + pump, token))).get("id"));
        assertTrue(refused(post("meta/entities-update", upd, token)));
        // The refused update leaves the table under its old cus prefix.
        assertTrue(table("plt_cus_pump" + sfx));

        // relation checks: unknown end class, relation named as its end class
        assertTrue(refused(post("meta/relations-create", List.of(relation(rel, pump, "No" + sfx, "cus")), token)));
        assertTrue(refused(post("meta/relations-create", List.of(relation(pump, pump, site, "cus")), token)));
        post("meta/relations-create", List.of(relation(rel, pump, site, "cus")), token);

        // delete refused while a relation hangs on the class, cascade takes the relation along
        assertTrue(refused(post("meta/classes-delete/" + site, null, token)));
        assertTrue(table("plt_cus_site" + sfx));
        // IdItem, the parent class used throughout, cannot be deleted.
        assertTrue(refused(post("meta/classes-delete/IdItem", null, token)));
        // With cascade=true the class is deleted together with its relation, and the class table
        // and relation table both disappear.
        assertFalse(refused(post("meta/classes-delete/" + site + "?cascade=true", null, token)));
        assertFalse(table("plt_cus_site" + sfx));
        assertFalse(table("plt_cus_r_pumpsite" + sfx));
        assertEquals(0, count("select count(*) from plt_mdl_metaclass where plt_classname in (?, ?)", site, rel));
        post("meta/classes-delete/" + pump, null, token);
    }

    /**
     * Builds a mutable body for an ItemClass under IdItem in the given zone, with the display name
     * equal to the class name.
     */
    private static Map item(String name, String zone) {
        return new java.util.HashMap<>(Map.of("className", name, "displayName", name, "classCategory", "ItemClass",
                "parentClass", "IdItem", "zoneName", zone));
    }

    /**
     * Builds a relation body under Relation between the left and right classes; classCategory is
     * left out, so the server sets it.
     */
    private static Map relation(String name, String left, String right, String zone) {
        return new java.util.HashMap<>(Map.of("className", name, "displayName", name, "parentClass", "Relation",
                "leftClass", left, "rightClass", right, "zoneName", zone));
    }

    /**
     * Map.of rejects null values, so defaultValue is put afterwards, where it may be null.
     */
    private static Map attr(String name, String type, int length, String dflt) {
        Map m = new java.util.HashMap<>(Map.of("attributeName", name, "displayName", name, "valueType", type,
                "valueLength", length, "attributeCategory", "Variable"));
        m.put("defaultValue", dflt);
        return m;
    }

    private static Object data(ResponseEntity<Map> resp) {
        assertFalse(refused(resp), String.valueOf(resp.getBody()));
        return resp.getBody().get("data");
    }

    /** A refusal is an error status, or a body whose code is not 200. */
    private static boolean refused(ResponseEntity<Map> resp) {
        // A missing body also counts as refused, so data never reads from a null body.
        return resp.getStatusCode().isError() || resp.getBody() == null || !Integer.valueOf(200).equals(resp.getBody().get("code"));
    }

    /**
     * Only tables in schema public count, and the name must match exactly, which is why the tests
     * pass lower-case names.
     */
    private boolean table(String name) {
        return count("select count(*) from pg_tables where schemaname = 'public' and tablename = ?", name) == 1;
    }

    /**
     * Returns the column's data_type, or null when information_schema has no such column in any
     * schema.
     */
    private String column(String table, String column) {
        List<String> types = jdbc.queryForList("select data_type from information_schema.columns where table_name = ? and column_name = ?",
                String.class, table, column);
        return types.isEmpty() ? null : types.get(0);
    }

    private int count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }
}
