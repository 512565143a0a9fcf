/*
 * Calls config/configs with an admin token and expects the title in the data map to be dwf, taken
 * from the external.app-config settings.
 */
package edu.bratato.platform.controller.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.bratato.platform.ModellerTestBase;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** config/configs answers the external.app-config.* settings. */
class ConfigControllerTest extends ModellerTestBase {

    @Test
    void configsFromSettings() {
        assertEquals("dwf", ((Map) get("config/configs", adminToken()).getBody().get("data")).get("title"));
    }
}
