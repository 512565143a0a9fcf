/*
 * Creates four query operations through the modeller, runs each through its execute path as the
 * admin, and reads plt_sys_log and the operation table directly with JdbcTemplate. This shows what
 * ran and what it changed. Two runs answer with data, one procedure returns no rows but leaves its
 * update in place, and a throwing script and an unknown name are refused.
 */
package edu.bratato.platform.controller.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import edu.bratato.platform.ModellerTestBase;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * An operation made in the modeller runs its server script (GraalJS) or procedure through
 * meta/operations/{name}/execute, and the run is written to plt_sys_log.
 */
class ExecuteOperationTest extends ModellerTestBase {

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void serverScriptAndProcedureRunAndAreLogged() {
        // x is the low part of nanoTime in base 36, e.g. 12345678 becomes 7clzi, so each run's
        // operation names are new and the log lookups below match a single row.
        String tok = adminToken(), x = Long.toString(System.nanoTime() % 100000000L, 36);
        // Each row holds the name, the implementType and the conditionExpre, which carries the
        // code after a prefix naming its kind; the update targets this operation's own config row
        // through its authority.
        String[][] ops = {{"h7Add" + x, "serverScript", "serverScript:1+1"}, {"h7Proc" + x, "procedure", "procedure:select 40+2"},
                {"h7Bad" + x, "serverScript", "serverScript:throw 'bad'"},
                {"h7Upd" + x, "procedure", "procedure:update PLT_FPT_QueryOprConfig set plt_icon = 'ran' where plt_authority = 'h7Upd" + x + "'"}};
        for (String[] op : ops) {
            assertEquals(200, post("meta/queryoperations-create", Map.of("authority", op[0], "displayName", op[0], "action", "implement",
                    "conType", "button", "moduleName", "ItemClass", "implementType", op[1], "conditionExpre", op[2]), tok).getBody().get("code"));
        }
        Map<String, Object> params = Map.of("className", "ItemClass", "objs", List.of());
        // The script 1+1 answers the number 2.
        assertEquals(2, post("meta/operations/" + ops[0][0] + "/execute", params, tok).getBody().get("data"));
        // The procedure's single row comes back as a list of its one column, 42.
        assertEquals(List.of(42), post("meta/operations/" + ops[1][0] + "/execute", params, tok).getBody().get("data"));
        // Each run leaves a log row keyed by operation name; queryForObject fails on zero or
        // several matches, which the unique names prevent.
        assertEquals(List.of("SERVER_SCRIPT", "PROCEDURE"), List.of(ops[0][0], ops[1][0]).stream().map(o -> jdbc.queryForObject(
                "select plt_implementtype from plt_sys_log where plt_operationname = ?", String.class, o)).collect(java.util.stream.Collectors.toList()));
        // a procedure that returns no rows answers success with no data, and its change is kept
        Map<String, Object> noRows = post("meta/operations/" + ops[3][0] + "/execute", params, tok).getBody();
        // Arrays.asList is used because List.of refuses a null element.
        assertEquals(Arrays.asList(200, null), Arrays.asList(noRows.get("code"), noRows.get("data")));
        // Reading the icon through jdbc, outside the request, shows the update is visible.
        assertEquals("ran", jdbc.queryForObject("select plt_icon from PLT_FPT_QueryOprConfig where plt_authority = ?", String.class, ops[3][0]));
        // a failing script and an unknown operation are refused
        assertNotEquals(200, post("meta/operations/" + ops[2][0] + "/execute", params, tok).getStatusCodeValue());
        // Only a non-200 status is required here, not a particular error code.
        assertNotEquals(200, post("meta/operations/nosuch" + x + "/execute", params, tok).getStatusCodeValue());
    }
}
