/*
 * Imports and exports class rows through workbooks over HTTP. Classes are made with
 * QuickStartFromExcelTest's upload helper and then confirmed. Each import first asks for a uuid,
 * posts the workbook with that uuid and a socket id, and reads the succeed and failed counts. The
 * failed rows are then downloaded and their temp file deleted. Progress arrives on a WebSocket
 * whose first message carries the socket id. Exports are read back with xlsxText as sheet blocks
 * headed by == and the sheet name, with each cell followed by |.
 */
package edu.bratato.platform.service.importData;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.bratato.platform.ModellerTestBase;
import edu.bratato.platform.service.quickstart.QuickStartFromExcelTest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** Rows of an existing class come in from a workbook and go out to one. */
class ImportDataTest extends ModellerTestBase {

    @Autowired
    JdbcTemplate jdbc;

    /** Makes class cls with attributes {a}code (String), {a}flow (Double) and one object P0; returns its oid. */
    private String createClass(String token, String cls, String a) throws Exception {
        // The sheet has the header code, flow and one row P0, 1.5; the second column's data type
        // is forced to Double before confirming, so flow is stored as a number.
        Map info = QuickStartFromExcelTest.upload(this, token, xlsx(cls, new Object[]{"code", "flow"}, new Object[]{"P0", 1.5}), a, false);
        ((List<Map>) ((List<Map>) info.get("allSheetInfo")).get(0).get("infoFromColumnList")).get(1).put("dataType", "Double");
        // Confirming creates the class with its one object; the temp workbook is removed next.
        assertEquals(true, post("quickStartFromExcel/confirmClassInfo", info, token).getBody().get("data"));
        get("quickStartFromExcel/deleteTempExcelFile?uuid=" + info.get("uuid"), token);
        // The class has one row, so queryForObject returns P0's oid; the table is plt_cus_ plus
        // the lower-cased class name.
        return jdbc.queryForObject("select plt_oid from plt_cus_" + cls.toLowerCase(), String.class);
    }

    /** The answer's data (or the answer on failure) with the import's uuid. */
    private Map importData(String token, boolean updateIfExist, String sockId, byte[] workbook) {
        // The uuid is fetched first; it names the import, its progress messages and its
        // failed-rows file.
        String uuid = (String) get("importData/getImportDataUUID?updateIfExist=" + updateIfExist, token).getBody().get("data");
        Map body = postMultipart("importData/importData", Map.of("uuid", uuid, "sockID", sockId, "file", workbook), token).getBody();
        // A failed answer has no data, so the whole body is returned instead, and the uuid is put
        // into whichever map is returned.
        Map data = body.get("data") == null ? body : (Map) body.get("data");
        data.put("uuid", uuid);
        return data;
    }

    /**
     * Downloads the failed rows named after the import's uuid, then deletes that temp file,
     * keeping only the text.
     */
    private String failedRows(String token, Map result) throws Exception {
        String text = xlsxText(download("importData/getFailedImportData?fileName=" + result.get("uuid") + ".xlsx", token));
        post("importData/deleteTempXlsxFile?fileName=" + result.get("uuid") + ".xlsx", null, token);
        return text;
    }

    @Test
    void importTwoRowsWithProgressThenExportThem() throws Exception {
        String token = adminToken();
        String s = QuickStartFromExcelTest.suffix(), cls = "ImPump" + s, a = "m" + s;
        createClass(token, cls, a);
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        // The server's root URI with http turned into ws, plus the token as a query parameter;
        // each text message is queued and one more is requested, as the listener protocol needs.
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(rest.getRootUri().replace("http", "ws")
                + "/websocket?token=" + token), new WebSocket.Listener() {
            public CompletionStage<?> onText(WebSocket socket, CharSequence text, boolean last) {
                messages.add(text.toString());
                socket.request(1);
                return null;
            }
        }).get(10, TimeUnit.SECONDS);
        // The first message is sock id followed by the id the import needs to send progress to
        // this socket.
        String sockId = messages.poll(10, TimeUnit.SECONDS).substring("sock id ".length());

        // The first header row holds attribute names and the second display names, followed by two
        // rows; 12 is an integer cell but exports as 12.0.
        Map result = importData(token, true, sockId, xlsx(cls, new Object[]{a + "code", a + "flow"}, new Object[]{"code", "flow"},
                new Object[]{"P1", 12}, new Object[]{"P2", 13.5}));
        // The counts come back with the import's answer, while progress messages may still be
        // arriving.
        assertEquals(List.of(2, 0), List.of(result.get("succeedNum"), result.get("failedNum")));
        String message;
        // Reads until a message reports 100 percent; poll returns null after 10 seconds, so a
        // missing message ends the loop with a NullPointerException.
        do {
            message = messages.poll(10, TimeUnit.SECONDS);
        } while (!message.contains("\"percent\":100.0"));
        // The final progress message carries the import's uuid.
        assertTrue(message.contains((String) result.get("uuid")));
        // abort closes the socket at once, without a close handshake.
        ws.abort();
        // Called only to remove the temp failed-rows file.
        failedRows(token, result);

        String exported = xlsxText(download("exportData/exportData?classname=" + cls + "&attributes=" + a + "code," + a + "flow", token));
        // The export's sheet is named after the class and repeats both header rows; rows may come
        // in any order, so each is found by contains, P0 included.
        assertTrue(exported.startsWith("== " + cls + "\n" + a + "code|" + a + "flow|\ncode|flow|\n"), exported);
        assertTrue(exported.contains("P1|12.0|\n") && exported.contains("P2|13.5|\n") && exported.contains("P0|1.5|\n"), exported);
    }

    /** An existing oid fails unless updateIfExist, failed rows come back with their error, a stopped import ends with its message. */
    @Test
    void existingOidsUpdateOnlyWhenAskedAndStopEndsTheImport() throws Exception {
        String token = adminToken();
        String s = QuickStartFromExcelTest.suffix(), cls = "ImUpd" + s, a = "u" + s;
        String oid = createClass(token, cls, a);
        // Two rows: the existing object's oid with flow 9, and a new oid made by replacing its
        // first six characters with ABCDEF.
        byte[] workbook = xlsx(cls, new Object[]{"oid", a + "flow"}, new Object[]{"oid", "flow"},
                new Object[]{oid, 9}, new Object[]{"ABCDEF" + oid.substring(6), 3});
        // Without updateIfExist, the existing oid hits a duplicate key and fails, while the new
        // one is inserted.
        Map result = importData(token, false, "none", workbook);
        assertEquals(List.of(1, 1), List.of(result.get("succeedNum"), result.get("failedNum")));
        String failed = failedRows(token, result);
        // Failed rows come back with their cells plus the exception text as an extra column.
        assertTrue(failed.contains("\n" + oid + "|9|PSQLException: ERROR: duplicate key"), failed);

        String table = "plt_cus_" + cls.toLowerCase();
        // Sets a known creation time so the update can be shown to leave it alone.
        jdbc.update("update " + table + " set plt_createtime = '2001-02-03' where plt_oid = ?", oid);
        // With updateIfExist both rows succeed: P0 is updated, and so is the row the first run
        // inserted.
        result = importData(token, true, "none", workbook);
        assertEquals(List.of(2, 0), List.of(result.get("succeedNum"), result.get("failedNum")));
        failedRows(token, result);
        // The table now holds flows 3 and 9 only, because the import overwrote P0's 1.5 with 9.
        assertEquals(List.of(3.0, 9.0), jdbc.queryForList("select plt_" + a + "flow from " + table + " order by 1", Double.class));
        // the update keeps the row's creation time
        assertEquals("2001-02-03 00:00:00", jdbc.queryForObject("select plt_createtime::text from " + table + " where plt_oid = ?", String.class, oid));

        // A fresh uuid is stopped, with clearData, before any workbook is sent, so the import that
        // follows under it ends at once with the stop message.
        String uuid = (String) get("importData/getImportDataUUID?updateIfExist=true", token).getBody().get("data");
        post("importData/stopImportData?uuidString=" + uuid + "&clearDataBoolean=true", null, token);
        Map body = postMultipart("importData/importData", Map.of("uuid", uuid, "sockID", "none", "file", workbook), token).getBody();
        assertEquals(false, body.get("success"));
        assertTrue(((String) body.get("message")).contains("数据导入已被强制停止"));
    }

    /** Relation rows need both ends; a relation exports as three sheets or, joined, as one. */
    @Test
    void relationImportsAndExportsOneOrThreeSheets() throws Exception {
        String token = adminToken();
        String s = QuickStartFromExcelTest.suffix(), left = "ImL" + s, right = "ImR" + s, rel = "ImLR" + s;
        String leftOid = createClass(token, left, "l" + s), rightOid = createClass(token, right, "r" + s);
        // The relation links the two classes named as leftClass and rightClass.
        assertEquals(200, post("meta/relations-create", List.of(Map.of("className", rel, "displayName", rel, "zoneName", "CUS",
                "classCategory", "RelationClass", "parentClass", "Relation", "leftClass", left, "rightClass", right)), token).getBody().get("code"));
        // The relation sheet has a valid row and a row whose right end is the left object; the
        // left and right sheets carry headers with no rows.
        Map result = importData(token, true, "none", xlsx(rel, new Object[]{"leftOid", "rightOid"}, new Object[]{"l", "r"},
                new Object[]{leftOid, rightOid}, new Object[]{leftOid, leftOid},
                left, new Object[]{"oid"}, new Object[]{"oid"}, right, new Object[]{"oid"}, new Object[]{"oid"}));
        assertEquals(List.of(1, 1), List.of(result.get("succeedNum"), result.get("failedNum")));
        // The second row fails because its right oid is not an object of the right class.
        assertTrue(failedRows(token, result).contains(leftOid + "|" + leftOid + "|PlatformException: ERROR: leftOid or rightOid 不存在"));

        String export = "exportData/exportData?classname=" + rel + "&attributes=leftOid,rightOid&joinToOneSheet=";
        String joined = xlsxText(download(export + "true", token));
        // Splitting on the sheet marker gives one more piece than there are sheets, so 1 means a
        // single sheet.
        assertEquals(1, joined.split("== ").length - 1);
        // Joined, each relation row also carries the left object's columns, headed left.oid.
        assertTrue(joined.contains("leftOid|rightOid|left.oid|") && joined.contains("\n" + leftOid + "|" + rightOid + "|" + leftOid + "|"), joined);
        String apart = xlsxText(download(export + "false", token));
        // Apart, the relation's sheet comes first, and the export also holds a sheet for each end
        // class.
        assertTrue(apart.startsWith("== " + rel + "\nleftOid|rightOid|\n") && apart.contains("== " + left + "\n") && apart.contains("== " + right + "\n"), apart);
    }
}
