package edu.bratato.platform;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The app starts on PostgreSQL and answers HTTP: the admin gets a mobile token.
 */
class AppStartTest extends AppTestBase {

    @Test
    void startsOnPostgresAndAnswersHttp() {
        assertTrue(adminToken().length() > 20);
    }
}
