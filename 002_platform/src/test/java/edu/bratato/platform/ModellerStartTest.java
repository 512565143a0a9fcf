/*
 * A smoke test that signs in as admin against the shared running modeller and expects a 200 answer
 * carrying a token.
 */
package edu.bratato.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The modeller starts on PostgreSQL and answers HTTP: the admin signs in.
 */
class ModellerStartTest extends ModellerTestBase {

    @Test
    void startsOnPostgresAndAnswersHttp() {
        ResponseEntity<String> answer = login("admin", "admin");
        assertEquals(HttpStatus.OK, answer.getStatusCode());
        // This header value is the token that later requests send back.
        assertNotNull(answer.getHeaders().getFirst("Authorization"));
    }
}
