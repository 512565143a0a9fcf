package edu.bratato.platform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * The modeller started on PostgreSQL (database dwf_test, or -Dtest.database=...) on its port 9090
 * (its statistics call that port), called over HTTP as a client does. Subclasses share one running
 * program: a second one would take over the static bean references some services keep.
 */
@SpringBootTest(webEnvironment = WebEnvironment.DEFINED_PORT, properties = {"datasource.database=${test.database:dwf_test}", "server.port=9090"})
public abstract class ModellerTestBase {

    @Autowired
    protected TestRestTemplate rest;

    /** The password as the sign-in form carries it: "123" + base64 + "12345". */
    protected static String wirePassword(String password) {
        return "123" + Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8)) + "12345";
    }

    protected ResponseEntity<String> login(String username, String password) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("username", username);
        form.add("password", wirePassword(password));
        return rest.postForEntity("/dwf/v1/login", form, String.class);
    }

    /** Signs in and returns the token of the Authorization header. */
    protected String token(String username, String password) {
        return login(username, password).getHeaders().getFirst("Authorization");
    }

    protected String adminToken() {
        return token("admin", "admin");
    }

    protected ResponseEntity<Map> call(HttpMethod method, String path, Object body, String token) {
        HttpHeaders headers = new HttpHeaders();
        if (token != null) {
            headers.set("Authorization", token);
        }
        return rest.exchange("/dwf/v1/" + path, method, new HttpEntity<>(body, headers), Map.class);
    }

    protected ResponseEntity<Map> get(String path, String token) {
        return call(HttpMethod.GET, path, null, token);
    }

    public ResponseEntity<Map> post(String path, Object body, String token) {
        return call(HttpMethod.POST, path, body, token);
    }

    /** POSTs a multipart form; a byte[] value goes as a file part named upload.xlsx. */
    public ResponseEntity<Map> postMultipart(String path, Map<String, Object> fields, String token) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        fields.forEach((k, v) -> form.add(k, v instanceof byte[] ? new ByteArrayResource((byte[]) v) {
            @Override
            public String getFilename() {
                return "upload.xlsx";
            }
        } : v));
        return post(path, form, token);
    }

    /** GETs a file body as bytes. */
    protected byte[] download(String path, String token) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", token);
        return rest.exchange("/dwf/v1/" + path, HttpMethod.GET, new HttpEntity<>(headers), byte[].class).getBody();
    }

    /** An .xlsx: a String argument starts a sheet, an Object[] is its next row (String, Number, Boolean, Date cells). */
    protected static byte[] xlsx(Object... sheetsAndRows) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            CellStyle dateStyle = wb.createCellStyle();
            dateStyle.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));
            Sheet sheet = null;
            for (Object item : sheetsAndRows) {
                if (item instanceof String) {
                    sheet = wb.createSheet((String) item);
                    continue;
                }
                Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
                Object[] cells = (Object[]) item;
                for (int i = 0; i < cells.length; i++) {
                    Cell cell = row.createCell(i);
                    if (cells[i] instanceof Number) cell.setCellValue(((Number) cells[i]).doubleValue());
                    else if (cells[i] instanceof Boolean) cell.setCellValue((Boolean) cells[i]);
                    else if (cells[i] instanceof Date) { cell.setCellValue((Date) cells[i]); cell.setCellStyle(dateStyle); }
                    else cell.setCellValue((String) cells[i]);
                }
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    /** An .xlsx as text: "== sheet" lines, then one line per row with its cells joined by "|". */
    protected static String xlsxText(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        DataFormatter f = new DataFormatter();
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(bytes))) {
            for (Sheet sheet : wb) {
                sb.append("== ").append(sheet.getSheetName()).append('\n');
                for (Row row : sheet) {
                    for (Cell cell : row) sb.append(f.formatCellValue(cell)).append('|');
                    sb.append('\n');
                }
            }
        }
        return sb.toString();
    }

    /**
     * Opens a websocket on the given path of this modeller (the handshake must succeed) and collects
     * what it receives. The server may close it right after its first message, as with a bad token.
     */
    protected static BlockingQueue<String> open(String path) throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        connect(path, received);
        return received;
    }

    /** As open, but returns the session, so the caller can close it. */
    protected static WebSocketSession connect(String path, BlockingQueue<String> received) throws Exception {
        return new StandardWebSocketClient().doHandshake(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession s, TextMessage message) {
                received.add(message.getPayload());
            }
        }, "ws://127.0.0.1:9090" + path).get(10, TimeUnit.SECONDS);
    }
}
