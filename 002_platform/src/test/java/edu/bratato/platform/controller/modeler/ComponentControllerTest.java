/*
 * Exercises the component and form-control endpoints over HTTP as admin, and checks the outcomes
 * both in the responses and directly in PostgreSQL through JdbcTemplate. Each test appends an
 * eight-character random suffix to its names so that repeated runs don't collide with rows left by
 * earlier ones. Each test also builds its own groups and deletes them at the end. The static data
 * helper asserts a 200 status and unwraps the body's data field, and other test classes in this
 * package import it statically.
 */
package edu.bratato.platform.controller.modeler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.bratato.platform.ModellerTestBase;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** Components in component groups, form controls in form control groups. */
class ComponentControllerTest extends ModellerTestBase {

    /**
     * Oid of the seeded default group: one test moves a component into it, and deleting it is
     * expected to be refused.
     */
    static final String UNCATEGORIZED = "7968920CE1734273A6C65A91667AB15E";

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void componentLivesInOneGroupAndMovesToUncategorized() {
        String token = adminToken();
        // Takes the first eight characters of a random UUID with the dashes removed; for example,
        // 1b4e28ba-2fa1-11d2-883f-0016d3cca427 gives 1b4e28ba.
        String suffix = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        Map group = data(post("meta/component/component-groups-create", Map.of("name", "charts" + suffix, "displayName", "图表"), token));
        String groupOid = (String) group.get("oid");
        String viewName = "bar" + suffix;
        // components-create takes a list and answers with a list of oids, so index 0 belongs to
        // the single component sent; owner ties it to the group just made.
        List<String> oids = data(post("meta/component/components-create", List.of(Map.of("viewName", viewName,
                "displayName", "柱状图", "owner", groupOid, "v3Content", "{}", "icon", "chart")), token));
        String oid = oids.get(0);

        List<Map> inGroup = data(get("meta/component/get-components-by-component-group/" + groupOid, token));
        // The group listing returns viewName and icon exactly as they were sent.
        assertEquals(List.of(viewName, "chart"), List.of(inGroup.get(0).get("viewName"), inGroup.get(0).get("icon")));

        // A component moves to another group by changing owner in the update; afterwards it
        // reports the default group and still has exactly one row in plt_comp_component.
        assertEquals(200, post("meta/component/component-update", Map.of("oid", oid, "viewName", viewName,
                "displayName", "柱图", "owner", UNCATEGORIZED), token).getStatusCodeValue());
        assertEquals(UNCATEGORIZED, ((Map) data(get("meta/component/get-component-group-by-component/" + oid, token))).get("oid"));
        assertEquals(1, jdbc.queryForObject("select count(*) from plt_comp_component where plt_componentoid = ?", Integer.class, oid));

        // The delete is checked against both plt_comp_component and plt_mdl_customview, each by
        // the component's oid.
        assertEquals(200, post("meta/component/component-delete/" + oid, null, token).getStatusCodeValue());
        assertEquals(0, jdbc.queryForObject("select count(*) from plt_comp_component where plt_componentoid = ?", Integer.class, oid));
        assertEquals(0, jdbc.queryForObject("select count(*) from plt_mdl_customview where plt_oid = ?", Integer.class, oid));
        // Its only component has moved away, so the group is empty and its delete succeeds.
        assertEquals(200, post("meta/component/component-groups-delete/" + groupOid, null, token).getStatusCodeValue());
    }

    @Test
    void componentRulesRefuseBadInput() {
        String token = adminToken();
        String suffix = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        String name = "g" + suffix;
        assertEquals(200, post("meta/component/component-groups-create", Map.of("name", name), token).getStatusCodeValue());
        // duplicate name, the seeded default group by name, a name with other characters, deleting the default group
        assertTrue(post("meta/component/component-groups-create", Map.of("name", name), token).getStatusCode().isError());
        assertTrue(post("meta/component/component-groups-create", Map.of("name", "Uncategorized"), token).getStatusCode().isError());
        assertTrue(post("meta/component/component-groups-create", Map.of("name", "a-b"), token).getStatusCode().isError());
        assertTrue(post("meta/component/component-groups-delete/" + UNCATEGORIZED, null, token).getStatusCode().isError());
        // a component with no owner group is refused before its view is written
        String viewName = "nog" + suffix;
        assertTrue(post("meta/component/components-create", List.of(Map.of("viewName", viewName)), token).getStatusCode().isError());
        // No plt_mdl_customview row carries that view name, which shows the refusal happened
        // before anything was written.
        assertEquals(0, jdbc.queryForObject("select count(*) from plt_mdl_customview where plt_viewname = ?", Integer.class, viewName));
    }

    @Test
    void formControlsInGroups() {
        String token = adminToken();
        String suffix = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        List<String> groups = data(post("meta/form-component/form-component-group-create",
                List.of(Map.of("name", "basic" + suffix, "displayName", "基础控件")), token));
        String groupOid = groups.get(0);
        // The same map is posted twice below, so the second create runs into the duplicate-name
        // rule.
        Map<String, Object> control = Map.of("name", "text" + suffix, "displayName", "单行文本", "formComponentGroupOid", groupOid,
                "module", "basic", "path", "components/Text.vue", "icon", "&#xe600");
        String oid = (String) ((List) data(post("meta/form-component/form-component-create", List.of(control), token))).get(0);
        // a second control of the same name
        assertTrue(post("meta/form-component/form-component-create", List.of(control), token).getStatusCode().isError());

        // Map.of is immutable, so a HashMap copy is made before oid, a new path and isHidden are
        // added.
        Map<String, Object> hidden = new java.util.HashMap<>(control);
        hidden.putAll(Map.of("oid", oid, "path", "other.vue", "isHidden", true));
        Map updated = data(post("meta/form-component/form-component-update", hidden, token));
        // The answer still carries the old path, so update leaves path alone. isHidden does take
        // effect: the control drops out of the plain listing and shows up again with
        // withHidden=true.
        assertEquals("components/Text.vue", updated.get("path"));
        assertTrue(((List) data(get("meta/form-component/get-form-components-by-group/" + groupOid, token))).isEmpty());
        assertEquals(1, ((List) data(get("meta/form-component/get-form-components-by-group/" + groupOid + "?withHidden=true", token))).size());

        // a group that still holds a control stays
        assertTrue(post("meta/form-component/form-component-group-delete/" + groupOid, null, token).getStatusCode().isError());
        // Once its only control is deleted, the group delete succeeds; both deletes answer true in
        // data.
        assertEquals(true, data(post("meta/form-component/form-component-delete/" + oid, null, token)));
        assertEquals(true, data(post("meta/form-component/form-component-group-delete/" + groupOid, null, token)));
    }

    /**
     * On a non-200 status, fails with the body as the message. Otherwise it returns data unchecked
     * as whatever type the caller asks for, so a wrong type only shows up where the caller uses
     * the value.
     */
    static <T> T data(org.springframework.http.ResponseEntity<Map> response) {
        assertEquals(200, response.getStatusCodeValue(), String.valueOf(response.getBody()));
        return (T) response.getBody().get("data");
    }
}
