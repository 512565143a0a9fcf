/*
 * Lists the shipped icons by keyword and by page, then fetches one through rest.exchange with the
 * token in Authorization. The checks cover the image/png content type and the first four bytes,
 * which open every PNG file.
 */
package edu.bratato.platform.controller.modeler;

import static edu.bratato.platform.controller.modeler.ComponentControllerTest.data;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.bratato.platform.ModellerTestBase;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/** The shipped operation icons, listed by keyword and served as PNG bytes. */
class IconControllerTest extends ModellerTestBase {

    @Test
    void listByKeywordAndServePng() {
        String token = adminToken();
        List<Map> found = data(get("icons?keyword=fresh", token));
        // keyword=fresh matches refresh as a substring, and refresh is the only icon it matches.
        assertEquals(List.of("refresh"), found.stream().map(m -> m.get("name")).collect(Collectors.toList()));
        // startIndex=1 with pageSize=2 gives exactly two icons.
        assertEquals(2, ((List) data(get("icons?startIndex=1&pageSize=2", token))).size());
        // paging needs both values
        assertTrue(get("icons?startIndex=1", token).getStatusCode().isError());

        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", token);
        ResponseEntity<byte[]> png = rest.exchange("/dwf/v1/icons/refresh", HttpMethod.GET, new HttpEntity<>(headers), byte[].class);
        assertEquals("image/png", png.getHeaders().getContentType().toString());
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png.getBody(), 4));
        // An unknown icon name answers an error status.
        assertTrue(rest.exchange("/dwf/v1/icons/nosuchicon", HttpMethod.GET, new HttpEntity<>(headers), byte[].class).getStatusCode().isError());
    }
}
