/*
 * Checks that an object rule given to one user narrows the rows returned by the object query and
 * count endpoints, while the admin sees every row. The single test builds a class with one Integer
 * attribute, a user, an attribute rule mapping the class table's creator column to object ids, and
 * an object rule with an age condition. It then creates rows as the user and as the admin and
 * compares what each one reads back. Every name carries a random base-36 suffix s, so each run
 * gets its own class, attribute and user.
 */
package edu.bratato.platform.plugins.datatype;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.bratato.platform.AppTestBase;
import edu.bratato.platform.domain.modeler.AttrAccessRuleDO;
import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.ObjAccessRuleDO;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.ObjAuthService;
import edu.bratato.platform.service.org.OrgService;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.service.org.bo.UserReq;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * At run time: an object rule given to a user filters the rows the app's object API returns to
 * that user (ObjectAuthPlugin); the admin still sees every row. The model is set up through the
 * services the modeller's endpoints call.
 */
class ObjectAuthPluginTest extends AppTestBase {

    @Autowired
    MetaModelService metaModelService;
    @Autowired
    OrgService orgService;
    @Autowired
    ObjAuthService objAuthService;
    @Autowired
    ObjectMapper json;

    @Test
    void objectRuleFiltersTheUsersRows() {
        // nextInt(1 << 30) lies below 2^30, which is less than 36^6, so the suffix has at most six
        // characters.
        String s = Integer.toString(ThreadLocalRandom.current().nextInt(1 << 30), 36);
        String cls = "Tank" + s, pwd = "pw" + s;
        metaModelService.addClassesAndTransform(List.of(json.convertValue(Map.of("className", cls, "displayName", "Tank",
                "classType", "PersistentClass", "classCategory", "ItemClass", "parentClass", "IdItem", "zoneName", "cus"),
                MetaClassDO.class)), false, false);
        MetaAttributeDO age = json.convertValue(Map.of("attributeName", "age" + s, "displayName", "age", "valueType", "Integer",
                "valueLength", 9, "attributeCategory", "Variable"), MetaAttributeDO.class);
        metaModelService.addAttributes(List.of(age), false);
        metaModelService.bindAttributesToClassAndTransform(cls, List.of(age));
        String userOid = orgService.addUserWithGroupId(json.convertValue(Map.of("name", "u" + s, "displayName", "U",
                "email", "u" + s + "@example.org", "password",
                "123" + Base64.getEncoder().encodeToString(pwd.getBytes(StandardCharsets.UTF_8)) + "12345"), UserReq.class),
                Environment.ADMIN_ENV, false).getOid();
        // rows the user created, among them those with age >= 18
        objAuthService.createAttrRule(json.convertValue(Map.of("name", "own" + s,
                "content", "select plt_creator as userId, plt_oid as objId from plt_cus_" + cls.toLowerCase()), AttrAccessRuleDO.class), false);
        // The condition names the attribute column in double quotes and keeps rows with age 18 or
        // more, on top of the creator mapping.
        objAuthService.createObjRule(json.convertValue(Map.of("roleOid", userOid, "className", cls, "attrName", "oid",
                "condition", "\"age" + s + "\" >= 18", "ruleName", "own" + s), ObjAccessRuleDO.class), false);

        String user = token("u" + s, pwd), admin = adminToken();
        assertEquals(200, post("omf/entities/" + cls + "/objects-create", List.of(Map.of("age" + s, 20), Map.of("age" + s, 10)), user).getStatusCodeValue());
        assertEquals(200, post("omf/entities/" + cls + "/objects-create", List.of(Map.of("age" + s, 30)), admin).getStatusCodeValue());

        // The user sees only 20: 10 is the user's own row but fails age >= 18, and 30 was created
        // by the admin.
        assertEquals(List.of(20), ages(user, s));
        assertEquals(1, post("omf/entities/" + cls + "/objects/count", Map.of("condition", ""), user).getBody().get("data"));
        assertEquals(List.of(10, 20, 30), ages(admin, s));
    }

    private List<Object> ages(String token, String s) {
        // The class name is rebuilt as "Tank"+s and must match cls in the test.
        List<Map> rows = (List<Map>) post("omf/entities/Tank" + s + "/objects", Map.of("condition", ""), token).getBody().get("data");
        // Sorted so the comparison does not depend on row order.
        return rows.stream().map(r -> r.get("age" + s)).sorted().collect(Collectors.toList());
    }
}
