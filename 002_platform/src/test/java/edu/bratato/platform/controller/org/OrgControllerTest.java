/*
 * Exercises the organisation endpoints as the admin. Groups are created and nested, and a user is
 * created into a group, read back, signed in, moved to another group and deleted together with the
 * groups. A second test checks that self nesting, repeated nesting, cycles, invalid users and name
 * clashes between users and groups are refused. Names carry an eight-character random suffix so
 * runs don't collide. The data helper fails the test on any non-200 answer before unwrapping data.
 * The controller's cacheOrgTree flag is switched on around one check and restored in finally.
 */
package edu.bratato.platform.controller.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import edu.bratato.platform.ModellerTestBase;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;

/**
 * Users and groups are created, nested, read back, updated and deleted; a created user signs in
 * with its password and sees only its own part of the group tree.
 */
class OrgControllerTest extends ModellerTestBase {

    /**
     * The bean may be a proxy; the test unwraps it below to set its cacheOrgTree field directly.
     */
    @Autowired
    OrgCommonController orgCommonController;

    @Test
    void createNestReadUpdateAndDeleteUsersAndGroups() {
        String admin = adminToken();
        String s = UUID.randomUUID().toString().substring(0, 8);
        get("org/groups/tree", admin); // an earlier answer must not hide the groups created below

        // One request creates both groups, and the answer lists their oids in request order, so
        // index 0 is the parent.
        List<String> groups = data(post("org/groups-create", List.of(Map.of("name", "p" + s), Map.of("name", "c" + s)), admin));
        String parent = groups.get(0), child = groups.get(1);
        // Nesting passes the child oids as a query parameter with no body.
        assertEquals(200, post("org/groups/" + parent + "/subgroups-create?subOids=" + child, null, admin).getStatusCodeValue());
        // The user is created already inside the child group; the explicit type argument is needed
        // because data is generic.
        String user = this.<List<String>>data(post("org/users-create", List.of(user("u" + s, "secret1", List.of(child))), admin)).get(0);

        // The condition parameter is query text using an o. alias; the read gives the user's group
        // ids but no password.
        Map read = this.<List<Map>>data(get("org/users?condition=and o.name='u" + s + "'", admin)).get(0);
        assertEquals(List.of(child), read.get("groupIds"));
        assertNull(read.get("password"));
        assertEquals(List.of("c" + s), groupNames(user, admin));
        // The count endpoint takes the same kind of condition, but on a u. alias.
        assertEquals(1, (Integer) data(get("org/users-count?condition=and u.name='u" + s + "'", admin)));

        // The admin's tree lists root groups; the new parent is found by name and must have the
        // child as its first child.
        Map adminTree = tree(admin).stream().filter(n -> ("p" + s).equals(name(n))).findFirst().orElseThrow();
        assertEquals("c" + s, name(((List<Map>) adminTree.get("childrenGroups")).get(0)));
        // Signed in as the new user, the tree holds only its own group c, not the parent p above
        // it.
        String userToken = token("u" + s, "secret1");
        assertEquals(List.of("c" + s), tree(userToken).stream().map(OrgControllerTest::name).collect(Collectors.toList()));
        // With tree caching on, the user still gets its own tree and not the one cached for the admin.
        OrgCommonController cached = AopTestUtils.getTargetObject(orgCommonController);
        cached.cacheOrgTree = true;
        try {
            // Filling the cache with the admin's tree first makes the next call the one that could
            // wrongly reuse it.
            tree(admin);
            assertEquals(List.of("c" + s), tree(userToken).stream().map(OrgControllerTest::name).collect(Collectors.toList()));
        } finally {
            // Restored even when the assertion fails, so later tests on the shared context run
            // without caching.
            cached.cacheOrgTree = false;
        }
        assertEquals(user, ((Map) data(get("org/current-user-environment", userToken))).get("userOid"));

        // The update carries a new password and only the parent group, and it replaces the
        // membership, as the group names read next show.
        Map update = user("u" + s, "secret9", List.of(parent));
        // The oid marks which user to update; the helper returns a mutable map for this.
        update.put("oid", user);
        assertEquals(true, data(post("org/users-update", update, admin)));
        assertEquals(List.of("p" + s), groupNames(user, admin));
        // A fresh sign-in with the new password shows the password was changed.
        assertEquals("u" + s, ((Map) data(get("org/current-user-environment", token("u" + s, "secret9")))).get("userName"));

        // Removing the user from the parent leaves it in no group; the user itself is deleted
        // next.
        assertEquals(200, post("org/groups/" + parent + "/users-delete", List.of(user), admin).getStatusCodeValue());
        assertEquals(List.of(), groupNames(user, admin));
        assertEquals(200, post("org/users-delete/" + user, null, admin).getStatusCodeValue());
        assertEquals(0, (Integer) data(get("org/users-count?condition=and u.name='u" + s + "'", admin)));
        // cascade=true removes the parent together with its nested child, so the count over both
        // names falls to zero.
        assertEquals(200, post("org/groups-delete/" + parent + "?cascade=true", null, admin).getStatusCodeValue());
        assertEquals(0, (Integer) data(get("org/groups-count?condition=and g.name in ('p" + s + "','c" + s + "')", admin)));
    }

    @Test
    void nestingAndNamingRulesRefuseBadRequests() {
        String admin = adminToken();
        String s = UUID.randomUUID().toString().substring(0, 8);
        List<String> groups = data(post("org/groups-create", List.of(Map.of("name", "a" + s), Map.of("name", "b" + s)), admin));
        String a = groups.get(0), b = groups.get(1);

        // A group can't be its own subgroup.
        assertNotEquals(200, post("org/groups/" + a + "/subgroups-create?subOids=" + a, null, admin).getStatusCodeValue());
        assertEquals(200, post("org/groups/" + a + "/subgroups-create?subOids=" + b, null, admin).getStatusCodeValue());
        // Nesting the same pair twice is refused, and b under a followed by a under b would close
        // a cycle.
        assertNotEquals(200, post("org/groups/" + a + "/subgroups-create?subOids=" + b, null, admin).getStatusCodeValue());
        assertNotEquals(200, post("org/groups/" + b + "/subgroups-create?subOids=" + a, null, admin).getStatusCodeValue());
        assertEquals(List.of("b" + s), this.<List<Map>>data(get("org/groups/" + a + "/subgroups", admin))
                .stream().map(g -> (String) g.get("name")).collect(Collectors.toList()));

        // A group already holds the name a plus suffix, so a user of that name is refused.
        assertNotEquals(200, post("org/users-create", List.of(user("a" + s, "secret1", null)), admin).getStatusCodeValue());
        Map badMail = user("m" + s, "secret1", null);
        badMail.put("email", "no-mail");
        assertNotEquals(200, post("org/users-create", List.of(badMail), admin).getStatusCodeValue());
        // A five-character password is refused while secret1 passes; the second create of the same
        // name is refused as a duplicate.
        assertNotEquals(200, post("org/users-create", List.of(user("m" + s, "12345", null)), admin).getStatusCodeValue());
        assertEquals(200, post("org/users-create", List.of(user("m" + s, "secret1", null)), admin).getStatusCodeValue());
        assertNotEquals(200, post("org/users-create", List.of(user("m" + s, "secret1", null)), admin).getStatusCodeValue());
        // A group may not take a name that a user already has.
        assertNotEquals(200, post("org/groups-create", List.of(Map.of("name", "m" + s)), admin).getStatusCodeValue());
        // Deleting the user with this fixed oid is refused.
        assertNotEquals(200, post("org/users-delete/9C92E891E9AE534DB685737DE467A9D0", null, admin).getStatusCodeValue());
        // Only the one accepted create left a user named m plus the suffix.
        assertEquals(1, (Integer) data(get("org/users-count?condition=and u.name='m" + s + "'", admin)));
    }

    /**
     * Builds a user body with the password put through wirePassword and a mail address made from
     * the name; groupIds is left out when null. It is copied into a HashMap so callers can add oid
     * or change email.
     */
    private static Map<String, Object> user(String name, String password, List<String> groupIds) {
        Map<String, Object> user = new java.util.HashMap<>(Map.of("name", name, "password", wirePassword(password),
                "displayName", name, "email", name + "@example.com"));
        Optional.ofNullable(groupIds).ifPresent(ids -> user.put("groupIds", ids));
        return user;
    }

    private List<String> groupNames(String userOid, String token) {
        return this.<List<Map>>data(get("org/users/" + userOid + "/groups", token)).stream().map(g -> (String) g.get("name")).collect(Collectors.toList());
    }

    private List<Map> tree(String token) {
        return data(get("org/groups/tree", token));
    }

    private static String name(Map node) {
        return (String) ((Map) node.get("group")).get("name");
    }

    /**
     * Asserts a 200 status, showing the body on failure, and casts data to whatever type the
     * caller expects; a wrong type only fails where the result is used.
     */
    private <T> T data(org.springframework.http.ResponseEntity<Map> answer) {
        assertEquals(200, answer.getStatusCodeValue(), String.valueOf(answer.getBody()));
        return (T) answer.getBody().get("data");
    }
}
