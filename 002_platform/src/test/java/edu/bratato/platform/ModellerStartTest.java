package edu.bratato.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The modeller starts on PostgreSQL (database dwf_test) and answers HTTP: the admin signs in.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = "datasource.database=dwf_test")
class ModellerStartTest {

    @Autowired
    TestRestTemplate rest;

    @Test
    void startsOnPostgresAndAnswersHttp() {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("username", "admin");
        form.add("password", "123" + Base64.getEncoder().encodeToString("admin".getBytes(StandardCharsets.UTF_8)) + "12345");
        ResponseEntity<String> answer = rest.postForEntity("/dwf/v1/login", form, String.class);
        assertEquals(HttpStatus.OK, answer.getStatusCode());
        assertNotNull(answer.getHeaders().getFirst("Authorization"));
    }
}
