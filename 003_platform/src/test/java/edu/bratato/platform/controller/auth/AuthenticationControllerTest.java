/*
 * Inserts a fresh user straight into plt_org_user with an md5 password and a random oid. It then
 * logs in through the app endpoint and uses the token on a data set count and on the current-user
 * endpoint. Refusals are checked for wrong passwords of both the user and the admin, and, after
 * plt_isfrozen is set, for the user's correct password.
 */
package edu.bratato.platform.controller.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import edu.bratato.platform.AppTestBase;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * GET dwf/v1/app/login gives the admin and a stored user a token that opens omf/*; a wrong
 * password or a frozen user gets no token.
 */
class AuthenticationControllerTest extends AppTestBase {

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void adminAndUserGetTokensWrongPasswordAndFrozenUserRefused() {
        String name = "a1" + UUID.randomUUID().toString().substring(0, 8);
        // A dashless upper-case UUID of 32 hex characters, which must come back unchanged as
        // userOid.
        String oid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        jdbc.update("insert into plt_org_user(plt_oid, plt_name, plt_displayname, plt_password, plt_isfrozen) values (?, ?, ?, md5(?), false)",
                oid, name, "Mobile", "secret1");

        assertEquals(200, count(adminToken()).getStatusCodeValue());
        String userToken = token(name, "secret1");
        // The user's token works on the same count endpoint and yields 0.
        assertEquals(0, ((Number) count(userToken).getBody().get("data")).intValue());
        assertEquals(oid, ((Map) get("org/current-user-environment", userToken).getBody().get("data")).get("userOid"));
        // A request with no Authorization header must not get 200.
        assertNotEquals(200, count(null).getStatusCodeValue());

        assertRefused(name, "secret2");
        assertRefused("admin", "wrong");
        jdbc.update("update plt_org_user set plt_isfrozen = true where plt_oid = ?", oid);
        assertRefused(name, "secret1");
    }

    private ResponseEntity<Map> count(String token) {
        return post("omf/entities/MetaDataSet/objects/count", Map.of("condition", ""), token);
    }

    private void assertRefused(String userName, String password) {
        // Login is called directly rather than through token, so a refusal shows as an HTTP
        // status. A missing body counts as null data.
        ResponseEntity<Map> answer = rest.getForEntity("/dwf/v1/app/login?userName={u}&password={p}", Map.class, userName, password);
        assertNotEquals(200, answer.getStatusCodeValue());
        assertEquals(null, answer.getBody() == null ? null : answer.getBody().get("data"));
    }
}
