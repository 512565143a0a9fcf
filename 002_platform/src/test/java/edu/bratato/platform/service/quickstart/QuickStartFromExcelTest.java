/*
 * Drives the Excel quick-start flow end to end over HTTP. A workbook built by the base class's
 * xlsx helper (a sheet name followed by its header and rows, repeatable for more sheets) is
 * uploaded, and the returned proposal is edited as a client would edit it. The proposal is then
 * posted to confirmClassInfo, and the created metadata and table rows are read back with JDBC.
 * Every test puts a random suffix into its class and attribute names so runs on a shared database
 * do not collide, and each test deletes its temporary upload by uuid. Failures are checked through
 * the downloadable failure workbook, flattened to text by xlsxText.
 */
package edu.bratato.platform.service.quickstart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.bratato.platform.ModellerTestBase;

import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.jdbc.core.JdbcTemplate;

/** A workbook becomes classes, attributes and objects; failures are reported and downloadable. */
public class QuickStartFromExcelTest extends ModellerTestBase {

    @Autowired
    JdbcTemplate jdbc;

    /** Uploads the workbook (bytes, or a resource with its own file name) and returns the proposal with attribute names (prefix + pinyin) and display names filled as a client does. */
    public static Map upload(ModellerTestBase t, String token, Object workbook, String prefix, boolean secondRowIsDisplayName) {
        // The proposal map from the server is changed in place, adding useSecondRowAsDisplayName
        // and each column's attributeName and displayName, so the same map can be posted straight
        // to confirmClassInfo.
        Map info = (Map) t.postMultipart("quickStartFromExcel/uploadExcel", Map.of("excelFile", workbook), token).getBody().get("data");
        info.put("useSecondRowAsDisplayName", secondRowIsDisplayName);
        for (Map sheet : (List<Map>) info.get("allSheetInfo")) {
            for (Map column : (List<Map>) sheet.get("infoFromColumnList")) {
                // The attribute name is the prefix plus the server's pinyin of the header cell,
                // e.g. prefix q1a2b3c4d with header 名称 gives q1a2b3c4dmingcheng.
                column.put("attributeName", prefix + column.get("firstRowDataPinyin"));
                column.put("displayName", column.get("firstRowData"));
            }
        }
        return info;
    }

    public static String suffix() {
        // Eight hex characters from a random UUID with dashes removed, keeping names unique
        // between runs and between tests.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }

    @Test
    void sheetWithHeaderAndTwoRowsBecomesClassWithTwoObjects() throws Exception {
        String token = adminToken();
        // The sheet name becomes the class name, and its table is plt_cus_ plus the lower-cased
        // name, as the later queries show.
        String s = suffix(), cls = "QsPump" + s;
        Map info = upload(this, token, xlsx(cls, new Object[]{"code", "名称", "flow"},
                new Object[]{"P1", "泵一", 12}, new Object[]{"P2", "泵二", 15.5}), "q" + s, false);
        List<Map> columns = (List<Map>) ((List<Map>) info.get("allSheetInfo")).get(0).get("infoFromColumnList");
        assertEquals("mingcheng", columns.get(1).get("firstRowDataPinyin"));
        // The proposed type follows the third row, where flow is 15.5, so the column is proposed
        // as Double.
        assertEquals("Double", columns.get(2).get("dataType"));

        assertEquals(true, post("quickStartFromExcel/confirmClassInfo", info, token).getBody().get("data"));
        assertEquals("名称", jdbc.queryForObject("select plt_displayname from plt_mdl_metaattribute where plt_attributename = ?", String.class, "q" + s + "mingcheng"));
        // Each row's code, name and flow are joined with spaces and ordered by the result, so P1
        // comes before P2.
        assertEquals(List.of("P1 泵一 12", "P2 泵二 15.5"), jdbc.queryForList("select plt_q" + s + "code || ' ' || plt_q" + s
                + "mingcheng || ' ' || plt_q" + s + "flow from plt_cus_" + cls.toLowerCase() + " order by 1", String.class));

        // The name check ignores case: the upper-cased name of the class just created is reported
        // invalid.
        assertEquals(false, ((Map) get("quickStartFromExcel/checkClassNameValid?className=" + cls.toUpperCase(), token).getBody().get("data")).get("valid"));
        // Asking for Integer on an attribute already stored as Double is refused, and the cause
        // names the existing type.
        Map type = (Map) get("quickStartFromExcel/checkAttributeTypeValid?attributeName=q" + s + "flow&valueType=Integer", token).getBody().get("data");
        assertEquals(false, type.get("valid"));
        assertTrue(((String) type.get("cause")).contains("Double"));
        get("quickStartFromExcel/deleteTempExcelFile?uuid=" + info.get("uuid"), token);
    }

    /** The third row's cells give the proposed types; each type reaches its column, json included. */
    @Test
    void typesAreInferredFromCellsAndStored() throws Exception {
        String token = adminToken();
        String s = suffix(), cls = "QsTyped" + s;
        // The same names serve as the header row and as the second row, which supplies display
        // names because secondRowIsDisplayName is true below.
        Object[] names = {"i", "d", "si", "b", "t", "j", "s"};
        Map info = upload(this, token, xlsx(cls, names, names,
                new Object[]{7, 7.5, "72", true, new GregorianCalendar(2024, 0, 2, 3, 4, 5).getTime(), "{\"k\":2}", "hello"}), "t" + s, true);
        List<Map> columns = (List<Map>) ((List<Map>) info.get("allSheetInfo")).get(0).get("infoFromColumnList");
        assertEquals(List.of("Integer", "Double", "Integer", "Boolean", "Date", "Json", "String"),
                columns.stream().map(c -> c.get("dataType")).collect(Collectors.toList()));
        assertEquals(true, post("quickStartFromExcel/confirmClassInfo", info, token).getBody().get("data"));
        String p = "plt_t" + s;
        // concat_ws joins the stored values, so the boolean shows as t, the date shows to the
        // second, and the JSON column is read through its k key.
        assertEquals("7|7.5|72|t|2024-01-02 03:04:05|2|hello", jdbc.queryForObject("select concat_ws('|'," + p + "i," + p + "d," + p + "si," + p + "b,"
                + p + "t," + p + "j->>'k'," + p + "s) from plt_cus_" + cls.toLowerCase(), String.class));
        get("quickStartFromExcel/deleteTempExcelFile?uuid=" + info.get("uuid"), token);
    }

    /** A bad row deletes its class; an attribute of another type stops its class; both land in the failure workbook. */
    @Test
    void failedSheetsAreReportedAndDownloadable() throws Exception {
        String token = adminToken();
        String s = suffix();
        // Both sheets use the same attribute prefix, so both propose the same flow attribute.
        // QsBad has the rows 12 and abc, and QsClash has the single row 1.
        Map info = upload(this, token, xlsx("QsBad" + s, new Object[]{"flow"}, new Object[]{12}, new Object[]{"abc"},
                "QsClash" + s, new Object[]{"flow"}, new Object[]{1}), "b" + s, false);
        List<Map> sheets = (List<Map>) info.get("allSheetInfo");
        ((List<Map>) sheets.get(0).get("infoFromColumnList")).get(0).put("dataType", "Integer");
        ((List<Map>) sheets.get(1).get("infoFromColumnList")).get(0).put("dataType", "String");
        // Forcing Integer makes QsBad's abc row fail, and forcing String on QsClash conflicts with
        // the same-named Integer attribute, so confirm answers false.
        assertEquals(false, post("quickStartFromExcel/confirmClassInfo", info, token).getBody().get("data"));
        // Neither class is left in the metadata afterwards.
        assertEquals(0, jdbc.queryForObject("select count(*) from plt_mdl_metaclass where plt_classname in (?, ?)", Integer.class, "QsBad" + s, "QsClash" + s));

        // In the flattened failure workbook each sheet starts with a == line and cells are joined
        // by |. An extra column holds the sheet's error on the header row and each row's error on
        // its data row.
        String failure = xlsxText(download("quickStartFromExcel/getFailureData?uuid=" + info.get("uuid"), token));
        assertTrue(failure.contains("== QsBad" + s + "\nflow|ERROR: 部分数据导入失败|\n12|\nabc|ERROR: PSQLException"), failure);
        assertTrue(failure.contains("== QsClash" + s + "\nflow|ERROR: 相同名字的属性已存在，但类型不同。|"), failure);
        get("quickStartFromExcel/deleteTempExcelFile?uuid=" + info.get("uuid"), token);
    }

    /** An upload that is no workbook is refused with the reader's reason, as is a confirm whose upload is gone; a name ending in .XLSX is read. */
    @Test
    void unreadableOrMissingUploadIsRefusedAndUpperCaseNameIsImported() throws Exception {
        String token = adminToken();
        // Bytes that are not an Office XML package make the reader fail, and the message begins
        // with the exception's simple name.
        Map bad = postMultipart("quickStartFromExcel/uploadExcel", Map.of("excelFile", "no workbook".getBytes()), token).getBody();
        assertTrue(((String) bad.get("message")).startsWith("NotOfficeXmlFileException"), String.valueOf(bad));

        String s = suffix(), cls = "QsUpper" + s;
        // An anonymous ByteArrayResource supplies a file name, since a plain ByteArrayResource
        // reports none. The upper-case .XLSX extension must still be accepted.
        Map info = upload(this, token, new ByteArrayResource(xlsx(cls, new Object[]{"code"}, new Object[]{"P1"})) {
            @Override
            public String getFilename() {
                return "PUMPS.XLSX";
            }
        }, "u" + s, false);
        assertEquals(true, post("quickStartFromExcel/confirmClassInfo", info, token).getBody().get("data"));
        assertEquals(1, jdbc.queryForObject("select count(*) from plt_cus_" + cls.toLowerCase(), Integer.class));
        get("quickStartFromExcel/deleteTempExcelFile?uuid=" + info.get("uuid"), token);

        // This upload's temporary file is deleted before confirm, so confirm cannot reread it and
        // answers with a FileNotFoundException message.
        Map gone = upload(this, token, xlsx("QsGone" + s, new Object[]{"code"}, new Object[]{"P1"}), "g" + s, false);
        get("quickStartFromExcel/deleteTempExcelFile?uuid=" + gone.get("uuid"), token);
        Map refused = post("quickStartFromExcel/confirmClassInfo", gone, token).getBody();
        assertTrue(((String) refused.get("message")).startsWith("FileNotFoundException"), String.valueOf(refused));
    }
}
