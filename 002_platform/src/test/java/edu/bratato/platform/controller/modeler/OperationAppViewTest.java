/*
 * Drives the modeller's REST endpoints as an administrator and checks operations and menu trees,
 * apps with their logo and CSS, and views, view copies, view fusion and view templates. Before
 * each test it signs in and takes a fresh eight-character suffix, so the classes, operations and
 * apps it creates get names that no earlier run used. Endpoints are called through data, which
 * fails the test unless the answer is HTTP 200 and then returns its data field. When a refusal is
 * the expected outcome they are called through status instead. Some checks read the database
 * directly through JdbcTemplate to see what an endpoint left behind.
 */
package edu.bratato.platform.controller.modeler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.bratato.platform.ModellerTestBase;

import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;

/** Operations and menus, apps, views and view templates. */
class OperationAppViewTest extends ModellerTestBase {

    @Autowired
    JdbcTemplate jdbc;

    /**
     * Token and name suffix, both reset before every test by signIn.
     */
    String t, s;

    @BeforeEach
    void signIn() {
        t = adminToken();
        // Keeps the first eight hex digits of a random UUID in upper case, so a UUID starting
        // 1b4e28ba-2fa1 gives 1B4E28BA and names such as Mod1B4E28BA stay unique between runs.
        s = UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase();
    }

    /**
     * A null body means GET and any other body means POST; a non-200 answer fails with the path
     * and the body in the message, so only calls expected to succeed go through here.
     */
    Object data(String path, Object body) {
        var r = body == null ? get(path, t) : post(path, body, t);
        assertEquals(200, r.getStatusCodeValue(), path + " " + r.getBody());
        return r.getBody().get("data");
    }

    /**
     * Used where a refusal is expected; the tests here look for 500 when the server rejects a
     * duplicate, a missing object or a view it cannot fuse.
     */
    int status(String path, Object body) {
        return (body == null ? get(path, t) : post(path, body, t)).getStatusCodeValue();
    }

    /**
     * Reads the arguments as key, value pairs, so map("a", 1, "b", 2) gives {a=1, b=2}; an odd
     * count runs past the array end. A HashMap is used so callers can still put into it, and a
     * repeated key keeps the last value.
     */
    static Map map(Object... kv) {
        Map m = new HashMap();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Builds a dynamic class definition in the cus zone; the pairs in more are applied last, so
     * they add fields such as appId or replace a default.
     */
    static Map cls(String name, String category, String parent, Object... more) {
        Map m = map("className", name, "displayName", name, "classCategory", category,
                "classType", "DynamicClass", "parentClass", parent, "zoneName", "cus", "state", 0);
        m.putAll(map(more));
        return m;
    }

    static Map opr(String authority, String displayName, String module, String action) {
        return map("authority", authority, "displayName", displayName, "moduleName", module, "action", action);
    }

    /**
     * Creates a module bound to the default app, an entity class and an operation class, then
     * builds a folder with a leaf and a sibling url operation, binds operations to views, edits
     * the menu tree and removes the folder.
     */
    @Test
    void operationsAndMenuTree() {
        String mod = "Mod" + s, ent = "Ent" + s, sys = "Opr" + s;
        String appId = (String) ((Map) data("apps/default", null)).get("id");
        data("meta/classes-create", List.of(cls(mod, "ModuleClass", "Module", "appId", appId),
                cls(ent, "ItemClass", "IdItem"), cls(sys, "OperationClass", "Operation")));
        String folder = (String) data("meta/queryoperations-create", opr("F" + s, "folder", mod, "folder"));
        String leaf = (String) data("meta/queryoperations-create", opr("L" + s, "leaf", "F" + s, "url"));
        data("meta/queryoperations-create", opr("U" + s, "url", mod, "url"));
        // The module already has an operation shown as url, so checking that display name again is
        // refused.
        assertEquals(500, status("meta/queryoperations-displayNameCheck", Map.of("moduleName", mod, "displayName", "url")));

        data("meta/modules/operations", Map.of("className", sys, "bindClassName", mod, "viewName", "Multi"));
        // One entry comes back per class, operation and view combination: one class, one operation
        // and two views give two.
        assertEquals(List.of(sys, sys), data("meta/class/operations-batch-create",
                Map.of("classNames", List.of(ent), "operationNames", List.of(sys), "viewNames", List.of("Multi", "Single"))));
        data("meta/class/" + ent + "/views/Single/operations-untie/" + sys, Map.of());
        // The Single binding was removed just above, so untying it a second time is refused.
        assertEquals(500, status("meta/class/" + ent + "/views/Single/operations-untie/" + sys, Map.of()));
        Map ops = (Map) data("meta/modules/" + mod + "/operations", null);
        assertEquals("DynamicClass", ((List<Map>) ops.get("metaOperationBOs")).get(0).get("classType"));
        // The leaf was created with the folder's authority as its module, which places it among
        // the folder's children.
        assertEquals("L" + s, ((List<Map>) ((List<Map>) ops.get("queryOprConfigs")).get(0).get("children")).get(0).get("authority"));

        // the tree read from modules-operations goes back reordered and renamed
        Map module = ((List<Map>) ((List<Map>) data("meta/modules-operations", null)).stream()
                .filter(a -> appId.equals(a.get("id"))).findFirst().get().get("children")).stream()
                .filter(m -> mod.equals(m.get("className"))).findFirst().get();
        // Reversing in place changes the tree that is sent back: the url operation moves first and
        // the folder, now second, gets the new display name, which the read below checks.
        List<Map> children = (List<Map>) module.get("children");
        Collections.reverse(children);
        children.get(1).put("displayName", "renamed");
        data("meta/modules-tree/update", List.of(module));
        List<Map> query = (List<Map>) ((Map) data("meta/modules/" + mod + "/operations", null)).get("queryOprConfigs");
        assertEquals(List.of("U" + s, "renamed"), List.of(query.get(0).get("authority"), query.get(1).get("displayName")));

        // A Root-* module with the global_implement action and a client-script function defines a
        // global operation, which is then found by name.
        Map global = opr("R" + s, "R", "Root-*", "global_implement");
        global.put("conditionExpre", "clientScript:function r" + s + "() {}");
        data("meta/queryoperations-create", global);
        assertEquals(1, ((List) data("meta/global-operations", Map.of("name", "R" + s))).size());
        // Deleting the folder takes its leaf with it, so reading the leaf afterwards returns no
        // data.
        data("meta/queryoperations-delete/" + folder, Map.of());
        assertNull(data("meta/queryoperations/" + leaf, null));
    }

    /**
     * Creates an app and checks duplicate names, its authority item, its default module, the CSS
     * held in its extension config, a logo round trip and deletion.
     */
    @Test
    void appWithModuleLogoAndCss() {
        String name = "demo" + s;
        String id = (String) data("apps-create", Map.of("appName", name));
        assertEquals(500, status("apps-create", Map.of("appName", name)));
        // Creating the app adds exactly one authority item, keyed APP_ plus the app name.
        assertEquals(1, jdbc.queryForObject("select count(*) from plt_mdl_authorityitem where plt_authorityid = ?", Integer.class, "APP_" + name));
        // The default module's class name is derived from the app id: APP, then the id's first 26
        // characters, then dft.
        assertEquals("APP" + id.substring(0, 26) + "dft", ((List<Map>) data("meta/modules?withDefaultModule=true&appId=" + id, null)).get(0).get("className"));
        assertEquals(id, ((Map) data("app/app-check/" + name, null)).get("id"));

        data("apps-update", Map.of("id", id, "appName", name, "extConfig", "{\"cssName\":\"a.css\",\"extendCss\":\"body{}\"}"));
        // CSS and logo are read as raw bodies through rest rather than through data, so the token
        // is set on the header by hand.
        HttpHeaders h = new HttpHeaders();
        h.set("Authorization", t);
        assertEquals("body{}", rest.exchange("/dwf/v1/apps/" + id + "/css", HttpMethod.GET, new HttpEntity<>(h), String.class).getBody());
        byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // ByteArrayResource reports no file name by itself, so one is supplied to make the part go
        // out as an uploaded file.
        form.add("logo", new ByteArrayResource(png) { public String getFilename() { return "a.png"; } });
        data("apps/" + id + "/logo-upload", form);
        assertArrayEquals(png, rest.exchange("/dwf/v1/apps/" + id + "/logo", HttpMethod.GET, new HttpEntity<>(h), byte[].class).getBody());

        data("apps-delete/" + id, Map.of());
        // Deleting the app also removes the classes registered under its id, and looking the app
        // up by name afterwards is refused.
        assertEquals(0, jdbc.queryForObject("select count(*) from plt_mdl_metaclass where plt_appid = ?", Integer.class, id));
        assertEquals(500, status("apps/" + name, null));
    }

    /**
     * Creates a view that names an operation, renames it, copies it to a child class, serves it to
     * the child through fusion, then deletes it and checks view templates.
     */
    @Test
    void viewsCopyFusionAndTemplates() {
        String p = "Par" + s, c = "Chi" + s;
        data("meta/classes-create", List.of(cls(p, "ItemClass", "IdItem"), cls(c, "ItemClass", p)));
        String opr = (String) data("meta/queryoperations-create", opr("Q" + s, "q", p + "-*", "url"));
        // The v3 content names the target class and the operation's id under opr_path, which the
        // copy below has to rewrite.
        String v3 = "{\"data\":{\"targetClass\":\"" + p + "\",\"b\":{\"opr_path\":\"" + opr + "\"}}}";
        String view = (String) ((List) data("meta/views-create", List.of(Map.of("className", p, "viewName", "Multi", "v3Content", v3)))).get(0);
        // A second Multi view on the same class is refused.
        assertEquals(500, status("meta/views-create", List.of(Map.of("className", p, "viewName", "Multi"))));
        // Copied into a HashMap so the returned view can be changed and posted back.
        Map bo = new HashMap((Map) data("meta/class/" + p + "/views/Multi", null));
        bo.put("displayName", "m2");
        data("meta/view-update", bo);
        assertEquals("m2", ((Map) ((List) data("meta/class/" + p + "/views", null)).get(0)).get("displayName"));

        // the copy on the child class points at its own copy of the operation
        data("meta/views/" + view + "/copy", Map.of("newClassName", c, "newViewName", "Copy"));
        String copied = (String) ((Map) data("meta/class/" + c + "/views/Copy", null)).get("v3Content");
        // The copy names the child class, keeps the opr_path key and no longer holds the parent
        // operation's id.
        assertTrue(copied.contains(c) && !copied.contains(opr) && copied.contains("opr_path"));

        // fusion: the child has no Multi view, so the parent's one is served with its DWF2.0 content
        assertEquals(500, status("meta/class/" + c + "/views/Multi?fusion=true", null));
        String content = "<view><layout><group displayName=\"g\"><attribute name=\"oid\"/></group></layout><operations><toolbar/></operations></view>";
        // The XML layout is written straight into the table, around the endpoints, because with
        // only v3 content the fusion request just above is refused.
        jdbc.update("update plt_mdl_customview set plt_content = ? where plt_oid = ?", content, view);
        Map fused = (Map) data("meta/class/" + c + "/views/Multi?fusion=true", null);
        assertEquals(p, fused.get("className"));
        // The group element's displayName attribute comes back as groupName.
        assertEquals("g", ((Map) ((List) ((Map) fused.get("content")).get("group")).get(0)).get("groupName"));
        // fusing leaves the stored view as it was, also when the answer leaves out v3Content
        assertEquals(p, ((Map) data("meta/class/" + c + "/views/Multi?fusion=true&needV3Content=false", null)).get("className"));
        assertEquals(content, jdbc.queryForObject("select plt_content from plt_mdl_customview where plt_oid = ?", String.class, view));

        data("meta/views-delete/" + view, Map.of());
        assertEquals(0, ((List) data("meta/class/" + p + "/views", null)).size());

        // Returns the new template ids; a second template of the same name is refused, and so is
        // deleting one that is already deleted.
        String tpl = (String) ((List) data("meta/view-templates-create", List.of(Map.of("templateName", "T" + s, "v3Content", "{}")))).get(0);
        assertEquals(500, status("meta/view-templates-create", List.of(Map.of("templateName", "T" + s, "v3Content", "{}"))));
        data("meta/view-template-delete/" + tpl, Map.of());
        assertEquals(500, status("meta/view-template-delete/" + tpl, Map.of()));
    }
}
