package edu.bratato.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The app starts on PostgreSQL (database dwf_test) and answers HTTP: the admin gets a mobile token.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = "datasource.database=dwf_test")
class AppStartTest {

    @Autowired
    TestRestTemplate rest;

    @Test
    void startsOnPostgresAndAnswersHttp() {
        ResponseEntity<Map> answer = rest.getForEntity("/dwf/v1/app/login?userName=admin&password=admin", Map.class);
        assertEquals(HttpStatus.OK, answer.getStatusCode());
        assertTrue(((String) answer.getBody().get("data")).length() > 20);
    }
}
