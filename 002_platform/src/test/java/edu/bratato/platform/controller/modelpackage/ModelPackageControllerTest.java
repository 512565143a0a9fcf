/*
 * Exercises the model package endpoints under modelpackage/v2 end to end against PostgreSQL. The
 * tests choose nodes in the options tree, complete their dependencies, create a package and
 * download it as a zip. They then delete the originals, upload the zip, release it and check the
 * rows, tables and login that the release restores. Each test signs in first and takes a fresh
 * lower-case suffix, which also ends up in table names. The helpers pick and picked set and read
 * the tree's checked flags, upload and download move raw bytes, and data and refused judge each
 * answer by both its HTTP status and the code in its body.
 */
package edu.bratato.platform.controller.modelpackage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.bratato.platform.ModellerTestBase;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;

/** Model packages made from the options tree, downloaded, uploaded and released on PostgreSQL. */
class ModelPackageControllerTest extends ModellerTestBase {

    /**
     * Path prefix for the package endpoints, appended to /dwf/v1/ by upload and download and
     * passed bare to get and post.
     */
    static final String MP = "modelpackage/v2/";

    @Autowired
    JdbcTemplate jdbc;

    String token;
    String sfx;

    @BeforeEach
    void signIn() {
        token = adminToken();
        // Lower case matters because the tests derive table names by lower-casing the class name,
        // so class Px1b4e28ba is looked for as table plt_cus_px1b4e28ba.
        sfx = "x" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }

    /**
     * Packages a view, an attribute rule and a user, lets dependency completion add the view's
     * class, and deletes everything including the package. It then checks that uploading and
     * releasing the downloaded zip restores the column, the view content, both rules, the user's
     * login and what the init script made.
     */
    @Test
    void packageClassWithViewAndRulesDeleteThemUploadAndReleaseBringsThemBack() throws Exception {
        String cls = "P" + sfx, attr = "f" + sfx, view = "v" + sfx, rule = "r" + sfx, user = "u" + sfx, tbl = "plt_cus_p" + sfx;
        String userOid = (String) ((List) data(post("org/users-create", List.of(Map.of("name", user, "displayName", user,
                "password", wirePassword("secret1"), "email", "u@example.org")), token))).get(0);
        makeClass(cls, attr);
        String viewOid = makeView(cls, view);
        // The object rule ties the user's oid to the class and attribute, so after the release it
        // is looked up by rule name and that oid.
        String attrRuleId = (String) ((Map) data(post("meta/attribute-rules-create", Map.of("name", rule, "content", "select 1"), token))).get("id");
        String objRuleId = (String) ((Map) data(post("meta/object-rules-create", Map.of("roleOid", userOid, "className", cls,
                "attrName", attr, "condition", "obj." + attr + " > 1", "ruleName", rule), token))).get("id");

        // Only these three nodes are checked; findDependency then also checks the class the view
        // belongs to.
        List tree = pick((List) data(get(MP + "getOptions", token)), "CustomView:" + cls + ":" + view, "AttrAccessRule:" + rule, "User:" + user);
        tree = (List) data(post(MP + "findDependency", tree, token));
        assertEquals(Set.of("CustomView:" + cls + ":" + view, "AttrAccessRule:" + rule, "User:" + user, "ItemOnlyClass:" + cls), picked(tree));
        // psql prints more than a pipe holds while the release runs the script
        String script = "create table mp_" + sfx + "(x int); insert into mp_" + sfx + " values (7); select generate_series(1, 100000);";
        String uuid = JSONObject.fromObject(data(post(MP + "createModelPackage", Map.of("header", Map.of("modelPackageName", "mp" + sfx,
                "version", "1"), "wholeNodes", tree, "script", script), token))).getString("UUID");
        assertTrue(((String) data(get(MP + "getAllModelPackage", token))).contains("\"mp" + sfx + "\""));
        assertTrue(((String) data(post(MP + "getInitScriptAndModelPackageTree?UUID=" + uuid, null, token))).contains(script));

        byte[] zip = download(MP + "downloadModelPackage?UUID=" + uuid);
        Set<String> entries = new TreeSet<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Each entry name carries the package UUID, which is stripped so the expected set does
            // not depend on it.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.add(e.getName().replace(uuid, ""));
        }
        assertEquals(Set.of("_header.yml", "_model.yml", "_afterRel.sql", "_extension.dat", "_v3content.zip"), entries);

        // Removes every original and the package itself; the table check then shows the class's
        // storage is gone, so the release has to recreate it.
        data(post("meta/object-rules-delete/" + objRuleId, null, token));
        data(post("meta/attribute-rules-delete/" + attrRuleId, null, token));
        data(post("meta/views-delete/" + viewOid, null, token));
        data(post("meta/classes-delete/" + cls, null, token));
        data(post("meta/attributes-delete/" + attr, null, token));
        data(post("org/users-delete/" + userOid, null, token));
        data(post(MP + "deleteModelPackage?UUID=" + uuid, null, token));
        assertEquals(0, count("select count(*) from pg_tables where tablename = ?", tbl));

        // The upload answers with a new UUID, used by the release and the later checks; the same
        // bytes uploaded again are refused because the package name already exists.
        String newUuid = JSONObject.fromObject(data(upload(zip))).getString("UUID");
        assertTrue(refused(upload(zip)), "a second package of the same name");
        // assertTimeoutPreemptively runs the release in another thread and aborts it after one
        // minute; an empty list means no conflicts were found.
        assertEquals(List.of(), assertTimeoutPreemptively(Duration.ofMinutes(1),
                () -> data(post(MP + "conflictDetectionAndRelease", Map.of("uuid", newUuid, "overrideInfo", List.of()), token))));

        assertEquals(1, count("select count(*) from information_schema.columns where table_name = ? and column_name = ?", tbl, "plt_" + attr));
        // The view comes back under its old oid with the v3 content that makeView gave it.
        assertEquals(1, count("select count(*) from plt_mdl_customview where plt_oid = ? and plt_v3content = '{\"k\":1}'", viewOid));
        assertEquals(1, count("select count(*) from plt_mdl_attraccessrule where plt_name = ?", rule));
        assertEquals(1, count("select count(*) from plt_mdl_objaccessrule where plt_rulename = ? and plt_roleoid = ?", rule, userOid));
        assertEquals(200, login(user, "secret1").getStatusCodeValue());
        // count returns the single value of the query, so here it reads the row the script
        // inserted, 7, not a row count.
        assertEquals(7, count("select x from mp_" + sfx));
        JSONObject header = JSONObject.fromObject(jdbc.queryForObject("select plt_header from plt_mdl_modelpackage where plt_oid = ?", String.class, newUuid));
        assertEquals("FullSuccess", header.getString("releaseStatus"));
        // The release log is downloaded as bytes and must contain the log line for the class.
        assertTrue(new String(download(MP + "getReleaseLog?uuid=" + newUuid), "UTF-8").contains("实体类" + cls + "以新增方式释放"));

        // Cleanup ignores the answers, so a failed step here does not fail the test; the script's
        // table lies outside the model and is dropped directly.
        post("meta/classes-delete/" + cls + "?cascade=true", null, token);
        post(MP + "deleteModelPackage?UUID=" + newUuid, null, token);
        jdbc.execute("drop table mp_" + sfx);
    }

    /**
     * Checks that dependency completion follows an operation to its view, its class and the global
     * function its script calls, and that a package name is used only once. It also checks that a
     * release reports a same-named class as a conflict and replaces it only when told to, and that
     * bad uploads and unknown UUIDs are refused.
     */
    @Test
    void dependencyCompletionConflictsOnReleaseAndRefusals() throws Exception {
        String cls = "Q" + sfx, attr = "g" + sfx;
        makeClass(cls, attr);
        makeView(cls, "w" + sfx);
        // gf defines the function help plus suffix; unused defines no function, and op calls help
        // plus suffix while naming gu plus suffix only inside a line comment.
        String gf = (String) data(post("meta/queryoperations-create", opr("gf" + sfx, "Root-", "ItemClass", null,
                "clientScript:function help" + sfx + "() { return 1; }"), token));
        String unused = (String) data(post("meta/queryoperations-create", opr("gu" + sfx, "Root-", "ItemClass", null, "clientScript:1"), token));
        String op = (String) data(post("meta/queryoperations-create", opr("op" + sfx, cls, cls, "w" + sfx,
                "clientScript:var x = help" + sfx + "(); // gu" + sfx), token));
        // an operation needs its view, its class and the global operation whose function it calls
        List tree = (List) data(post(MP + "findDependency", pick((List) data(get(MP + "getOptions", token)), "Opr:" + op), token));
        // The node for gf is added and no node for unused is checked, so a name that appears only
        // in a comment brings in no dependency.
        assertEquals(Set.of("Opr:" + op, "CustomView:" + cls + ":w" + sfx, "ItemOnlyClass:" + cls, "GlobalFunction:" + gf), picked(tree));

        // The package holds only the class; the second create with the same name is refused even
        // though its tree differs.
        String uuid = JSONObject.fromObject(data(post(MP + "createModelPackage", Map.of("header", Map.of("modelPackageName", "mq" + sfx),
                "wholeNodes", pick(tree, "ItemOnlyClass:" + cls)), token))).getString("UUID");
        assertTrue(refused(post(MP + "createModelPackage", Map.of("header", Map.of("modelPackageName", "mq" + sfx),
                "wholeNodes", tree), token)), "a package name is used once");

        // another class of the same name is found on release and kept, until the package is told to override it
        post("meta/classes-delete/" + cls + "?cascade=true", null, token);
        // The replacement class has the same name but the display name Other, so the release meets
        // a clash.
        data(post("meta/classes-create", List.of(item(cls, "Other")), token));
        Map release = new HashMap<>(Map.of("uuid", uuid, "overrideInfo", List.of()));
        // Without override info, the release returns one conflict entry naming the class on both
        // sides and leaves the existing class untouched.
        assertEquals(List.of(Map.of("selfType", "实体类", "selfKey", cls, "dupObjType", "类", "dupObjKey", cls)),
                data(post(MP + "conflictDetectionAndRelease", release, token)));
        assertEquals("Other", jdbc.queryForObject("select plt_displayname from plt_mdl_metaclass where plt_classname = ?", String.class, cls));
        // Naming the class in overrideInfo lets the release replace it: no conflicts come back,
        // the display name is the class name again and the attribute's column exists.
        release.put("overrideInfo", List.of(Map.of("selfType", "实体类", "selfKey", cls)));
        assertEquals(List.of(), data(post(MP + "conflictDetectionAndRelease", release, token)));
        assertEquals(cls, jdbc.queryForObject("select plt_displayname from plt_mdl_metaclass where plt_classname = ?", String.class, cls));
        assertEquals(1, count("select count(*) from information_schema.columns where table_name = ? and column_name = ?", "plt_cus_" + cls.toLowerCase(), "plt_" + attr));

        assertTrue(refused(upload("not a zip".getBytes())));
        assertTrue(refused(post(MP + "getInitScriptAndModelPackageTree?UUID=none" + sfx, null, token)));
        assertTrue(refused(post(MP + "deleteModelPackage?UUID=none" + sfx, null, token)));
        // a part of a package's UUID names no package, and its files stay
        assertTrue(refused(post(MP + "deleteModelPackage?UUID=" + uuid.substring(0, 8), null, token)));
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(download(MP + "downloadModelPackage?UUID=" + uuid)))) {
            assertTrue(in.getNextEntry() != null);
        }

        // Cleanup answers are not checked.
        for (String o : List.of(op, gf, unused)) post("meta/queryoperations-delete/" + o, null, token);
        post("meta/classes-delete/" + cls + "?cascade=true", null, token);
        post("meta/attributes-delete/" + attr, null, token);
        post(MP + "deleteModelPackage?UUID=" + uuid, null, token);
    }

    /**
     * Creates an item class and an Integer attribute, then binds the attribute to the class; the
     * answer to the bind is not checked.
     */
    private void makeClass(String cls, String attr) {
        data(post("meta/classes-create", List.of(item(cls, cls)), token));
        data(post("meta/attributes-create", List.of(Map.of("attributeName", attr, "displayName", attr, "valueType", "Integer",
                "valueLength", 9, "attributeCategory", "Variable")), token));
        post("meta/entities/" + cls + "/attributes-bind", List.of(Map.of("attributeName", attr)), token);
    }

    /**
     * Returns the new view's oid; the v3 content set here is what the release check compares
     * against.
     */
    private String makeView(String cls, String view) {
        return (String) ((List) data(post("meta/views-create", List.of(Map.of("className", cls, "viewName", view,
                "displayName", view, "v3Content", "{\"k\":1}", "deviceType", "actPc")), token))).get(0);
    }

    private static Map item(String name, String display) {
        return Map.of("className", name, "displayName", display, "classCategory", "ItemClass", "parentClass", "IdItem", "zoneName", "cus");
    }

    /**
     * Map.of rejects null values, so viewName, which callers may pass as null, is put afterwards
     * into the HashMap copy.
     */
    private static Map opr(String authority, String module, String target, String view, String script) {
        Map m = new HashMap<>(Map.of("action", "url", "authority", authority, "conType", "button", "displayName", authority,
                "moduleName", module, "targetClass", target, "conditionExpre", script, "order", 1));
        m.put("viewName", view);
        return m;
    }

    /** Checks the nodes named TYPE:KEY and unchecks every other model node of the tree. */
    private static List pick(List<Map> nodes, String... keys) {
        // Recurses into each node's children list, so every node, leaves included, has to carry
        // one; Category nodes keep their flag. For example, the key Opr:abc checks a node of type
        // Opr with keyInType abc and unchecks every other model node.
        for (Map n : nodes) {
            if (!"Category".equals(n.get("type"))) n.put("checked", List.of(keys).contains(n.get("type") + ":" + n.get("keyInType")));
            pick((List) n.get("children"), keys);
        }
        return nodes;
    }

    /**
     * Collects TYPE:KEY for every node whose checked flag is true, at any depth, into a sorted set
     * so that comparisons ignore order.
     */
    private static Set<String> picked(List<Map> nodes) {
        Set<String> res = new TreeSet<>();
        for (Map n : nodes) {
            if (Boolean.TRUE.equals(n.get("checked"))) res.add(n.get("type") + ":" + n.get("keyInType"));
            res.addAll(picked((List) n.get("children")));
        }
        return res;
    }

    /**
     * Posts the bytes as the modelPackageYamlFile part of a multipart form; ByteArrayResource
     * gives no file name, so one is supplied to make the part a file.
     */
    private ResponseEntity<Map> upload(byte[] zip) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("modelPackageYamlFile", new ByteArrayResource(zip) {
            @Override
            public String getFilename() {
                return "package.zip";
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", token);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return rest.exchange("/dwf/v1/" + MP + "uploadModelPackage", HttpMethod.POST, new HttpEntity<>(form, headers), Map.class);
    }

    /**
     * Returns the raw body, which the tests use for the zip and for the release log.
     */
    private byte[] download(String path) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", token);
        return rest.exchange("/dwf/v1/" + path, HttpMethod.GET, new HttpEntity<>(headers), byte[].class).getBody();
    }

    /**
     * Fails with the body as the message when the answer is refused; otherwise returns its data
     * field.
     */
    private static Object data(ResponseEntity<Map> resp) {
        assertFalse(refused(resp), String.valueOf(resp.getBody()));
        return resp.getBody().get("data");
    }

    /**
     * A call counts as refused on an HTTP error status or when the body's code is anything but
     * 200, since an HTTP success can still carry a failure code.
     */
    private static boolean refused(ResponseEntity<Map> resp) {
        return resp.getStatusCode().isError() || !Integer.valueOf(200).equals(resp.getBody().get("code"));
    }

    /**
     * queryForObject expects exactly one row and converts its single column to Integer.
     */
    private int count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }
}
