/*
 * Extracts the first java code block from the module's README and compiles it with the system Java
 * compiler against the test class path. It then loads the resulting CountPoints class in a child
 * class loader and runs its main method with standard output captured, checking the printed map.
 */
package edu.bratato.platform.pas.userfunc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Compiles the README's user-function example as written and runs it as a host would.
 */
class ReadmeExampleTest {

    @Test
    void readmeExampleReturnsTheMapItComputed(@TempDir Path dir) throws Exception {
        String readme = new String(Files.readAllBytes(Paths.get("README.md")), StandardCharsets.UTF_8);
        // start points just past the opening fence line, and the source ends at the next fence
        // after it.
        int start = readme.indexOf("```java\n") + "```java\n".length();
        String source = readme.substring(start, readme.indexOf("```", start));
        Path file = dir.resolve("CountPoints.java");
        Files.write(file, source.getBytes(StandardCharsets.UTF_8));
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", dir.toString(), file.toString());
        assertEquals(0, rc);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toUri().toURL()}, getClass().getClassLoader())) {
            // Output is redirected only while main runs, and the finally block restores it even if
            // invocation fails.
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            loader.loadClass("CountPoints").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("{temperature.pump1=2}", printed.toString("UTF-8").trim());
    }
}
