/*
 * Tests file libraries end to end over HTTP. The first test creates a library, uploads a multipart
 * file, finds the same bytes on disk under work/repository, downloads them back and checks the
 * delete rules. The second uploads a multi-file and reads it back from under work/tomcat/webapps.
 * upload builds the multipart request itself, with the token in Authorization, and data comes from
 * ComponentControllerTest.
 */
package edu.bratato.platform.controller.modeler;

import static edu.bratato.platform.controller.modeler.ComponentControllerTest.data;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.bratato.platform.ModellerTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

/** Libraries, files uploaded into them and downloaded back, multi-files under the tomcat folder. */
class FileControllerTest extends ModellerTestBase {

    @Test
    void uploadDownloadDeleteInALibrary() throws Exception {
        String token = adminToken();
        String library = "lib" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        data(post("libraries-create", Map.of("libraryId", library, "libraryName", "文档", "currentSavePath", "work/repository/" + library), token));
        // Creating a second library with the same libraryId is refused, even though its other
        // fields differ.
        assertTrue(post("libraries-create", Map.of("libraryId", library, "libraryName", "x", "currentSavePath", "work/x"), token).getStatusCode().isError());

        // 3000 random bytes, so that the byte-for-byte comparisons after upload and after download
        // are meaningful.
        byte[] bytes = new byte[3000];
        new Random().nextBytes(bytes);
        Map file = data(upload("files-upload?libraryId=" + library, "report.v2.pdf", bytes, token));
        String oid = (String) file.get("oid");
        // The stored name is the new oid plus the extension after the last dot, so report.v2.pdf
        // becomes <oid>.pdf.
        assertEquals(oid + ".pdf", file.get("filename"));
        // The file is stored under the library's currentSavePath, work/repository/<library>,
        // relative to the working directory.
        Path onDisk = Paths.get("work/repository", library, oid + ".pdf");
        assertArrayEquals(bytes, Files.readAllBytes(onDisk));
        // fuzzySearch=v2 finds the file through part of its original name.
        assertEquals(1, ((List) data(get("libraries/" + library + "/files?fuzzySearch=v2", token))).size());

        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", token);
        // The download is read as byte[], so the raw body can be compared with what was uploaded.
        ResponseEntity<byte[]> download = rest.exchange("/dwf/v1/files-download/" + oid, HttpMethod.GET, new HttpEntity<>(headers), byte[].class);
        assertArrayEquals(bytes, download.getBody());

        // a library that holds a file stays; a file for a missing library is refused
        assertTrue(post("libraries-delete/" + library, null, token).getStatusCode().isError());
        assertTrue(upload("files-upload?libraryId=nosuchlibrary", "a.txt", bytes, token).getStatusCode().isError());

        // Deleting the file removes it from disk, makes files/<oid> an error, and lets the library
        // delete succeed.
        assertEquals(true, data(post("files-delete/" + oid, null, token)));
        assertFalse(Files.exists(onDisk));
        assertTrue(get("files/" + oid, token).getStatusCode().isError());
        assertEquals(true, data(post("libraries-delete/" + library, null, token)));
    }

    @Test
    void multiFileLandsUnderTomcatWebapps() throws Exception {
        // The tomcat folder is created before the upload, and the file is written under
        // work/tomcat/webapps at the returned filePath.
        Files.createDirectories(Paths.get("work/tomcat"));
        byte[] bytes = "picture bytes".getBytes();
        Map multi = data(upload("multifiles-upload", "pic.png", bytes, adminToken()));
        String path = (String) multi.get("filePath");
        // filePath starts with /multi-file/multi-files/ and is appended to work/tomcat/webapps to
        // find the bytes; cname keeps the original file name.
        assertTrue(path.startsWith("/multi-file/multi-files/"), path);
        assertArrayEquals(bytes, Files.readAllBytes(Paths.get("work/tomcat/webapps" + path)));
        assertEquals("pic.png", multi.get("cname"));
    }

    private ResponseEntity<Map> upload(String path, String filename, byte[] bytes, String token) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // A plain ByteArrayResource reports no filename, and a multipart part needs one to be sent
        // as a file, so getFilename is overridden to return the given name.
        form.add("file", new ByteArrayResource(bytes) {
            @Override
            public String getFilename() {
                return filename;
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", token);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return rest.exchange("/dwf/v1/" + path, HttpMethod.POST, new HttpEntity<>(form, headers), Map.class);
    }
}
