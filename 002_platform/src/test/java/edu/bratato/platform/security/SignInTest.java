package edu.bratato.platform.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import edu.bratato.platform.ModellerTestBase;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The admin and a user created in the organisation sign in at POST dwf/v1/login; each token opens
 * the protected paths (the admin's through TokenParser, the user's through the token processor);
 * a wrong password or a frozen user is refused.
 */
class SignInTest extends ModellerTestBase {

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void adminAndCreatedUserSignInWrongPasswordAndFrozenUserRefused() {
        String admin = adminToken();
        assertEquals("admin", userName(admin));
        assertNotEquals(200, get("org/users", null).getStatusCodeValue());
        assertNotEquals(200, get("org/users", "not-a-token").getStatusCodeValue());
        assertRefused(login("admin", "wrong"));

        String name = "si" + UUID.randomUUID().toString().substring(0, 8);
        Map user = Map.of("name", name, "password", wirePassword("secret1"), "displayName", "Sign In", "email", name + "@example.com");
        ResponseEntity<Map> created = post("org/users-create", List.of(user), admin);
        assertEquals(200, created.getStatusCodeValue());

        assertEquals(name, userName(token(name, "secret1")));
        assertRefused(login(name, "secret2"));
        assertRefused(login("nobody" + name, "secret1"));

        jdbc.update("update plt_org_user set plt_isfrozen = true where plt_name = ?", name);
        assertRefused(login(name, "secret1"));
    }

    private String userName(String token) {
        ResponseEntity<Map> env = get("org/current-user-environment", token);
        assertEquals(200, env.getStatusCodeValue());
        return (String) ((Map) env.getBody().get("data")).get("userName");
    }

    /** The failure answer is 401, which the server's error page turns into 404: never 200, never a token. */
    private static void assertRefused(ResponseEntity<String> answer) {
        assertNotEquals(200, answer.getStatusCodeValue());
        assertNull(answer.getHeaders().getFirst("Authorization"));
    }
}
