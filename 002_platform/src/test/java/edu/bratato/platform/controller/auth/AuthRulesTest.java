/*
 * Drives the modeller's authorization endpoints over HTTP as an admin and as a freshly created
 * user. It creates items, groups, conditions, rules and object rules, then checks what they
 * report. Each test builds its own names from a random suffix, because all tests share one running
 * modeller and database. Most calls go through data(), so each one also asserts HTTP 200. Failures
 * expected as 500 are checked on the raw response instead.
 */
package edu.bratato.platform.controller.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.bratato.platform.ModellerTestBase;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

/**
 * Authorization items and groups, access rules and conditions with auth/check-classes,
 * object and attribute access rules (the modeller side; run-time filtering is tested in the app).
 */
class AuthRulesTest extends ModellerTestBase {

    /**
     * A random number below 2^30 written in base 36, appended to every created name so reruns do
     * not collide with rows left from earlier runs. For example, 1295 gives "zz".
     */
    private final String s = Integer.toString(ThreadLocalRandom.current().nextInt(1 << 30), 36);

    /**
     * Fails with the response body as the message unless the status is 200, then returns the
     * body's data entry.
     */
    private static Object data(ResponseEntity<Map> r) {
        assertEquals(200, r.getStatusCodeValue(), String.valueOf(r.getBody()));
        return r.getBody().get("data");
    }

    /**
     * Maps a list of row maps to the values under one key, keeping their order. A row without the
     * key yields null.
     */
    private static List<Object> field(Object list, String name) {
        return ((List<Map>) list).stream().map(m -> m.get(name)).collect(Collectors.toList());
    }

    @Test
    void authItemsAndGroups() {
        String t = adminToken();
        data(post("auth/items-create", Map.of("authorityId", "it" + s, "displayName", "Item"), t));
        // A second create with the same authorityId answers 500.
        assertEquals(500, post("auth/items-create", Map.of("authorityId", "it" + s, "displayName", "Item"), t).getStatusCodeValue());
        data(post("auth/groups-create", List.of(Map.of("groupId", "g" + s, "displayName", "G")), t));
        data(post("auth/groups/g" + s + "/items-create", List.of(Map.of("authorityId", "it" + s, "groupId", "g" + s)), t));
        data(post("auth/groups/g" + s + "/subgroups-create", Map.of("groupId", "sg" + s, "displayName", "SG"), t));
        // List equality, so at this point the group must hold exactly this one item.
        assertEquals(List.of("it" + s), field(data(get("auth/groups/g" + s + "/items", t)), "authorityId"));
        assertEquals(List.of("sg" + s), field(data(get("auth/groups/g" + s + "/subgroups", t)), "groupId"));
        // This endpoint lists links of all groups, so only containment is checked.
        assertTrue(field(data(get("auth/group-to-subgroups", t)), "childId").contains("sg" + s));
        // A link whose body names no group is stored under the group of the path.
        data(post("auth/items-create", Map.of("authorityId", "in" + s, "displayName", "Item"), t));
        data(post("auth/groups/g" + s + "/items-create", List.of(Map.of("authorityId", "in" + s)), t));
        assertTrue(field(data(get("auth/groups/g" + s + "/items", t)), "authorityId").contains("in" + s));

        // Teardown order: the subgroup link, then the item links, then both groups, then the items
        // themselves.
        data(post("auth/groups/g" + s + "/subgroups-delete/sg" + s, null, t));
        data(post("auth/groups/g" + s + "/items-delete", List.of("it" + s, "in" + s), t));
        data(post("auth/groups-delete", List.of("g" + s, "sg" + s), t));
        data(post("auth/items-delete/it" + s, null, t));
        data(post("auth/items-delete/in" + s, null, t));
        // A deleted item reads back as 200 with null data, not as 404.
        assertEquals(null, data(get("auth/items/it" + s, t)));
    }

    @Test
    void rulesDecideByTheirConditions() {
        String t = adminToken();
        String user = "u" + s, pwd = "pw" + s;
        data(post("meta/classes-create", List.of(Map.of("className", "Doc" + s, "displayName", "Doc", "classType", "PersistentClass",
                "classCategory", "ItemClass", "parentClass", "IdItem", "zoneName", "cus")), t));
        // The password is sent in the same wrapped form as the sign-in form uses. The data is a
        // list of new oids, and its first entry is this user.
        String userOid = (String) ((List) data(post("org/users-create", List.of(Map.of("name", user, "password", wirePassword(pwd),
                "displayName", "U", "email", user + "@example.org")), t))).get(0);
        // "me" holds only for the new user and "notMe" only for a user named nobody. "named"
        // combines other conditions by their ids with a function call, and "bad" ends in a
        // dangling "and".
        List<Map> conds = (List<Map>) data(post("auth/conditions-create", List.of(
                Map.of("conditionId", "me" + s, "conditionExpre", "$env.userName == '" + user + "'"),
                Map.of("conditionId", "notMe" + s, "conditionExpre", "$env.userName == 'nobody'"),
                Map.of("conditionId", "named" + s, "conditionExpre", "me" + s + " and AlwaysTrue() and not notMe" + s),
                Map.of("conditionId", "bad" + s, "conditionExpre", "$obj.age >= 18 and")), t));
        // The combined condition validates as true, while the incomplete one answers 500.
        assertEquals(true, data(get("auth/conditions/" + conds.get(2).get("oid") + "/valid", t)));
        assertEquals(500, get("auth/conditions/" + conds.get(3).get("oid") + "/valid", t).getStatusCodeValue());

        String[] items = {"a" + s, "b" + s, "c" + s};
        String[] conditions = {"me" + s, "notMe" + s, "named" + s};
        // Pairs item i with condition i: a with me, b with notMe, c with named. Each is an
        // inheritable level-1 rule with an empty attrName.
        for (int i = 0; i < 3; i++) {
            data(post("auth/items-create", Map.of("authorityId", items[i], "displayName", items[i]), t));
            data(post("auth/rules-create", List.of(Map.of("participant", user, "className", "Doc" + s, "authority", items[i],
                    "conditionId", conditions[i], "isInheritant", true, "level", 1, "attrName", "")), t));
        }
        String ut = token(user, pwd);
        // These calls use the user's token, so conditions on $env.userName see this user.
        assertEquals(true, data(post("auth/check-classes/Doc" + s + "?authName=" + items[0], List.of(), ut)));
        assertEquals(false, data(post("auth/check-classes/Doc" + s + "?authName=" + items[1], List.of(), ut)));
        // One result row per class in the body and one column per authName in the given order.
        // Here [a, b, c] gives [true, false, true].
        assertEquals(List.of(List.of(true, false, true)),
                data(post("auth/check-classes?isArray=true&authName=" + String.join(",", items), List.of("Doc" + s), ut)));
        // An authority name with no item answers 500.
        assertEquals(500, post("auth/check-classes/Doc" + s + "?authName=none" + s, List.of(), ut).getStatusCodeValue());

        // a class rule ('' attribute) with existing parts is not invalid; one whose condition is gone is
        List<Map> rules = (List<Map>) data(get("auth/rules?condition= and r.participant = '" + user + "'", t));
        // At this point the participant filter matches exactly the three rules created in the
        // loop.
        assertEquals(3, rules.size());

        // a user's rules include those of the groups above the user's own group
        List<String> groups = (List<String>) data(post("org/groups-create", List.of(Map.of("name", "gp" + s), Map.of("name", "gc" + s)), t));
        data(post("org/groups/" + groups.get(0) + "/subgroups-create?subOids=" + groups.get(1), null, t));
        data(post("org/groups/" + groups.get(1) + "/users-create", List.of(userOid), t));
        data(post("auth/rules-create", List.of(Map.of("participant", "gp" + s, "className", "Doc" + s, "authority", items[0],
                "conditionId", conditions[0], "isInheritant", true, "level", 1, "attrName", "")), t));
        // Checks participant names, not rule counts, so this holds whatever other rules the list
        // contains.
        assertTrue(field(data(get("auth/rules?userId=" + userOid, t)), "participant").containsAll(List.of(user, "gp" + s)));
        // Removing notMe leaves item b's rule pointing at a condition that no longer exists.
        data(post("auth/conditions-delete/" + conds.get(1).get("oid"), null, t));
        List<Object> invalid = field(data(get("auth/rules-invalid", t)), "conditionId");
        assertTrue(invalid.contains("notMe" + s) && !invalid.contains("me" + s), invalid.toString());
        // Removes only the three rules read at the start of this step, not the later group rule.
        for (Map r : rules) {
            data(post("auth/rules-delete/" + r.get("oid"), null, t));
        }
    }

    @Test
    void objectAndAttributeRules() {
        String t = adminToken();
        data(post("meta/classes-create", List.of(Map.of("className", "Box" + s, "displayName", "Box", "classType", "PersistentClass",
                "classCategory", "ItemClass", "parentClass", "IdItem", "zoneName", "cus")), t));
        // The content is a query returning userId and objId pairs. The returned map carries the
        // new rule's id and content.
        Map attrRule = (Map) data(post("meta/attribute-rules-create", Map.of("name", "own" + s,
                "content", "select plt_creator as userId, plt_oid as objId from plt_cus_box" + s), t));
        Map rule = Map.of("roleOid", "9C92E891E9AE534DB685737DE467A9D0", "className", "Box" + s, "attrName", "oid",
                "condition", "\"id\" is not null", "ruleName", "own" + s);
        String id = (String) ((Map) data(post("meta/object-rules-create", rule, t))).get("id");
        // Differs in naming attribute "nope" and in its condition, and creating it answers 500.
        assertEquals(500, post("meta/object-rules-create", Map.of("roleOid", "9C92E891E9AE534DB685737DE467A9D0",
                "className", "Box" + s, "attrName", "nope", "condition", "1=1", "ruleName", "own" + s), t).getStatusCodeValue());
        assertEquals(List.of(id), field(data(get("meta/object-rules/roles/9C92E891E9AE534DB685737DE467A9D0/classes/Box" + s, t)), "id"));

        // renaming the attribute rule renames it in the object rules that use it
        data(post("meta/attribute-rules-update", Map.of("id", attrRule.get("id"), "name", "mine" + s,
                "content", attrRule.get("content")), t));
        assertEquals("mine" + s, ((Map) data(get("meta/object-rules/" + id, t))).get("ruleName"));
        // Looking up the new name returns the same attribute rule.
        assertEquals(attrRule.get("id"), ((Map) data(get("meta/attribute-rules/names/mine" + s, t))).get("id"));

        // An unknown id is reported as code 404 inside the body, not as the HTTP status.
        assertEquals(404, post("meta/object-rules-delete/none" + s, null, t).getBody().get("code"));
        // With cascade=true, deleting the attribute rule also removes the object rules that use
        // it, which the next line confirms.
        data(post("meta/attribute-rules-delete/" + attrRule.get("id") + "?cascade=true", null, t));
        assertFalse(field(data(get("meta/object-rules", t)), "id").contains(id));
    }
}
