/*
 * Tests the app's data set and IoTDB endpoints against the live PostgreSQL database and a live
 * IoTDB server reached over JDBC. Data sets are created as MetaDataSet objects whose SQL reads a
 * scratch table, then run whole, paged and counted. The IoTDB test writes a small device's series
 * directly, reads them back through listing, preview, range, latest and sample queries, and binds
 * them to objects through a Timeseries attribute made with MetaModelService. The helpers data and
 * message assert success or failure before reading, and finally blocks remove tables, data sets,
 * series and classes.
 */
package edu.bratato.platform.controller.omf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import edu.bratato.platform.AppTestBase;
import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.service.modeler.MetaModelService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Data sets and IoTDB time series through the app's endpoints, on this database and on the
 * IoTDB 0.9.3 server at 127.0.0.1:6667 (README, .ci/run).
 */
class DataSetAndIotdbJobsTest extends AppTestBase {

    /** The seeded data source that is this database (data.sql). */
    static final String THIS_DB = "9046E69473A6B748BF2B551F90B00984";

    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    MetaModelService metaModelService;

    /**
     * Per-instance suffix; JUnit creates a new instance for each test method by default, so each
     * test gets its own.
     */
    final String sfx = "x" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    @Test
    void dataSetRunsItsSqlPagedAndCounted() {
        String t = adminToken(), table = "ds_sample_" + sfx;
        // A scratch table with three rows, dropped in the finally block together with the data
        // sets that point at it.
        jdbc.execute("create table " + table + " (n int, label text)");
        jdbc.update("insert into " + table + " values (1, 'a'), (2, 'b'), (3, 'c')");
        try {
            String oid = dataSet("select n, label from " + table + " order by n", t);
            // Column values come back as strings, so each expected row holds n as text.
            assertEquals(List.of(row(1, "a"), row(2, "b"), row(3, "c")), data(get("omf/dataset?dataSetOid=" + oid, t)));
            // pageIndex counts from zero: page 1 with size 2 holds only the third row, and
            // totalCount=true adds the full count beside the page.
            Map page = (Map) data(get("omf/dataset?dataSetOid=" + oid + "&pageIndex=1&pageSize=2&totalCount=true", t));
            assertEquals(List.of(row(3, "c")), page.get("data"));
            assertEquals(3, page.get("totalCount"));
            assertEquals(3, data(get("omf/dataset-count?dataSetOid=" + oid, t)));

            // unknown data set, a data set without SQL, SQL that writes
            assertTrue(message(get("omf/dataset-count?dataSetOid=NOSUCH" + sfx, t)).contains("不存在oid为NOSUCH"));
            // dataSet(null) creates a data set without SQL.
            assertTrue(message(get("omf/dataset?dataSetOid=" + dataSet(null, t), t)).contains("没有定义查询语句"));
            // The SQL holds two statements, the second one writing, and the call must fail; only
            // the error status is checked here, not the message.
            assertTrue(isError(get("omf/dataset?dataSetOid=" + dataSet("select 1; drop table " + table, t), t)));
        } finally {
            jdbc.execute("drop table " + table);
            // Removes the data sets this test made: those whose SQL names the table, and those
            // with no SQL.
            jdbc.update("delete from plt_mdl_metadataset where plt_filterstring like ? or plt_filterstring is null", "%" + table + "%");
        }
    }

    @Test
    void seriesDevicesPreviewAggregationAndBoundAttribute() throws Exception {
        String t = adminToken(), dev = "root.dwftest.d" + sfx;
        // Creating the storage group fails once it exists, and iotdb ignores that failure.
        iotdb("SET STORAGE GROUP TO root.dwftest");
        // Four points: three within the first 5 s and one at 61 s, so the range and sample results
        // below can be worked out by hand.
        iotdb("CREATE TIMESERIES " + dev + ".temp WITH DATATYPE=DOUBLE, ENCODING=RLE",
                "CREATE TIMESERIES " + dev + ".speed WITH DATATYPE=INT32, ENCODING=RLE",
                "insert into " + dev + "(timestamp,temp,speed) values(1000,20.5,100)",
                "insert into " + dev + "(timestamp,temp,speed) values(2000,21.5,110)",
                "insert into " + dev + "(timestamp,temp,speed) values(3000,22.5,120)",
                "insert into " + dev + "(timestamp,temp,speed) values(61000,30.0,130)");
        String cls = "Tank" + sfx;
        try {
            // The first IoTDB source listed must be named default, the name used in every later
            // path.
            assertEquals("default", ((List<Map>) data(get("omf/iotdbs", t))).get(0).get("dataSourceName"));
            assertTrue(((List) data(get("omf/iotdbs/default/devices", t))).contains(dev));
            // Series are listed as full paths, speed before temp.
            assertEquals(List.of(dev + ".speed", dev + ".temp"), data(get("omf/iotdbs/default/devices/" + dev + "/timeseries", t)));
            // A preview point is [formatted time, value]; timestamp 1000 ms appears as 1970-01-01
            // 00:00:01.000.
            assertEquals(List.of("1970-01-01 00:00:01.000", 20.5), ((List) data(get("omf/iotdbs/default/devices/" + dev + "/timeseries/temp", t))).get(0));

            String multi = "omf/iotdbs/default/devices/" + dev + "/multi-timeseries";
            // Over [0, 5000] temp holds 20.5, 21.5 and 22.5, so the mean is 21.5, the count 3 and
            // the max 22.5.
            Map range = series(multi, Map.of("type", "range", "rangeMin", "0", "rangeMax", "5000", "aggregation", List.of("mean", "count", "max")), t);
            assertEquals(List.of(21.5, 3, 22.5), List.of(range.get("mean"), range.get("count"), range.get("max")));
            // latest with count 2 takes the last two points, 22.5 and 30.0, giving min 22.5, max
            // 30.0 and two points in the series.
            Map latest = series(multi, Map.of("type", "latest", "count", 2, "aggregation", List.of("min", "max")), t);
            assertEquals(List.of(22.5, 30.0, 2), List.of(latest.get("min"), latest.get("max"), ((List) latest.get("series")).size()));
            // one mean per 60 s interval of [0, 120000]
            Map sample = series(multi, Map.of("type", "sample", "sampleMethod", "mean", "intervalValue", 60, "intervalUnit", "s", "rangeMin", "0", "rangeMax", "120000"), t);
            // The first bucket averages 20.5, 21.5 and 22.5 to 21.5, and the second holds only
            // 30.0; limit(2) ignores any later buckets.
            assertEquals(List.of(21.5, 30.0), ((List<List>) sample.get("series")).stream().map(p -> p.get(1)).limit(2).toList());

            // unsupported interval unit and aggregation, reversed range, unknown source
            assertTrue(message(post(multi, query(Map.of("type", "sample", "sampleMethod", "mean", "intervalValue", 1, "intervalUnit", "y",
                    "rangeMin", "0", "rangeMax", "1")), t)).contains("不支持的采样时间间隔单位"));
            // median is not an accepted aggregation, and the message names it.
            assertTrue(message(post(multi, query(Map.of("type", "range", "rangeMin", "0", "rangeMax", "9", "aggregation", List.of("median"))), t)).contains("median"));
            // A range whose minimum exceeds its maximum is refused before any query runs.
            assertTrue(message(post(multi, query(Map.of("type", "range", "rangeMin", "9", "rangeMax", "0")), t)).contains("rangeMin的值比rangeMax的值大"));
            assertTrue(message(get("omf/iotdbs/nosuch" + sfx + "/devices", t)).contains("不是IoTDB数据源名称"));

            // a Timeseries attribute binds an object to a series (IotdbPlugin); a series that is not there binds nothing
            ObjectMapper om = new ObjectMapper();
            // The class, its Timeseries attribute and the binding are made by calling
            // MetaModelService in this JVM rather than over HTTP.
            metaModelService.addClassesAndTransform(List.of(om.convertValue(Map.of("className", cls, "displayName", cls,
                    "classCategory", "ItemClass", "parentClass", "IdItem", "zoneName", "cus"), MetaClassDO.class)), false, false);
            metaModelService.addAttributes(List.of(om.convertValue(Map.of("attributeName", "s" + sfx, "displayName", "s",
                    "valueType", "Timeseries", "valueLength", 1024, "attributeCategory", "Variable"), MetaAttributeDO.class)), false);
            metaModelService.bindAttributesToClassAndTransform(cls, List.of(om.convertValue(Map.of("attributeName", "s" + sfx), MetaAttributeDO.class)));
            // Each object gives the attribute as [source, device, series]; the second names a
            // series that does not exist.
            List<Map> objs = (List<Map>) data(post("omf/entities/" + cls + "/objects-create",
                    List.of(Map.of("s" + sfx, List.of("default", dev, "temp")), Map.of("s" + sfx, List.of("default", dev, "nosuch"))), t));
            // The stored value is a URI built from the source, device path, series and its data
            // type, double for temp.
            assertEquals("iotdb://default?devicepath=" + dev + "&timeseries=temp&datatype=double", objs.get(0).get("s" + sfx));
            // The object with the missing series has null in its column.
            assertNull(jdbc.queryForObject("select plt_s" + sfx + " from plt_cus_tank" + sfx + " where plt_oid = ?", String.class, objs.get(1).get("oid")));
            // Reading one object with an attribute query replaces the attribute by aggregation
            // results: the sum over [0, 5000] is 20.5 + 21.5 + 22.5 = 64.5.
            Map obj = (Map) data(post("omf/entities/" + cls + "/objects/" + objs.get(0).get("oid"),
                    List.of(Map.of("attrName", "s" + sfx, "type", "range", "rangeMin", "0", "rangeMax", "5000", "aggregation", List.of("sum"))), t));
            assertEquals(64.5, ((Map) obj.get("s" + sfx)).get("sum"));
        } finally {
            iotdb("delete timeseries " + dev + ".*");
            // Class and attribute are deleted only when the class was created, so a failure
            // earlier in the test does not also fail the cleanup.
            if (jdbc.queryForObject("select count(*) from plt_mdl_metaclass where plt_classname = ?", Integer.class, cls) > 0) {
                metaModelService.deleteClassAndTransform(cls, true);
                metaModelService.deleteAttribute("s" + sfx, true);
            }
        }
    }

    /**
     * Creates a MetaDataSet on this database with the given SQL, or with none when sql is null,
     * and returns the new oid.
     */
    private String dataSet(String sql, String t) {
        Map<String, Object> ds = new HashMap<>();
        ds.put("plt_datasourceid", THIS_DB);
        ds.put("plt_filterstring", sql);
        return (String) ((List<Map>) data(post("omf/entities/MetaDataSet/objects-create", List.of(ds), t))).get(0).get("oid");
    }

    private static Map row(int n, String label) {
        // n is given as a string because the data set returns column values as text.
        return Map.of("n", String.valueOf(n), "label", label);
    }

    /**
     * Every multi-timeseries query here targets only the temp series.
     */
    private static Map query(Map seriesInfo) {
        return Map.of("timeSeriesList", List.of("temp"), "seriesInfo", seriesInfo);
    }

    private Map series(String path, Map seriesInfo, String t) {
        return ((List<Map>) data(post(path, query(seriesInfo), t))).get(0);
    }

    /** A failing statement (e.g. a storage group that exists) is skipped. */
    private static void iotdb(String... statements) throws Exception {
        // Loads the IoTDB JDBC driver class so DriverManager can find it.
        Class.forName("org.apache.iotdb.jdbc.IoTDBDriver");
        try (Connection c = DriverManager.getConnection("jdbc:iotdb://127.0.0.1:6667/", "root", "root"); Statement s = c.createStatement()) {
            for (String sql : statements) {
                // Errors are caught per statement, so the rest of the list still runs.
                try {
                    s.execute(sql);
                } catch (Exception skipped) {
                }
            }
        }
    }

    private static boolean isError(ResponseEntity<Map> resp) {
        // A response counts as an error on an HTTP error status, an empty body, or a body code
        // other than 200, so a 200 answer carrying an error code counts too.
        return resp.getStatusCode().isError() || resp.getBody() == null || !Integer.valueOf(200).equals(resp.getBody().get("code"));
    }

    private static Object data(ResponseEntity<Map> resp) {
        // Fails with the body as message when a call expected to succeed did not.
        assertTrue(!isError(resp), String.valueOf(resp.getBody()));
        return resp.getBody().get("data");
    }

    private static String message(ResponseEntity<Map> resp) {
        // Mirrors data: the call must have failed before its message is read.
        assertTrue(isError(resp), String.valueOf(resp.getBody()));
        return String.valueOf(resp.getBody().get("message"));
    }
}
