/*
 * Takes one dictionary through its whole life as admin: creation under a random ten-letter type,
 * three key-values, a paged read, an update, the refusal rules, and deletion of a key-value and
 * then of the dictionary. Responses go through ComponentControllerTest.data, which asserts 200 and
 * unwraps data.
 */
package edu.bratato.platform.controller.modeler;

import static edu.bratato.platform.controller.modeler.ComponentControllerTest.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.bratato.platform.ModellerTestBase;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** A dictionary, its key-values read page by page. */
class DataDictControllerTest extends ModellerTestBase {

    @Test
    void dictionaryWithPagedKeyValues() {
        String token = adminToken();
        // Draws ten random letters from a to z; the type has no digits, since a type with a digit,
        // abc1, is expected to be refused below.
        String type = new Random().ints(10, 'a', 'z' + 1).mapToObj(c -> String.valueOf((char) c)).collect(Collectors.joining());
        assertEquals(type, ((Map) data(post("dict-create", Map.of("type", type, "desc", "性别"), token))).get("type"));
        for (int i = 1; i <= 3; i++) {
            data(post("key-value-create", Map.of("type", type, "key", "k" + i, "label", "l" + i, "order", i), token));
        }
        // With three entries, pageIndex=1 and pageSize=2 are expected to give only k3, so page 0
        // holds two entries and page 1 the third. withPageInfo puts the rows under data, next to
        // pageInfo.
        Map paged = data(get("key-values/" + type + "?isPaged=true&pageIndex=1&pageSize=2&withPageInfo=true", token));
        List<Map> page = (List<Map>) paged.get("data");
        assertEquals(List.of("k3"), page.stream().map(m -> m.get("key")).collect(Collectors.toList()));
        assertEquals(Map.of("totalCount", 3, "pageIndex", 1, "pageSize", 2), paged.get("pageInfo"));
        // The dictionary's own oid is looked up here so that key-value-delete can be tried on it
        // below.
        List<Map> dicts = data(get("dicts", token));
        Map dict = dicts.stream().filter(d -> type.equals(d.get("type"))).findFirst().get();

        Map first = ((List<Map>) data(get("key-values/" + type, token))).get(0);
        // The update sends no type, yet the answer carries the dictionary's type.
        Map changed = data(post("key-value-update", Map.of("oid", first.get("oid"), "key", "k9", "label", "l9", "order", 9), token));
        assertEquals(type, changed.get("type"));

        // unknown dictionary type, a second dictionary of the same type, a type with digits, a dictionary row through key-value-delete
        assertTrue(get("key-values/nosuchtypeatall", token).getStatusCode().isError());
        assertTrue(post("key-value-create", Map.of("type", "nosuchtypeatall", "key", "1", "label", "x"), token).getStatusCode().isError());
        assertTrue(post("dict-create", Map.of("type", type), token).getStatusCode().isError());
        assertTrue(post("dict-create", Map.of("type", "abc1"), token).getStatusCode().isError());
        assertTrue(post("key-value-delete/" + dict.get("oid"), null, token).getStatusCode().isError());

        assertEquals(true, data(post("key-value-delete/" + first.get("oid"), null, token)));
        assertEquals(2, ((List) data(get("key-values/" + type, token))).size());
        // After the dictionary is deleted by type, listing its key-values errors just as it does
        // for an unknown type.
        assertEquals(true, data(post("dict-delete/" + type, null, token)));
        assertTrue(get("key-values/" + type, token).getStatusCode().isError());
    }
}
