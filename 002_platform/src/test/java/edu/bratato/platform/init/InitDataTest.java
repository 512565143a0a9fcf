/*
 * Checks what the start-up runner seeds, reading it back over HTTP as the admin and from disk. The
 * runner is then run again and row counts are compared. The counts of apps, authority items and
 * libraries are joined into one string such as 1/4/3, so a row added to any of the three tables
 * changes it.
 */
package edu.bratato.platform.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.bratato.platform.ModellerTestBase;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The first start seeds the default app, the authority items and the libraries with their
 * folders; a second run adds nothing.
 */
class InitDataTest extends ModellerTestBase {

    @Autowired
    InitDataApplicationRunner runner;

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void startSeedsOnceAndAgainAddsNothing() throws Exception {
        String token = adminToken();
        assertTrue(names(get("apps", token).getBody(), "appName").contains("default"));
        assertTrue(names(get("auth/items", token).getBody(), "authorityId").containsAll(List.of("save", "edit", "delete", "refresh")));
        List<String> libraries = names(get("libraries", token).getBody(), "libraryName");
        for (String library : List.of("multi_files", "picture_management", "wf_picture_management")) {
            assertTrue(libraries.contains(library));
            // Each seeded library has a folder under work/repository, resolved against the working
            // directory.
            assertTrue(Files.isDirectory(Paths.get("work/repository", library)));
        }

        String counts = "select (select count(*) from plt_mdl_appinfo) || '/' || (select count(*) from plt_mdl_authorityitem)"
                + " || '/' || (select count(*) from plt_mdl_library)";
        String before = jdbc.queryForObject(counts, String.class);
        // The runner is called directly with null arguments; it must find the seeded rows and
        // insert none.
        runner.run(null);
        assertEquals(before, jdbc.queryForObject(counts, String.class));
    }

    private static List<String> names(Map body, String field) {
        return ((List<Map>) body.get("data")).stream().map(m -> (String) m.get(field)).collect(Collectors.toList());
    }
}
