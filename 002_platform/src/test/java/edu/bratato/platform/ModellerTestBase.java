package edu.bratato.platform;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The modeller started on PostgreSQL (database dwf_test, or -Dtest.database=...), called over HTTP
 * as a client does. Subclasses share one running program.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = "datasource.database=${test.database:dwf_test}")
public abstract class ModellerTestBase {

    @Autowired
    protected TestRestTemplate rest;

    /** The password as the sign-in form carries it: "123" + base64 + "12345". */
    protected static String wirePassword(String password) {
        return "123" + Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8)) + "12345";
    }

    protected ResponseEntity<String> login(String username, String password) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("username", username);
        form.add("password", wirePassword(password));
        return rest.postForEntity("/dwf/v1/login", form, String.class);
    }

    /** Signs in and returns the token of the Authorization header. */
    protected String token(String username, String password) {
        return login(username, password).getHeaders().getFirst("Authorization");
    }

    protected String adminToken() {
        return token("admin", "admin");
    }

    protected ResponseEntity<Map> call(HttpMethod method, String path, Object body, String token) {
        HttpHeaders headers = new HttpHeaders();
        if (token != null) {
            headers.set("Authorization", token);
        }
        return rest.exchange("/dwf/v1/" + path, method, new HttpEntity<>(body, headers), Map.class);
    }

    protected ResponseEntity<Map> get(String path, String token) {
        return call(HttpMethod.GET, path, null, token);
    }

    protected ResponseEntity<Map> post(String path, Object body, String token) {
        return call(HttpMethod.POST, path, body, token);
    }
}
