/*
 * Drives the code-upload and code-collect endpoints as the admin over HTTP, then checks the files
 * they leave under work/code and work/node/src/components. An html upload is spliced into one page
 * with its style and script. A vue upload is saved as a component and built into a page and a
 * script. code-collect copies a stored page under a new uuid. Ids come from a random UUID, so
 * reruns never reuse a file name, and the folders are made once before any test because the
 * endpoints write into them.
 */
package edu.bratato.platform.controller.online;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.bratato.platform.ModellerTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

/** Online code, html written with its style and script, vue built by the online.py stand-in, and copies. */
class CodeControllerTest extends ModellerTestBase {

    /**
     * The path is relative, so it resolves against the JVM's working directory; every file the
     * tests read is looked up here as uuid plus extension.
     */
    static final Path CODE = Paths.get("work/code");

    /**
     * Runs once before all tests; createDirectories does nothing for folders that already exist,
     * so reruns don't fail.
     */
    @BeforeAll
    static void folders() throws Exception {
        // the folders the README makes before the start
        Files.createDirectories(CODE);
        Files.createDirectories(Paths.get("work/node/src/components"));
    }

    @Test
    void htmlUploadWritesStyleAndScriptAndCollectCopiesIt() throws Exception {
        String token = adminToken();
        // Dashes are stripped and a letter is put in front, leaving only letters and digits in the
        // file name; the copy is the same id with b appended, so both names stay unique to this
        // run.
        String id = "c" + UUID.randomUUID().toString().replace("-", ""), copy = id + "b";
        // The html, css and js each contain &, < or >, which lets the checks below tell whether
        // each part was escaped.
        ResponseEntity<Map> resp = post("code-upload", Map.of("type", "html", "uuid", id,
                "html", "<html><head></head><body><p>a & b</p></body></html>",
                "css", "p > b { color: red; }", "js", "if (1 < 2 && true) { go(); }"), token);
        assertEquals(200, resp.getBody().get("code"));
        // The page is named after the uuid; readString throws if the upload did not write it.
        String page = Files.readString(CODE.resolve(id + ".html"));
        // the style goes into the head, the script at the end of the body, both unescaped
        assertTrue(page.matches("(?s).*<head>\\s*<style type=\"text/css\">p > b \\{ color: red; \\}</style>\\s*</head>.*"), page);
        // The body text comes back with its & escaped as &amp;, while the script keeps its < and
        // && raw and sits just before </body>.
        assertTrue(page.matches("(?s).*a &amp; b.*<script>if \\(1 < 2 && true\\) \\{ go\\(\\); \\}</script>\\s*</body>.*"), page);

        // Collect copies by uuid, so the copy must match the uploaded page character for
        // character.
        assertEquals(200, post("code-collect", Map.of("type", "html", "uuid", id, "new_uuid", copy), token).getBody().get("code"));
        assertEquals(page, Files.readString(CODE.resolve(copy + ".html")));

        // a path out of the code folder, and a copy of a page that is not there, are refused
        assertTrue(post("code-upload", Map.of("type", "html", "uuid", "../" + id, "html", "<p>", "css", "", "js", ""), token).getStatusCode().isError());
        // The source uuid carries a suffix that no upload wrote, so there is nothing to copy; copy
        // plus 2 keeps the target name unused.
        assertTrue(post("code-collect", Map.of("type", "html", "uuid", id + "none", "new_uuid", copy + "2"), token).getStatusCode().isError());
    }

    @Test
    void vueUploadIsBuiltAndItsUrlAnsweredAndCollectRenamesIt() throws Exception {
        String token = adminToken();
        String id = "v" + UUID.randomUUID().toString().replace("-", ""), copy = id + "b";
        // A single-file component with template, script and style blocks; the checks below look
        // for a piece of each in the built output.
        String vue = "<template>\n  <div class=\"box\">{{ msg }}</div>\n</template>\n<script>\nexport default { data() { return { msg: 'hi' }; } }\n</script>\n<style>\n.box { color: blue; }\n</style>\n";
        ResponseEntity<Map> resp = post("code-upload", Map.of("type", "vue", "uuid", id, "vue", vue), token);
        // Only the URI paths are compared, so the scheme and host in data don't matter; the answer
        // must point at the built html file's absolute path.
        assertEquals(CODE.resolve(id + ".html").toAbsolutePath().toUri().getPath(), java.net.URI.create((String) resp.getBody().get("data")).getPath());
        // The component source is saved unchanged under its uuid.
        assertEquals(vue, Files.readString(Paths.get("work/node/src/components", id + ".vue")));
        String js = Files.readString(CODE.resolve(id + ".js"));
        // The export default object becomes a const named component, and the template is attached
        // as a quoted string with its inner quotes escaped.
        assertTrue(js.contains("const component = { data() { return { msg: 'hi' }; } }"), js);
        assertTrue(js.contains("component.template = \"<div class=\\\"box\\\">{{ msg }}</div>\""), js);
        // The style block ends up in the html page.
        assertTrue(Files.readString(CODE.resolve(id + ".html")).contains(".box { color: blue; }"));

        // The answer is not checked here; the files read next show whether the copy was made.
        post("code-collect", Map.of("type", "vue", "uuid", id, "new_uuid", copy), token);
        String page = Files.readString(CODE.resolve(copy + ".html"));
        // For vue, the copied page must load copy.js and keep no mention of the old id's script,
        // while the script itself is copied unchanged.
        assertTrue(page.contains("<script src=\"" + copy + ".js\"></script>") && !page.contains(id + ".js"), page);
        assertEquals(js, Files.readString(CODE.resolve(copy + ".js")));

        // a component that does not build is refused
        assertEquals("代码编译失败", post("code-upload", Map.of("type", "vue", "uuid", id + "bad", "vue", "no template here"), token).getBody().get("message"));
    }
}
