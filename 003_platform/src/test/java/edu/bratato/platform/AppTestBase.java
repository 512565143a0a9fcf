package edu.bratato.platform;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * The app started on PostgreSQL (database dwf_test, or -Dtest.database=...), called over HTTP as a
 * client does. Subclasses share one running program. The modeller owns the metadata; here its schema
 * and seed files are applied too, so the app's tests also run on a new database.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = {"datasource.database=${test.database:dwf_test}",
        "spring.jpa.defer-datasource-initialization=true", "spring.sql.init.mode=always", "spring.sql.init.encoding=UTF-8",
        "spring.sql.init.schema-locations=file:002_platform/src/main/resources/schema.sql",
        "spring.sql.init.data-locations=file:002_platform/src/main/resources/data.sql"})
public abstract class AppTestBase {

    @Autowired
    protected TestRestTemplate rest;

    /** Signs in through the mobile login and returns the token. */
    protected String token(String userName, String password) {
        Map body = rest.getForObject("/dwf/v1/app/login?userName={u}&password={p}", Map.class, userName, password);
        return (String) body.get("data");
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
