package edu.bratato.platform.controller.modeler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.bratato.platform.ModellerTestBase;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * M6: query operations and folders in a module, the menu tree, system operations bound to class
 * views, global operations.
 */
class OperationControllerTest extends ModellerTestBase {

    String t;

    Object data(String path, Object body) {
        var r = body == null ? get(path, t) : post(path, body, t);
        assertEquals(200, r.getStatusCodeValue(), path + " " + r.getBody());
        return r.getBody().get("data");
    }

    Map opr(String authority, String displayName, String module, String action) {
        return Map.of("authority", authority, "displayName", displayName, "moduleName", module, "action", action, "conType", "button");
    }

    @Test
    void operationsModulesAndMenuTree() {
        t = adminToken();
        String s = UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase();
        String mod = "Mod" + s, cls = "Ent" + s, sys = "Opr" + s;
        String appId = (String) ((Map) data("apps/default", null)).get("id");
        data("meta/classes-create", List.of(
                Map.of("className", mod, "displayName", mod, "classCategory", "ModuleClass", "classType", "DynamicClass", "parentClass", "Module", "zoneName", "cus", "appId", appId),
                Map.of("className", cls, "displayName", cls, "classCategory", "ItemClass", "classType", "DynamicClass", "parentClass", "IdItem", "zoneName", "cus"),
                Map.of("className", sys, "displayName", sys, "classCategory", "OperationClass", "classType", "DynamicClass", "parentClass", "Operation", "zoneName", "cus")));

        String folder = (String) data("meta/queryoperations-create", opr("F" + s, "folder", mod, "folder"));
        String leaf = (String) data("meta/queryoperations-create", opr("L" + s, "leaf", "F" + s, "url"));
        data("meta/queryoperations-create", opr("U" + s, "url", mod, "url"));
        // the same display name in one module and a folder inside a folder are refused
        assertEquals(500, post("meta/queryoperations-displayNameCheck", Map.of("moduleName", mod, "displayName", "url"), t).getStatusCodeValue());
        data("meta/queryoperations-displayNameCheck", Map.of("moduleName", mod, "displayName", "folder", "oid", folder));
        assertEquals(500, post("meta/queryoperations-create", opr("G" + s, "g", "F" + s, "folder"), t).getStatusCodeValue());

        // system operation bound to class views, one at a time and in a batch
        data("meta/modules/operations", Map.of("className", sys, "bindClassName", mod, "viewName", "Multi"));
        assertEquals(500, post("meta/modules/operations", Map.of("className", sys, "bindClassName", mod, "viewName", "Multi"), t).getStatusCodeValue());
        assertEquals(List.of(sys, sys), data("meta/class/operations-batch-create",
                Map.of("classNames", List.of(cls), "operationNames", List.of(sys), "viewNames", List.of("Multi", "Single"))));
        data("meta/class/" + cls + "/views/Single/operations-untie/" + sys, Map.of());
        assertEquals(500, post("meta/class/" + cls + "/views/Single/operations-untie/" + sys, Map.of(), t).getStatusCodeValue());

        Map ops = (Map) data("meta/modules/" + mod + "/operations", null);
        Map bound = ((List<Map>) ops.get("metaOperationBOs")).get(0);
        assertEquals(sys, bound.get("className"));
        assertEquals("DynamicClass", bound.get("classType"));
        List<Map> query = (List<Map>) ops.get("queryOprConfigs");
        assertEquals("F" + s, query.get(0).get("authority"));
        assertEquals("L" + s, ((List<Map>) query.get(0).get("children")).get(0).get("authority"));

        // the menu tree read from modules-operations comes back reordered and renamed
        Map module = ((List<Map>) ((List<Map>) data("meta/modules-operations", null)).stream()
                .filter(a -> appId.equals(a.get("id"))).findFirst().get().get("children")).stream()
                .filter(m -> mod.equals(m.get("className"))).findFirst().get();
        List<Map> children = (List<Map>) module.get("children");
        java.util.Collections.reverse(children);
        children.get(1).put("displayName", "renamed");
        data("meta/modules-tree/update", List.of(module));
        query = (List<Map>) ((Map) data("meta/modules/" + mod + "/operations", null)).get("queryOprConfigs");
        assertEquals(List.of("U" + s, "F" + s), List.of(query.get(0).get("authority"), query.get(1).get("authority")));
        assertEquals("renamed", query.get(1).get("displayName"));

        // a global operation is found by its name; deleting a folder deletes what it holds
        data("meta/queryoperations-create", Map.of("authority", "R" + s, "displayName", "R" + s, "moduleName", "Root-*", "action", "global_implement", "conditionExpre", "serverScript:1+1"));
        assertEquals(1, ((List) data("meta/global-operations", Map.of("name", "R" + s))).size());
        assertTrue(((List) data("meta/operations-keywords", null)).contains("_obj"));
        data("meta/queryoperations-delete/" + folder, Map.of());
        assertNull(data("meta/queryoperations/" + leaf, null));
    }
}
