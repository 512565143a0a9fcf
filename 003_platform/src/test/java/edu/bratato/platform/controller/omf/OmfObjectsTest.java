/*
 * Drives the object HTTP API end to end against classes built at test time through the modelling
 * services: it covers create, query, paging, update and delete, relation joins and trees, batches,
 * file attributes, class event scripts and per-user row rules. model() runs before every test and
 * always fetches a fresh admin token into tok, but builds the model only once per JVM, guarded by
 * the static modelled flag. Class names carry the run suffix X, while attribute names are fixed
 * and created only when absent. data() is the shared path for every call: post, require body code
 * 200, return the data field; list, oid and count narrow it.
 */
package edu.bratato.platform.controller.omf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static java.util.stream.Collectors.toList;

import com.fasterxml.jackson.databind.ObjectMapper;

import edu.bratato.platform.AppTestBase;
import edu.bratato.platform.controller.modeler.req.NoAttrsMetaRelationBO;
import edu.bratato.platform.domain.itemclass.rules.AccessRule;
import edu.bratato.platform.domain.itemclass.rules.Condition;
import edu.bratato.platform.domain.modeler.AttrAccessRuleDO;
import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.ObjAccessRuleDO;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.ObjAuthService;
import edu.bratato.platform.service.modeler.RuleService;
import edu.bratato.platform.service.modeler.ScriptCodeService;
import edu.bratato.platform.service.org.OrgService;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.service.org.bo.UserReq;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

/**
 * Run-time objects and class event scripts over HTTP, on classes made through
 * the modeller's services: P (no scripts), T (event scripts), S (site), R (relation P->S).
 */
class OmfObjectsTest extends AppTestBase {

    /**
     * Run suffix: nanoTime modulo 10^8 written in base 36 is at most six characters, since 36^6
     * exceeds 10^8; for example 12345678 becomes "7clzi".
     */
    static final String X = Long.toString(System.nanoTime() % 100000000L, 36);
    static final String P = "Pmp" + X, T = "Tnk" + X, S = "Sit" + X, R = "Rel" + X;
    static final String EP = "omf/entities/" + P + "/", ET = "omf/entities/" + T + "/", RR = "omf/relations/" + R + "/";
    /**
     * Static because JUnit makes a new test instance per method, so an instance field would not
     * stop the model being built again for each test.
     */
    static boolean modelled;

    @Autowired MetaModelService meta;
    @Autowired ScriptCodeService scripts;
    @Autowired OrgService org;
    @Autowired ObjAuthService objAuth;
    @Autowired RuleService rules;
    @Autowired ObjectMapper json;
    /**
     * Reset to the admin token before each test; objectRulesFilterRowsForNonAdmin switches it to a
     * plain user's token partway through.
     */
    String tok;

    @BeforeEach
    void model() {
        tok = adminToken();
        if (modelled) return;
        // Each entry is name:type:length, split into three parts; an attribute that already exists
        // is left as it is, so reruns reuse it.
        for (String a : List.of("h7flow:Integer:9", "h7name:String:50", "h7memo:Clob:0", "h7doc:LocalFile:0")) {
            String[] t = a.split(":");
            if (meta.getMetaAttributeEn(t[0]) == null) meta.addAttributes(List.of(json.convertValue(Map.of("attributeName", t[0],
                    "valueType", t[1], "valueLength", Integer.valueOf(t[2])), MetaAttributeDO.class)), false);
        }
        // The c == R tests compare references; they hold because c iterates the very same constant
        // objects.
        for (String c : List.of(P, T, S, R)) {
            Map<String, Object> m = Map.of("className", c, "displayName", c, "classType", "PersistentClass", "zoneName", "cus",
                    "classCategory", c == R ? "RelationClass" : "ItemClass", "parentClass", c == R ? "Relation" : "IdItem", "leftClass", P, "rightClass", S);
            if (c == R) meta.addRelationsAndTransform(List.of(json.convertValue(m, NoAttrsMetaRelationBO.class)), false);
            else meta.addClassesAndTransform(List.of(json.convertValue(m, MetaClassDO.class)), false, false);
            // S gets only h7name and R only h7flow, while P and T get all four; the
            // reference-expansion test depends on S having h7name.
            String attrs = c == S ? "h7name" : c == R ? "h7flow" : "h7flow h7name h7memo h7doc";
            meta.bindAttributesToClassAndTransform(c, Arrays.stream(attrs.split(" ")).map(n -> json.convertValue(Map.of("attributeName", n), MetaAttributeDO.class)).collect(toList()));
        }
        // the scripts the modeller's scripts-update/{action} stores
        scripts.addOrUpdateScript2Class(T, "BeforeCreate", "if (obj.h7flow == 99) { throw 'flow 99 refused'; } obj.h7name = 's-' + obj.h7name; obj.h7flow = obj.h7flow + 1;");
        scripts.addOrUpdateScript2Class(T, "AfterCreate", "var m = new (Java.type('java.util.HashMap'))(); m.put('h7name', 'after-' + obj.h7name); omf.create(m, '" + S + "');");
        scripts.addOrUpdateScript2Class(T, "BeforeUpdate", "obj.h7memo = 'touched';");
        // Set only after every step succeeds, so a failure partway through repeats the whole setup
        // in the next test.
        modelled = true;
    }

    Object data(String path, Object body) {
        ResponseEntity<Map> r = post(path, body, tok);
        // The message supplier is evaluated only on failure and shows the path and the whole
        // response body.
        assertEquals(200, r.getBody().get("code"), () -> path + " " + r.getBody());
        return r.getBody().get("data");
    }

    List<Map<String, Object>> list(String path, Object body) {
        return (List<Map<String, Object>>) data(path, body);
    }

    String oid(String cls, Map<String, Object> obj) {
        // Creates a single object and returns the oid of the first element of the returned list.
        return (String) list("omf/entities/" + cls + "/objects-create", List.of(obj)).get(0).get("oid");
    }

    int count(String cls, String cond) {
        // The count may arrive as any Number type, so intValue is used rather than a cast to
        // Integer.
        return ((Number) data("omf/entities/" + cls + "/objects/count", Map.of("condition", cond))).intValue();
    }

    @Test
    void entityObjectsCreateQueryPageUpdateDelete() {
        List<Map<String, Object>> two = list(EP + "objects-create", List.of(Map.of("h7flow", 12, "h7name", "a"), Map.of("h7flow", 13, "h7name", "b")));
        // Only the first object has flow 12, so the filtered query returns one row.
        List<Map<String, Object>> one = list(EP + "objects", Map.of("condition", "and obj.h7flow = 12"));
        assertEquals(1, one.size());
        // paging: page 1 (from 0) of size 1 in flow order is the second object; totalCount counts all
        Map<String, Object> page = (Map<String, Object>) data(EP + "objects?pageIndex=1&pageSize=1&totalCount=true",
                Map.of("condition", "and obj.h7flow >= 12 and obj.h7flow <= 13 order by obj.h7flow"));
        assertEquals(2, ((Number) page.get("totalCount")).intValue());
        assertEquals(13, ((List<Map<String, Object>>) page.get("data")).get(0).get("h7flow"));
        // This is object "b" (flow 13), which is then raised to 14 and read back by oid.
        String oid = (String) two.get(1).get("oid");
        list(EP + "objects-update", List.of(Map.of("oid", oid, "h7flow", 14)));
        assertEquals(14, ((Map<String, Object>) data(EP + "objects/" + oid, List.of())).get("h7flow"));
        data(EP + "objects-delete", List.of(oid));
        assertEquals(0, count(P, "and obj.oid = '" + oid + "'"));
        // a mistake the code checks: an unknown attribute in a condition
        assertNotEquals(200, post(EP + "objects", Map.of("condition", "and obj.nosuch = 1"), tok).getStatusCodeValue());
    }

    @Test
    void relationObjectsJoinedTreeAndReferences() {
        String p = oid(P, Map.of("h7flow", 40, "h7name", "ref" + X)), s = oid(S, Map.of("h7name", "ref" + X));
        // The relation links pump p (left) to site s (right) and holds its own h7flow of 5.
        String rel = (String) list(RR + "objects-create", List.of(Map.of("leftOid", p, "rightOid", s, "h7flow", 5))).get(0).get("oid");
        List<List<Map<String, Object>>> joined = (List<List<Map<String, Object>>>) data(RR + "objects/joined",
                Map.of("condition", "and leftclass.plt_oid = '" + p + "'"));
        // The joined result is three parallel lists, so index 2 holds the right-hand objects.
        assertEquals(s, joined.get(2).get(0).get("oid")); // [lefts, relations, rights]
        // Each inner list is one left object, one right object and then the relation's own values;
        // the second map is the right end, whose name is checked below.
        List<Map<String, Object>> withEnd = list(RR + "objects-create-withEntityObj",
                List.of(List.of(Map.of("h7name", "l" + X), Map.of("h7name", "r" + X), Map.of("h7flow", 6))));
        Map<String, Object> detail = list(RR + "objects-withEntityObj",
                Map.of("condition", "and obj.oid = '" + withEnd.get(0).get("oid") + "'")).get(0);
        assertEquals("r" + X, ((Map<String, Object>) detail.get("rightObj")).get("h7name"));
        // The tree walks left to right from p for up to two levels, so p's first child has s as
        // its right_oid.
        List<Map<String, Object>> tree = list(RR + "tree",
                Map.of("queryDirection", "LEFT_TO_RIGHT", "recursiveLevel", 2, "rootCondition", "and leftclass.plt_oid = '" + p + "'"));
        assertEquals(s, ((List<Map<String, Object>>) tree.get(0).get("children")).get(0).get("right_oid"));
        // reference expansion: P.h7name -> S.h7name brings the site along
        Map<String, List<Map<String, Object>>> refs = (Map<String, List<Map<String, Object>>>) data(EP + "objects",
                Map.of("condition", "and obj.oid = '" + p + "'", "refs", List.of(Map.of("sourceAttr", "h7name", "targetClass", S, "targetAttr", "h7name"))));
        assertEquals(s, refs.get(S).get(0).get("oid"));
        data(RR + "objects-delete", List.of(rel));
        assertEquals(0, ((Number) data(RR + "objects/count", Map.of("condition", "and obj.oid = '" + rel + "'"))).intValue());
    }

    @Test
    void batchRollsBackWholeNextCreateDuplicatesDeleteByCondition() {
        String p = oid(P, Map.of("h7flow", 50, "h7name", "keep"));
        // A good batch: one T create, whose BeforeCreate stores name "s-b"+X, and an update of p
        // from flow 50 to 51.
        List<Map<String, Object>> ok = List.of(Map.of("action", "create", "className", T, "objs", List.of(Map.of("h7flow", 30, "h7name", "b" + X))),
                Map.of("action", "update", "className", P, "objs", List.of(Map.of("oid", p, "h7flow", 51))));
        // the third event's BeforeCreate script throws: the create and update before it are undone
        List<Map<String, Object>> failing = new java.util.ArrayList<>(ok);
        failing.add(Map.of("action", "create", "className", T, "objs", List.of(Map.of("h7flow", 99, "h7name", "z"))));
        assertNotEquals(200, post("omf/cud-batch", failing, tok).getStatusCodeValue());
        // The name is looked up with its "s-" prefix because the script rewrote it; none exists,
        // since the refused third event undid the whole batch.
        assertEquals(0, count(T, "and obj.h7name = 's-b" + X + "'"));
        assertEquals(1, count(P, "and obj.oid = '" + p + "' and obj.h7flow = 50"));
        // Run without the failing event, the batch returns one entry per event, and then the T
        // object exists.
        assertEquals(2, ((List<?>) data("omf/cud-batch", ok)).size());
        assertEquals(1, count(T, "and obj.h7name = 's-b" + X + "'"));
        // non-transactional: the good event stays, the bad one is reported
        Map<String, List<?>> part = (Map<String, List<?>>) data("omf/cud-batch-non-transactional",
                List.of(Map.of("action", "create", "className", T, "objs", List.of(Map.of("h7flow", 31, "h7name", "n" + X), Map.of("h7flow", 99)))));
        assertEquals(1, part.get("success").size());
        assertEquals(1, part.get("failure").size());
        // p now has flow 51 from the good batch, so only h7flow is reported as a clash; the name
        // "q" is unused.
        assertEquals(List.of("h7flow"), data(EP + "objects/duplicateValueCheck", Map.of("attrNames", List.of("h7flow", "h7name"), "obj", Map.of("h7flow", 51, "h7name", "q"))));
        // next-create: _tobe: placeholders tie the relation to the new pump and the new site
        data("omf/next-create", List.of(Map.of("className", P, "objs", List.of(Map.of("h7name", "nc" + X, "oid", "_tobe:P1", "_nextCreate",
                List.of(Map.of("className", R, "objs", List.of(Map.of("relation_leftOid", "_tobe:P1", "relation_rightOid", "_tobe:S1", "right_oid", "_tobe:S1", "right_h7name", "ncs" + X)))))))));
        // One joined row with both new names shows that the placeholders resolved to the objects
        // created in the same call.
        assertEquals(1, ((Number) data(RR + "objects/joined/count",
                Map.of("condition", "and leftclass.plt_h7name = 'nc" + X + "' and rightclass.plt_h7name = 'ncs" + X + "'"))).intValue());
        data(EP + "objects-delete-by-condition", Map.of("condition", "and obj.oid = '" + p + "'"));
        assertEquals(0, count(P, "and obj.oid = '" + p + "'"));
        // A delete by condition with no condition at all is refused.
        assertNotEquals(200, post(EP + "objects-delete-by-condition", Map.of(), tok).getStatusCodeValue());
    }

    @Test
    void distinctValuesAndFileAttribute() {
        // Two objects with the same flow 70 but different names, so the distinct h7flow values are
        // [70] and their count is 1.
        String p = oid(P, Map.of("h7flow", 70, "h7name", "d" + X)); oid(P, Map.of("h7flow", 70, "h7name", "e" + X));
        String cond = "and obj.h7name in ('d" + X + "', 'e" + X + "')";
        assertEquals(List.of(70), data("omf/classes/" + P + "/attributes/h7flow/distinct-values", Map.of("condition", cond)));
        assertEquals(1, data("omf/classes/" + P + "/attributes/h7flow/distinct-values/count", Map.of("condition", cond)));
        assertNotEquals(200, post("omf/classes/" + P + "/attributes/nosuch/distinct-values", Map.of("condition", ""), tok).getStatusCodeValue());
        String base = "omf/classes/" + P + "/objects/" + p + "/attributes/h7doc";
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        byte[] bytes = ("file " + X).getBytes(StandardCharsets.UTF_8);
        // The anonymous subclass gives the part a filename; a bare ByteArrayResource has none, and
        // the multipart part would not carry one.
        form.add("file", new ByteArrayResource(bytes) { public String getFilename() { return "f.txt"; } });
        data(base + "/bytes-update", form);
        // Built by hand because the response is raw bytes rather than a Map; the full path is
        // written out.
        HttpHeaders h = new HttpHeaders(); h.set("Authorization", tok);
        assertArrayEquals(bytes, rest.exchange("/dwf/v1/" + base + "/bytes?attachment=true", HttpMethod.GET, new HttpEntity<>(h), byte[].class).getBody());
        data(base + "/delete", null);
        // After the delete the file attribute has no bytes left, so reading it fails.
        assertNotEquals(200, get(base + "/bytes", tok).getStatusCodeValue());
    }

    @Test
    void eventScriptsRunBeforeAndAfterWrites() {
        Map<String, Object> made = list(ET + "objects-create", List.of(Map.of("h7flow", 1, "h7name", "m" + X))).get(0);
        // Flow 1 is stored as 2 and the name gains "s-", both by BeforeCreate.
        assertEquals("s-m" + X, made.get("h7name")); // BeforeCreate changed the stored object
        assertEquals(2, made.get("h7flow"));
        assertEquals(1, count(S, "and obj.h7name = 'after-s-m" + X + "'")); // AfterCreate wrote another class
        Map<String, Object> upd = list(ET + "objects-update", List.of(Map.of("oid", made.get("oid"), "h7flow", 3))).get(0);
        // The update sends only h7flow, but BeforeUpdate sets h7memo in the same write.
        assertEquals("touched", upd.get("h7memo"));
        assertNotEquals(200, post(ET + "objects-create", List.of(Map.of("h7flow", 99)), tok).getStatusCodeValue());
    }

    @Test
    void objectRulesFilterRowsForNonAdmin() {
        // The password sent is the Base64 of "secret7" between fixed digits; token() below logs in
        // with the plain "secret7".
        String uid = org.addUserWithGroupId(json.convertValue(Map.of("name", "h7u" + X, "email", "h7u" + X + "@example.com",
                "password", "123" + Base64.getEncoder().encodeToString("secret7".getBytes()) + "12345"), UserReq.class), Environment.ADMIN_ENV, false).getOid();
        // The attribute rule's SQL maps each row of P's table to its creator, and the object rule
        // below ties it to the new user with condition 1=1.
        objAuth.createAttrRule(json.convertValue(Map.of("name", "h7r" + X,
                "content", "select plt_creator as userId, plt_oid as objId from plt_cus_" + P.toLowerCase()), AttrAccessRuleDO.class), false);
        objAuth.createObjRule(json.convertValue(Map.of("roleOid", uid, "className", P, "attrName", "oid", "condition", "1=1", "ruleName", "h7r" + X), ObjAccessRuleDO.class), false);
        // Created as admin before the switch, so the new user must not see it.
        oid(P, Map.of("h7name", "admins"));
        tok = token("h7u" + X, "secret7");
        // The user has created nothing yet, so the rule leaves no rows to count.
        assertEquals(0, count(P, ""));
        String mine = oid(P, Map.of("h7name", "mine"));
        List<Map<String, Object>> seen = list(EP + "objects", Map.of("condition", ""));
        assertEquals(List.of(mine), seen.stream().map(o -> o.get("oid")).collect(toList()));
        // a relation attribute the user may not edit keeps its value
        String rel = (String) list(RR + "objects-create", List.of(Map.of("leftOid", mine, "rightOid", oid(S, Map.of("h7name", "s")),
                "h7flow", 5))).get(0).get("oid");
        // A condition that is always false, used by the rule below to deny the user editing h7flow
        // on R.
        rules.createConditions(List.of(json.convertValue(Map.of("conditionId", "h7no" + X, "conditionExpre", "false"), Condition.class)));
        rules.createRules(List.of(json.convertValue(Map.of("participant", "h7u" + X, "className", R, "authority", "EditObjects",
                "conditionId", "h7no" + X, "isInheritant", true, "level", 1, "attrName", "h7flow"), AccessRule.class)), false);
        // The update still returns code 200; the value check afterwards shows the denied attribute
        // unchanged.
        list(RR + "objects-update", List.of(Map.of("oid", rel, "h7flow", 9)));
        tok = adminToken();
        // Back as admin, rows from both users are visible: at least "admins" and "mine".
        assertTrue(count(P, "") > 1);
        assertEquals(5, ((Map) data(RR + "objects/" + rel, List.of())).get("h7flow"));
    }
}
