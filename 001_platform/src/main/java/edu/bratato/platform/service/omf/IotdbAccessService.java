/*
 * Reads time-series data from IoTDB over JDBC for the platform's object model and its data-source
 * catalogue. An object attribute holds bind information that names a data source, a device path
 * and a series. getSeries and getObjAttrBindInfo check that binding against the class metadata and
 * the live database, build point, latest, range or resampled SELECT text, run it, and write the
 * rows plus optional aggregates back into the caller's map. Data sources are resolved through
 * getIotdbByName, which falls back to the configured default connection for blank or placeholder
 * names. The browsing methods list sources, devices and series, and each query method closes its
 * statement in a finally block.
 */
package edu.bratato.platform.service.omf;

import edu.bratato.platform.dao.dwf3s.DataSourceUtils;
import edu.bratato.platform.dao.modeler.impl.RuleDao;
import edu.bratato.platform.domain.dwf3s.valuetype.DataSourceType;
import edu.bratato.platform.domain.modeler.MetaDataSourceDO;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.plugins.datatype.IotdbPlugin;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.bo.MetaAttributeBO;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.modeler.bo.SeriesInfo;
import edu.bratato.platform.service.omf.bo.BindInfo;
import edu.bratato.platform.service.org.bo.Environment;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * @description IoTDB数据访问
 */
@Service
public class IotdbAccessService {
    /**
     * Used to look up named data sources with JPQL, and to detach the default source before its
     * password is blanked.
     */
    @PersistenceContext
    EntityManager em;

    /**
     * Resolves class metadata by name, lists catalogue data sources and tests whether a data
     * source can connect.
     */
    @Autowired
    MetaModelService metaModelService;

    /**
     * Supplies two sets used in validation: the attribute value types that count as time series,
     * and the IoTDB data type names that can be read.
     */
    @Autowired
    IotdbPlugin iotdbPlugin;

    /**
     * Checked once per attribute for the caller's "CommonOpAuth" right, before any series query
     * runs.
     */
    @Autowired
    RuleDao ruleDao;

    /**
     * Host of the default IoTDB connection. getIotdbByName copies this and the next three
     * properties into an in-memory data source named "default".
     */
    @Value("${data-model.plugin.iotdb.ip}")
    String iotdbIp;

    @Value("${data-model.plugin.iotdb.port}")
    Integer iotdbPort;

    @Value("${data-model.plugin.iotdb.username}")
    String iotdbUsername;

    @Value("${data-model.plugin.iotdb.password}")
    String iotdbPassword;

    /**
     * Row cap added as "limit" to range queries, to range aggregations and, in the
     * connection-based variant, to sample queries. A null value falls back to 10000.
     */
    @Value("${data-model.plugin.iotdb.querylimit}")
    Integer iotdbQueryLimit;

    /**
     * 查询device下时间序列测点前5个点的值
     *
     * @param dataSourceName IoTDB数据源名称
     * @param deviceName     设备名
     * @param timeSeriesName 时间序列名
     * @return List<List < Object>>
     */
    public List<List<Object>> previewTimeSeries(String dataSourceName, String deviceName, String timeSeriesName) {
        // agSql存储sql，当前执行sql添加异常时使用
        StringBuilder agSql = new StringBuilder();
        // sql holds the statement that is running, so the SQLException handler can say which step
        // failed. Empty means the connection or statement could not be created. A "show
        // timeseries" prefix means the existence check failed. Any other text is the data query
        // that failed.
        String sql = "";
        Connection connection = null;
        Statement statement = null;

        try {
            // 获取IoTDB连接
            MetaDataSourceDO metaDataSourceDO = getIotdbByName(dataSourceName);
            // getIotdbByName runs first, so an unknown source name throws PlatformException
            // directly and does not pass through the SQLException handler.
            connection = DataSourceUtils.getIotdbConnection(metaDataSourceDO);
            statement = connection.createStatement();
            // 验证测点是否存在
            sql = String.format("show timeseries %s.%s", deviceName, timeSeriesName);
            statement.execute(sql);
            // 数据库查询结果
            sql = String.format("select %s from %s limit 5", timeSeriesName, deviceName);
            statement.executeQuery(sql);
            // 结构化查询结果
            List<List<Object>> resultList = resultSetToList(statement.getResultSet());
            // Cleared before the explicit closes, so an SQLException raised by close() is reported
            // as a connection failure rather than a query failure.
            sql = "";
            agSql.setLength(0);
            // 清理
            statement.close();
            connection.close();

            return resultList;
        } catch (NullPointerException e) {
            // A NullPointerException anywhere in the lookup or the query yields an empty preview
            // instead of an error.
            return new ArrayList<>();
        } catch (SQLException e) {
            if (agSql.length() > 0) {
                throw new PlatformException(String.format("查询失败：%s", agSql.toString()));
            } else if (sql.isEmpty()) {
                throw new PlatformException("IoTDB连接失败");
            } else if (sql.startsWith("show timeseries")) {
                throw new PlatformException(String.format("不存在时间序列：%s.%s", deviceName, timeSeriesName));
            } else {
                throw new PlatformException(String.format("查询失败：%s", sql));
            }
        } finally {
            closeQuietly(statement, connection);
        }
    }

    /**
     * 对象的时间序列类型属性访问
     *
     * @param environment 能力
     * @param className   对象的节点名
     * @param obj         对象的json
     * @param seriesInfos 时序查询服务接口参数
     */
    public void getSeries(Environment environment, String className, Map<String, Object> obj, List<SeriesInfo> seriesInfos) {
        // Every SeriesInfo is validated before any query runs, so a bad entry throws before obj is
        // changed. Queries then run in list order, and each one replaces its attribute's value in
        // obj with a result map. A throw in a later entry leaves the earlier attributes already
        // replaced.
        MetaClassBO metaClassBO = metaModelService.getClassByName(className);

        validateSeriesInfos(metaClassBO, seriesInfos);

        seriesInfos.forEach(seriesInfo -> getOneSeries(environment, metaClassBO, obj, seriesInfo));
    }

    /**
     * 获得顶点属性的查询时间序列参数对象
     *
     * @param className 对象的节点名
     * @param obj       对象的json
     * @param attrName  类的属性名
     * @return BindInfo
     */
    public BindInfo getObjAttrBindInfo(String className, Map<String, Object> obj, String attrName) {
        // A missing or empty-string attribute means the object is not bound, so null is returned
        // instead of an error.
        if (obj.get(attrName) == null || obj.get(attrName).equals("")) {
            return null;
        }

        MetaClassBO metaClassBO = metaModelService.getClassByName(className);

        // The attribute's declared value type must be one that the IoTDB plugin supports. Only
        // then is the raw value parsed as a BindInfo.
        if (!iotdbPlugin.getSupportTypesSet().contains(metaClassBO.getAttributeByName(attrName).getValueType())) {
            throw new PlatformException(String.format("%s类的%s属性不是时间序列类型", className, attrName));
        }

        BindInfo bindInfo = new BindInfo(obj.get(attrName));

        // Checks the scheme, data source and path, confirms that the series exists and fills in
        // its data type. The returned BindInfo therefore carries a lowercase IoTDB type.
        validateBindInfo(bindInfo);

        return bindInfo;
    }

    /**
     * 获取所有IoTDB数据源
     *
     * @return List<MetaDataSourceDO>
     */
    public List<MetaDataSourceDO> getAllIotdbs() {
        // Named data sources come from the catalogue, filtered to the IOTDB type.
        List<MetaDataSourceDO> metaDataSourceDOS = metaModelService.getAllDataSources(false)
                .stream()
                .filter(metaDataSourceDO -> metaDataSourceDO.getDataSourceType() == DataSourceType.IOTDB)
                .collect(Collectors.toList());

        // 尝试获取配置文件中保存的iotdb默认连接信息
        MetaDataSourceDO defaultIotdb = getIotdbByName(null);
        // The configured default is listed only when a live connection test succeeds. It is
        // detached and its password set to null before it is returned. It goes to index 0 so
        // callers see it first.
        if (metaModelService.getIotdbConnectionState(defaultIotdb)) {
            // 若测试成功，则添加至列表中返回（密码置为null）
            em.detach(defaultIotdb);
            defaultIotdb.setPassword(null);
            // 列表开头为默认配置
            metaDataSourceDOS.add(0, defaultIotdb);
        }

        return metaDataSourceDOS;
    }

    /**
     * 获取某个IoTDB数据源中所有的设备路径
     *
     * @param dataSourceName IoTDB数据源名称
     * @return List<String>
     */
    public List<String> getAllDevices(String dataSourceName) {
        // Devices come from the first column of "show devices", sorted in natural String order. A
        // NullPointerException gives an empty list, and any other failure is wrapped in
        // PlatformException.
        Connection connection = null;
        Statement statement = null;
        try {
            // 获取IoTDB连接
            MetaDataSourceDO metaDataSourceDO = getIotdbByName(dataSourceName);
            connection = DataSourceUtils.getIotdbConnection(metaDataSourceDO);
            statement = connection.createStatement();
            // 获取数据库中所有设备路径
            statement.execute("show devices");
            ResultSet resultSet = statement.getResultSet();
            List<String> resultList = new ArrayList<>();
            while (resultSet.next()) {
                resultList.add(resultSet.getString(1));
            }
            Collections.sort(resultList);
            // 清理
            statement.close();
            connection.close();

            return resultList;
        } catch (NullPointerException e) {
            return new ArrayList<>();
        } catch (Exception e) {
            throw new PlatformException(e);
        } finally {
            closeQuietly(statement, connection);
        }
    }

    /**
     * 按查询条件批量查询时间序列数据
     *
     * @param dataSourceName IoTDB数据源名称
     * @param deviceName     IoTDB设备路径
     * @param timeSeriesList 时间序列名
     * @param seriesInfo     查询的信息
     * @return List<Map < String, Object>> 查询得到的所有时间序列
     */
    public List<Map<String, Object>> getTimeSeriesByCondition(String dataSourceName, String deviceName, List<String> timeSeriesList, SeriesInfo seriesInfo) {
        // An empty or null list is rejected before any validation or connection work.
        if (timeSeriesList == null || timeSeriesList.isEmpty()) {
            throw new PlatformException("输入时间序列为空");
        }

        // Validated without requiring attrName, because here the series are named by
        // timeSeriesList rather than by an object attribute. For range and sample requests this
        // also parses and orders the bounds.
        validateSeriesInfos(Collections.singletonList(seriesInfo));

        List<Map<String, Object>> resultList = new ArrayList<>();

        // One connection is opened outside the try and shared by every series query. The finally
        // below closes it after the loop, while each getOneSeries call closes only its own
        // statement.
        Connection connection = DataSourceUtils.getIotdbConnection(getIotdbByName(dataSourceName));

        try {
            for (String timeSeries : timeSeriesList) {
                // The result list keeps the input order. An entry is null when getOneSeries found
                // no data for that series, so callers must allow null elements.
                Map<String, Object> series = this.getOneSeries(connection, deviceName, timeSeries, seriesInfo);
                resultList.add(series);
            }
        } finally {
            DataSourceUtils.closeConnection(connection);
        }

        return resultList;
    }

    /**
     * 获取某个IoTDB数据源中某个设备下所有的时间序列
     *
     * @param dataSourceName IoTDB数据源名称
     * @param deviceName     IoTDB设备路径
     * @return List<String>
     */
    public List<String> getTimeSeriesByDevice(String dataSourceName, String deviceName) {
        // Lists the full series paths under the device from the first column of "show timeseries",
        // sorted ascending. Errors are handled as in getAllDevices.
        Connection connection = null;
        Statement statement = null;
        try {
            // 获取IoTDB连接
            MetaDataSourceDO metaDataSourceDO = getIotdbByName(dataSourceName);
            connection = DataSourceUtils.getIotdbConnection(metaDataSourceDO);
            statement = connection.createStatement();
            // 获取设备路径
            statement.execute(String.format("show timeseries %s", deviceName));
            ResultSet resultSet = statement.getResultSet();
            List<String> resultList = new ArrayList<>();
            while (resultSet.next()) {
                resultList.add(resultSet.getString(1));
            }
            Collections.sort(resultList);
            // 清理
            statement.close();
            connection.close();

            return resultList;
        } catch (NullPointerException e) {
            return new ArrayList<>();
        } catch (Exception e) {
            throw new PlatformException(e);
        } finally {
            closeQuietly(statement, connection);
        }
    }

    /**
     * 获取getSeries聚集类型转换字典
     *
     * @return Map<String, String>
     */
    private Map<String, String> getConvertType() {
        // Maps the API aggregation names to IoTDB function names; for example "mean" becomes "avg"
        // and "min" becomes "min_value". Its keys match the agSet allowed by validateSeriesInfo.
        // concatAggregateSql holds the same mapping, so a change here must be made there too.
        Map<String, String> convertType = new HashMap<>();
        convertType.put("min", "min_value");
        convertType.put("max", "max_value");
        convertType.put("mean", "avg");
        convertType.put("count", "count");
        convertType.put("sum", "sum");
        return convertType;
    }

    /**
     * 获得查询点的信息的拼接后缀
     *
     * @return String
     */
    private String getFillSuffix() {
        // Added to point queries and single-point latest queries, so a time with no exact sample
        // returns the previous value for every IoTDB data type.
        return "fill(boolean[previous], int32[previous], int64[previous], float[previous], double[previous], text[previous])";
    }

    /**
     * 获取查询条件中不支持的关键字
     *
     * @return List<String>
     */
    private List<String> getUnsupportedKeyword() {
        // Entries are lowercase with a trailing space because checkCondition matches them against
        // the lower-cased condition. limit and group by are clauses that the queries here add
        // themselves.
        return new ArrayList<>(Arrays.asList("group by ", "order by ", "limit ", "offset "));
    }

    /**
     * 判断时间范围合法性
     *
     * @param rangeMin 文本形式的日期
     * @param rangeMax 文本形式的日期
     */
    private void checkRange(String rangeMin, String rangeMax) {
        // Both bounds go through getDate, so any of its three formats is accepted, and an
        // unparsable bound throws before the comparison. Equal bounds pass.
        Date min = this.getDate(rangeMin);
        Date max = this.getDate(rangeMax);

        if (min.compareTo(max) > 0) {
            throw new PlatformException("rangeMin的值比rangeMax的值大");
        }
    }

    /**
     * 获取Date类型的日期对象
     *
     * @param str 文本形式的日期
     * @return Date
     */
    private Date getDate(String str) {
        // Formats are tried in a fixed order. First "2021-01-01 08:00:00", then
        // "2021-01-01T08:00:00", then epoch milliseconds such as "1609459200000". The text formats
        // are read in the JVM's default time zone. A null string fails all three and throws.
        Date date = this.getDateByString(str);
        if (date == null) {
            date = this.getDateByStringWithT(str);
        }
        if (date == null) {
            date = this.getDateByLong(str);
        }
        if (date == null) {
            throw new PlatformException(str + "无法解析为Date");
        }
        return date;
    }

    /**
     * 根据"yyyy-MM-dd HH:mm:ss"格式解析日期文本
     *
     * @param str 文本形式的日期
     * @return Date
     */
    private Date getDateByString(String str) {
        // A new formatter is created per call because SimpleDateFormat instances are not
        // thread-safe and a Spring service is a singleton by default. parse(String) reads from the
        // start and need not use the whole text, so a trailing part such as ".500" is ignored.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = formatter.parse(str);
            return date;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 根据"yyyy-MM-dd'T'HH:mm:ss"格式解析日期文本
     *
     * @param str 文本形式的日期
     * @return Date
     */
    private Date getDateByStringWithT(String str) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            Date date = formatter.parse(str);
            return date;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取Date
     *
     * @param str 文本形式的日期
     * @return Date
     */
    private Date getDateByLong(String str) {
        try {
            // Any non-numeric text, including null, throws NumberFormatException here and yields
            // null, so getDate can report the failure.
            Date date = new Date(Long.parseLong(str));
            return date;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 判断时间范围是否超过最大时长
     *
     * @param rangeMin    起始日期
     * @param rangeMax    截止日期
     * @param type        类型
     * @param maxDuration 最大时长
     */
    private boolean durationExceeded(String rangeMin, String rangeMax, String type, Integer maxDuration) {
        // Parses both bounds with getDate, which throws on unreadable text, and then delegates to
        // the Date overload.
        Date min = getDate(rangeMin);
        Date max = getDate(rangeMax);
        return durationExceeded(min, max, type, maxDuration);
    }

    /**
     * 判断时间范围是否超过最大时长
     *
     * @param rangeMin    起始日期
     * @param rangeMax    截止日期
     * @param type        类型
     * @param maxDuration 最大时长
     */
    private boolean durationExceeded(Date rangeMin, Date rangeMax, String type, Integer maxDuration) {
        // A null maxDuration turns the check off. diff is the span in whole seconds. day and hour2
        // are whole days and hours in the span, while minute is only the minutes left over within
        // the last hour. Example: 90,000 s gives day 1, hour2 25 and minute 0. The type is matched
        // without regard to case, and an unknown type returns false.
        if (maxDuration == null) {
            return false;
        }
        long diff = (rangeMax.getTime() - rangeMin.getTime()) / 1000;
        long day = diff / (24 * 60 * 60);
        long hour2 = diff / 3600;
        long minute = (diff % 3600) / 60;
        long second = (diff % 60) / 60;
        switch (type.toLowerCase()) {
            case "day":
                return day >= maxDuration;
            case "hour":
                return hour2 >= maxDuration;
            case "minute":
                return minute >= maxDuration;
            case "second":
                return second >= maxDuration;
        }
        return false;
    }

    /**
     * 判断查询条件的合法性
     *
     * @param condition 查询条件
     * @return String
     */
    private String checkCondition(String condition) {
        // Null or blank conditions become "", which the callers splice into the SQL as nothing.
        if (condition == null || condition.trim().isEmpty()) {
            return "";
        }
        // Leading whitespace is dropped so that a condition written as an and-fragment is
        // detected. For example "  and s1 > 10" becomes " where s1 > 10". Text that already starts
        // with "where" passes through unchanged. Only a lowercase "and " prefix is rewritten.
        condition = condition.replaceFirst("^\\s+", "");
        if (condition.startsWith("and ")) {
            condition = " where " + condition.substring("and ".length());
        }
        // A copy is needed because the lambda below can capture only an effectively final
        // variable.
        String ret = condition;
        // An unsupported keyword anywhere in the text, in any letter case, rejects the whole
        // condition with PlatformException.
        getUnsupportedKeyword().forEach(sub -> {
            if (ret.toLowerCase().contains(sub)) {
                throw new PlatformException("时序查询不支持" + sub + "关键字");
            }
        });
        return condition;
    }

    /**
     * checkCondition得到的where子句改为接在已有where子句之后的and子句
     */
    private String andCondition(String condition) {
        // Turns the where-form from checkCondition into an and-fragment for queries that already
        // have their own where clause. For example " where s1 > 10" becomes " and s1 > 10". The
        // match ignores case, and an empty condition stays empty.
        return condition.replaceFirst("(?i)^\\s*where\\s+", " and ");
    }

    /**
     * 单个对象时间序列类型属性访问
     *
     * @param environment 能力
     * @param metaClassBO 对象的类信息
     * @param obj         对象的json
     * @param seriesInfo  单个时序查询参数
     */
    private void getOneSeries(Environment environment, MetaClassBO metaClassBO, Map<String, Object> obj, SeriesInfo seriesInfo) {
        // The attribute must be present in obj, because its value is the binding that names the
        // source, device and series.
        String attrName = seriesInfo.getAttrName();

        if (obj.get(attrName) == null) {
            throw new PlatformException(String.format("该对象不具有%s属性", attrName));
        }

        // Permission is checked per attribute, before any connection is opened.
        if (!ruleDao.canDoClassAttr(environment, metaClassBO.getClassName(), attrName, "CommonOpAuth")) {
            throw new PlatformException(String.format("Authorization failure: 当前用户没有对类%s的属性%s的查询权限",
                    metaClassBO.getClassName(),
                    attrName));
        }

        // The binding is validated again here. This opens a separate connection and fills in the
        // data type, which the row conversion below receives.
        BindInfo bindInfo = new BindInfo(obj.get(attrName));

        validateBindInfo(bindInfo);

        // 数据库操作准备
        // 获取IoTDB连接
        MetaDataSourceDO metaDataSourceDO = getIotdbByName(bindInfo.getDataSourceName());
        // 获取getSeries聚集函数字典
        Map<String, String> convertType = getConvertType();
        // latest点数据填充方法
        String fillSuffix = getFillSuffix();
        // 查询条数限制
        Integer limit = iotdbQueryLimit == null ? 10000 : iotdbQueryLimit;
        // agSql存储sql，当前执行sql添加异常时使用
        StringBuilder agSql = new StringBuilder();
        // Works together with agSql to record the running statement for the SQLException handler.
        // A non-empty agSql means the aggregation query failed. An empty sql means connecting
        // failed. A "show timeseries" prefix means the device is missing. Any other text is the
        // query that failed.
        String sql = "";

        String devicePath = bindInfo.getDevicePath();
        String timeSeries = bindInfo.getTimeSeries();
        String dataType = bindInfo.getDataType();

        // 结果存储
        Map<String, Object> seriesObj = new HashMap<>();
        // path is stored even if later steps add no series. For example "root.sg.d1" and "s1" give
        // "root.sg.d1.s1".
        seriesObj.put("path", devicePath + "." + timeSeries);
        List<List<Object>> resultList = new ArrayList<>();

        Connection connection = null;
        Statement statement = null;
        try {
            // 获取IoTDB连接
            connection = DataSourceUtils.getIotdbConnection(metaDataSourceDO);
            statement = connection.createStatement();
            // 验证测点是否存在
            sql = String.format("show timeseries %s", devicePath);
            statement.execute(sql);

            // 查询条件有效性验证
            String condition = checkCondition(seriesInfo.getCondition());

            // 查询逻辑
            switch (seriesInfo.getType()) {
                // The timestamp text is inserted as given. With condition " where s1 > 10" the
                // query asks for that exact time with " and s1 > 10" and the fill clause, so at
                // most one row with the last known value comes back.
                case "point":
                    // 历史时点查询
                    sql = String.format("select %s from %s where time = %s %s %s",
                            timeSeries, devicePath, seriesInfo.getTimestamp(), andCondition(condition), fillSuffix);
                    statement.executeQuery(sql);
                    resultList = resultSetToList(statement.getResultSet(), dataType);
                    seriesObj.put("series", resultList);
                    break;
                // The count query always runs first, but its result is read only when more than
                // one point is requested.
                case "latest": {
                    // 取值点数
                    sql = String.format("select count(%s) from %s %s", timeSeries, devicePath, condition);
                    statement.executeQuery(sql);
                    List<String> arr = new ArrayList<>();
                    arr.add("count");
                    // For one point, the value at now() is fetched with the fill clause. That
                    // gives the most recent value, but stamped with the current time. The max_time
                    // query then replaces that timestamp with the real time of the last sample,
                    // read from column 2 after the Time column.
                    if (seriesInfo.getCount() == 1) {
                        // 取单个点时特殊处理
                        sql = String.format("select %s from %s where time = now() %s %s", timeSeries, devicePath, andCondition(condition), fillSuffix);
                        statement.executeQuery(sql);
                        resultList = resultSetToList(statement.getResultSet(), dataType);
                        // 修正时间戳
                        sql = String.format("select max_time(%s) from %s %s", timeSeries, devicePath, condition);
                        statement.executeQuery(sql);
                        ResultSet timestampResultSet = statement.getResultSet();
                        // The timestamp is replaced only when both a max_time row and a value row
                        // exist.
                        if (timestampResultSet.next() && resultList.size() > 0) {
                            resultList.get(0).set(0, timestampToString(timestampResultSet.getTimestamp(2)));
                        }
                    } else {
                        // The cast expects the count column to be BIGINT, which
                        // resultSetToAggregationMap turns into a Long. A null count would reach
                        // the NullPointerException handler through the subtraction.
                        Long total = (Long) resultSetToAggregationMap(statement.getResultSet(), arr).get("count");
                        // offset
                        Long offset = Math.max(0, total - seriesInfo.getCount());
                        // 当前查询
                        sql = String.format("select %s from %s %s limit %s offset %s", timeSeries, devicePath, condition, seriesInfo.getCount(), offset);
                        // Skipping total minus count rows leaves the newest points. Total 100 with
                        // count 10 gives offset 90 and rows 90 to 99. Total 5 with count 10 gives
                        // offset 0 and all 5 rows.
                        statement.executeQuery(sql);
                        resultList = resultSetToList(statement.getResultSet(), dataType);
                    }

                    // aggregationOnly时不需要取实际数据
                    if (seriesInfo.getAggregationOnly() != null && seriesInfo.getAggregationOnly() != Boolean.FALSE) {
                        // The rows are still fetched above in this case, because the first row's
                        // timestamp bounds the latest aggregation below. Only the series key is
                        // left out.
                        break;
                    }

                    seriesObj.put("series", resultList);

                    break;
                }
                // With aggregationOnly set, no rows are fetched and no range check is made here.
                // The aggregation below still applies the user's range.
                case "range":
                    // 时序查询
                    // aggregationOnly时不需要取实际数据
                    if (seriesInfo.getAggregationOnly() != null && seriesInfo.getAggregationOnly() != Boolean.FALSE) {
                        break;
                    }
                    // 判断时间范围合法性
                    this.checkRange(seriesInfo.getRangeMin(), seriesInfo.getRangeMax());
                    // 执行IoTDB查询
                    sql = String.format("select %s from %s where time >= %s and time <= %s %s limit %s",
                            timeSeries,
                            devicePath,
                            seriesInfo.getRangeMin(),
                            seriesInfo.getRangeMax(),
                            andCondition(condition),
                            limit);
                    // The query returns at most limit rows, however wide the requested range is.
                    statement.executeQuery(sql);
                    resultList = resultSetToList(statement.getResultSet(), dataType);
                    // 结果存放到Map中
                    seriesObj.put("series", resultList);
                    break;
                // Example: sampleMethod "mean", intervalValue 1, unit "h" and bounds A and B give
                // "select avg(s1) from <device><condition> group by (1h,
                // 1970-01-01T00:00:00.000+00:00, [A, B])". Without an origin the epoch text is
                // used. The condition goes in its where-form before the group by.
                case "sample":
                    // 重采样查询
                    String origin = seriesInfo.getOrigin() == null ? "1970-01-01T00:00:00.000+00:00" : seriesInfo.getOrigin();
                    sql = String.format("select %s(%s) from %s %s group by (%s%s, %s, [%s, %s])",
                            convertType.get(seriesInfo.getSampleMethod()),
                            timeSeries,
                            devicePath,
                            condition,
                            seriesInfo.getIntervalValue(),
                            seriesInfo.getIntervalUnit(),
                            origin,
                            seriesInfo.getRangeMin(),
                            seriesInfo.getRangeMax());
                    statement.executeQuery(sql);
                    resultList = resultSetToList(statement.getResultSet(), dataType);
                    seriesObj.put("series", resultList);
                    break;
            }

            // 拼接的聚集查询过滤后缀
            String sqlSuffix = "";
            // Only latest and range queries get aggregates. For latest, an empty row list returns
            // early, which leaves the attribute's binding in obj untouched.
            if (seriesInfo.getType().equals("latest")) {
                if (resultList.isEmpty()) {
                    // 数据缺失时不写入该属性的查询结果
                    return;
                }
                // The cast holds because resultSetToList stores the timestamp text at position 0.
                // Aggregation then starts at the oldest returned point.
                String timeMin = (String) resultList.get(0).get(0);
                // latest聚集查询的时间过滤条件使用实际最小时间过滤
                sqlSuffix = String.format(" from %s where time >= %s %s", devicePath, timeMin, andCondition(condition));
            } else if (seriesInfo.getType().equals("range")) {
                // range聚集查询的时间过滤条件使用用户输入的时间范围过滤
                sqlSuffix = String.format(" from %s where time >= %s and time <= %s %s limit %s",
                        devicePath, seriesInfo.getRangeMin(), seriesInfo.getRangeMax(), andCondition(condition), limit);
            }
            // The range suffix repeats the user's bounds, condition and row limit. Aggregates are
            // skipped for point and sample queries and for a null or empty list. Otherwise, for
            // example, ["min","mean"] produces "select min_value(s1),avg(s1)" plus the suffix, and
            // the single result row is merged into seriesObj under those names.
            if (!(seriesInfo.getType().equals("latest") || seriesInfo.getType().equals("range"))
                    || seriesInfo.getAggregation() == null
                    || seriesInfo.getAggregation().isEmpty()) {
                // 聚集查询为空时不需要聚集查询
            } else {
                // 拼装sql语句
                agSql.setLength(0);
                // From here on agSql is non-empty, so an SQLException is reported with the
                // aggregation text.
                agSql.append("select ");
                // 拼装每一项聚集查询
                this.concatAggregateSql(agSql, seriesInfo.getAggregation(), timeSeries);
                // 拼接过滤条件
                agSql.append(sqlSuffix);
                // 查询
                statement.executeQuery(agSql.toString());

                seriesObj.putAll(resultSetToAggregationMap(statement.getResultSet(), seriesInfo.getAggregation()));
            }

            // The binding value in obj is replaced by the result map only after all the queries
            // have succeeded.
            obj.put(attrName, seriesObj);

            // 清理
            sql = "";
            // Both trackers are cleared before the closes, so a failing close is reported as a
            // connection failure.
            agSql.setLength(0);
            statement.close();
            connection.close();
        } catch (NullPointerException e) {
            // 数据缺失时不写入该属性的查询结果
        } catch (SQLException e) {
            if (agSql.length() > 0) {
                throw new PlatformException(String.format("查询失败：%s", agSql.toString()));
            } else if (sql.isEmpty()) {
                throw new PlatformException("IoTDB连接失败");
            } else if (sql.startsWith("show timeseries")) {
                throw new PlatformException(String.format("不存在时间序列设备：%s", devicePath));
            } else {
                throw new PlatformException(String.format("查询失败：%s", sql));
            }
        } finally {
            closeQuietly(statement, connection);
        }
    }

    /**
     * 获取一个时间序列时间点
     *
     * @param connection 连接
     * @param deviceName 设备名
     * @param timeSeries 时间序列名
     * @param seriesInfo 单个时序查询参数
     * @return Map<String, Object>
     */
    private Map<String, Object> getOneSeries(Connection connection, String deviceName, String timeSeries, SeriesInfo seriesInfo) {
        // The path checks match validateBindInfo, because this variant receives the device and
        // series names directly instead of a validated binding.
        if (deviceName == null || deviceName.isEmpty()) {
            throw new PlatformException("设备路径为空");
        } else if (!deviceName.startsWith("root.")) {
            throw new PlatformException(String.format("设备路径有误：%s", deviceName));
        } else if (timeSeries == null || timeSeries.isEmpty()) {
            throw new PlatformException("时间序列名为空");
        }

        // 数据库操作准备
        // 获取getSeries聚集函数字典
        Map<String, String> convertType = getConvertType();
        // latest点数据填充方法
        String fillSuffix = getFillSuffix();
        // 查询条数限制
        Integer limit = iotdbQueryLimit == null ? 10000 : iotdbQueryLimit;
        // agSql存储sql，当前执行sql添加异常时使用
        StringBuilder agSql = new StringBuilder();
        String sql = "";

        // 结果存储
        Map<String, Object> seriesObj = new HashMap<>();
        seriesObj.put("path", deviceName + "." + timeSeries);
        List<List<Object>> resultList = new ArrayList<>();

        Statement statement = null;
        try {
            // The statement belongs to this call, but the connection belongs to the caller. For
            // that reason the finally block closes only the statement.
            statement = connection.createStatement();
            // 验证测点是否存在
            sql = String.format("show timeseries %s", deviceName);
            // The device check runs before the data-type lookup, so a missing device gets its own
            // message. The type found is what resultSetToList receives below.
            statement.execute(sql);

            // 验证数据类型是否支持
            String dataType = validateDataType(connection, deviceName, timeSeries);

            // 查询条件有效性验证
            String condition = checkCondition(seriesInfo.getCondition());

            // 查询逻辑
            switch (seriesInfo.getType()) {
                case "point":
                    // 历史时点查询
                    sql = String.format("select %s from %s where time = %s %s %s",
                            timeSeries, deviceName, seriesInfo.getTimestamp(), andCondition(condition), fillSuffix);
                    statement.executeQuery(sql);
                    resultList = resultSetToList(statement.getResultSet(), dataType);
                    seriesObj.put("series", resultList);
                    break;
                case "latest": {
                    // 取值点数
                    sql = String.format("select count(%s) from %s %s", timeSeries, deviceName, condition);
                    statement.executeQuery(sql);
                    List<String> arr = new ArrayList<>();
                    arr.add("count");
                    if (seriesInfo.getCount() == 1) {
                        // 取单个点时特殊处理
                        sql = String.format("select %s from %s where time = now() %s %s", timeSeries, deviceName, andCondition(condition), fillSuffix);
                        statement.executeQuery(sql);
                        resultList = resultSetToList(statement.getResultSet(), dataType);
                        // 修正时间戳
                        sql = String.format("select max_time(%s) from %s %s", timeSeries, deviceName, condition);
                        statement.executeQuery(sql);
                        ResultSet timestampResultSet = statement.getResultSet();
                        if (timestampResultSet.next() && resultList.size() > 0) {
                            resultList.get(0).set(0, timestampToString(timestampResultSet.getTimestamp(2)));
                        }
                    } else {
                        Long total = (Long) resultSetToAggregationMap(statement.getResultSet(), arr).get("count");
                        // offset
                        Long offset = Math.max(0, total - seriesInfo.getCount());
                        // 当前查询
                        sql = String.format("select %s from %s %s limit %s offset %s", timeSeries, deviceName, condition, seriesInfo.getCount(), offset);
                        statement.executeQuery(sql);
                        resultList = resultSetToList(statement.getResultSet(), dataType);
                    }

                    // aggregationOnly时不需要取实际数据
                    if (seriesInfo.getAggregationOnly() != null && seriesInfo.getAggregationOnly() != Boolean.FALSE) {
                        break;
                    }

                    seriesObj.put("series", resultList);

                    break;
                }
                // There is no checkRange here. For range requests, validateSeriesInfos has already
                // parsed and ordered the bounds before the connection was opened.
                case "range":
                    // 时序查询
                    // aggregationOnly时不需要取实际数据
                    if (seriesInfo.getAggregationOnly() != null && seriesInfo.getAggregationOnly() != Boolean.FALSE) {
                        break;
                    }
                    // 执行IoTDB查询
                    sql = String.format("select %s from %s where time >= %s and time <= %s %s limit %s",
                            timeSeries,
                            deviceName,
                            seriesInfo.getRangeMin(),
                            seriesInfo.getRangeMax(),
                            andCondition(condition),
                            limit);
                    statement.executeQuery(sql);
                    resultList = resultSetToList(statement.getResultSet(), dataType);
                    // 结果存放到Map中
                    seriesObj.put("series", resultList);
                    break;
                // Unlike the object variant, the sampled query is capped by the same row limit as
                // range queries.
                case "sample":
                    // 重采样查询
                    String origin = seriesInfo.getOrigin() == null ? "1970-01-01T00:00:00.000+00:00" : seriesInfo.getOrigin();
                    sql = String.format("select %s(%s) from %s %s group by (%s%s, %s, [%s, %s]) limit %s",
                            convertType.get(seriesInfo.getSampleMethod()),
                            timeSeries,
                            deviceName,
                            condition,
                            seriesInfo.getIntervalValue(),
                            seriesInfo.getIntervalUnit(),
                            origin,
                            seriesInfo.getRangeMin(),
                            seriesInfo.getRangeMax(),
                            limit);
                    statement.executeQuery(sql);
                    resultList = resultSetToList(statement.getResultSet(), dataType);
                    seriesObj.put("series", resultList);
                    break;
            }

            // 拼接的聚集查询过滤后缀
            String sqlSuffix = "";
            // An empty latest result returns null. getTimeSeriesByCondition stores that null as
            // the entry for this series.
            if (seriesInfo.getType().equals("latest")) {
                if (resultList.isEmpty()) {
                    // 数据缺失时不返回该序列的查询结果
                    return null;
                }
                String timeMin = (String) resultList.get(0).get(0);
                // latest聚集查询的时间过滤条件使用实际最小时间过滤
                sqlSuffix = String.format(" from %s where time >= %s %s", deviceName, timeMin, andCondition(condition));
            } else if (seriesInfo.getType().equals("range")) {
                // range聚集查询的时间过滤条件使用用户输入的时间范围过滤
                sqlSuffix = String.format(" from %s where time >= %s and time <= %s %s limit %s",
                        deviceName, seriesInfo.getRangeMin(), seriesInfo.getRangeMax(), andCondition(condition), limit);
            }
            if (!(seriesInfo.getType().equals("latest") || seriesInfo.getType().equals("range"))
                    || seriesInfo.getAggregation() == null
                    || seriesInfo.getAggregation().isEmpty()) {
                // 聚集查询为空时不需要聚集查询
            } else {
                // 拼装sql语句
                agSql.setLength(0);
                agSql.append("select ");
                // 拼装每一项聚集查询
                this.concatAggregateSql(agSql, seriesInfo.getAggregation(), timeSeries);
                // 拼接过滤条件
                agSql.append(sqlSuffix);
                // 查询
                statement.executeQuery(agSql.toString());

                seriesObj.putAll(resultSetToAggregationMap(statement.getResultSet(), seriesInfo.getAggregation()));
            }

            // 清理
            sql = "";
            agSql.setLength(0);
            statement.close();

            // The map holds path, series unless aggregationOnly was set, and any aggregate keys.
            return seriesObj;
        } catch (NullPointerException e) {
            // Missing data that shows up as a NullPointerException gives a null entry rather than
            // an error.
            return null;
        } catch (SQLException e) {
            if (agSql.length() > 0) {
                throw new PlatformException(String.format("查询失败：%s", agSql.toString()));
            } else if (sql.isEmpty()) {
                throw new PlatformException("IoTDB连接失败");
            } else if (sql.startsWith("show timeseries")) {
                throw new PlatformException(String.format("不存在时间序列设备：%s", deviceName));
            } else {
                throw new PlatformException(String.format("查询失败：%s", sql));
            }
        } finally {
            // null is passed for the connection because getTimeSeriesByCondition closes it after
            // all the series.
            closeQuietly(statement, null);
        }
    }

    /**
     * 验证getSeries服务接口参数对象
     *
     * @param seriesInfo getSeries服务接口参数对象
     */
    private void validateSeriesInfo(SeriesInfo seriesInfo) {
        // The single-argument form, used for object attribute requests, where attrName is
        // required.
        this.validateSeriesInfo(seriesInfo, true);
    }

    /**
     * 验证getSeries服务接口参数对象
     *
     * @param seriesInfo    getSeries服务接口参数对象
     * @param needAttrName 是否需要验证attrName
     */
    private void validateSeriesInfo(SeriesInfo seriesInfo, boolean needAttrName) {
        // The allowed aggregation names match the keys of getConvertType. The units are the
        // interval suffixes accepted in sample queries, such as "ms" or "h".
        Set<String> agSet = new HashSet<>();
        agSet.add("min");
        agSet.add("max");
        agSet.add("mean");
        agSet.add("count");
        agSet.add("sum");
        Set<String> unitSet = new HashSet<>();
        unitSet.add("ms");
        unitSet.add("s");
        unitSet.add("m");
        unitSet.add("h");
        unitSet.add("d");
        unitSet.add("w");
        this.validateSeriesInfo(seriesInfo, agSet, unitSet, needAttrName);
    }

    /**
     * 验证getSeries服务接口参数对象
     *
     * @param seriesInfo    getSeries服务接口参数对象
     * @param agSet        聚集映射集合
     * @param unitSet      时间间隔单位集合
     * @param needAttrName 是否需要验证attrName
     */
    private void validateSeriesInfo(SeriesInfo seriesInfo, Set<String> agSet, Set<String> unitSet, boolean needAttrName) {
        // attrName is checked only when requested. type is checked next because the switch below
        // dispatches on it, and a switch on a null String throws.
        if (needAttrName && seriesInfo.getAttrName() == null) {
            throw new PlatformException("seriesInfo缺少必填项attrName（属性英文名）");
        } else if (seriesInfo.getType() == null) {
            throw new PlatformException("seriesInfo缺少必填项type（查询类型）");
        }

        // Per-type requirements. point needs a timestamp and latest a count. range needs both
        // bounds. sample needs a method, an interval value, a supported unit and both bounds.
        // range and sample bounds must also parse and be ordered through checkRange. Any other
        // type throws.
        switch (seriesInfo.getType()) {
            case "point":
                if (seriesInfo.getTimestamp() == null) {
                    throw new PlatformException(String.format("%s查询：seriesInfo缺少必填项timestamp（历史时点）", seriesInfo.getType()));
                }
                break;
            case "latest":
                if (seriesInfo.getCount() == null) {
                    throw new PlatformException(String.format("%s查询：seriesInfo缺少必填项count（取值点数）", seriesInfo.getType()));
                }
                break;
            case "range":
                if (seriesInfo.getRangeMin() == null) {
                    throw new PlatformException(String.format("%s查询：seriesInfo缺少必填项rangeMin（时间范围下限）", seriesInfo.getType()));
                } else if (seriesInfo.getRangeMax() == null) {
                    throw new PlatformException(String.format("%s查询：seriesInfo缺少必填项rangeMax（时间范围上限）", seriesInfo.getType()));
                }
                this.checkRange(seriesInfo.getRangeMin(), seriesInfo.getRangeMax());
                break;
            case "sample":
                if (seriesInfo.getSampleMethod() == null) {
                    throw new PlatformException(String.format("%s查询：seriesInfo缺少必填项sampleMethod（采样方式）", seriesInfo.getType()));
                } else if (seriesInfo.getIntervalValue() == null) {
                    throw new PlatformException(String.format("%s查询：seriesInfo缺少必填项intervalValue（采样时间间隔大小）", seriesInfo.getType()));
                } else if (seriesInfo.getIntervalUnit() == null) {
                    throw new PlatformException(String.format("%s查询：seriesInfo缺少必填项intervalUnit（采样时间间隔单位）", seriesInfo.getType()));
                } else if (!unitSet.contains(seriesInfo.getIntervalUnit())) {
                    throw new PlatformException(String.format("%s查询：%s为不支持的采样时间间隔单位，请填写\"ms\"/\"s\"/\"m\"/\"h\"/\"d\"/\"w\"", seriesInfo.getType(), seriesInfo.getIntervalUnit()));
                } else if (seriesInfo.getRangeMin() == null) {
                    throw new PlatformException(String.format("%s查询：seriesInfo缺少必填项rangeMin（时间范围下限）", seriesInfo.getType()));
                } else if (seriesInfo.getRangeMax() == null) {
                    throw new PlatformException(String.format("%s查询：seriesInfo缺少必填项rangeMax（时间范围上限）", seriesInfo.getType()));
                }
                this.checkRange(seriesInfo.getRangeMin(), seriesInfo.getRangeMax());
                break;
            default:
                throw new PlatformException(String.format("seriesInfo不支持%s查询类型", seriesInfo.getType()));
        }

        // aggregationOnly为真时必须提供非空aggregation列表
        if ((seriesInfo.getType().equals("latest") || seriesInfo.getType().equals("range"))
                && seriesInfo.getAggregationOnly() == Boolean.TRUE
                && (seriesInfo.getAggregation() == null || seriesInfo.getAggregation().isEmpty())) {
            // Only latest and range take aggregationOnly into account, so only they need a
            // non-empty aggregation list when it is true.
            throw new PlatformException(String.format("%s查询：seriesInfo的aggregationOnly值为true时，aggregation列表不能为空", seriesInfo.getType()));
        }

        // 验证聚集类型
        if (seriesInfo.getAggregation() != null) {
            // Every listed aggregation must be a key of agSet, otherwise the request is rejected
            // with the offending name.
            seriesInfo.getAggregation().forEach(aggregation -> {
                if (!agSet.contains(aggregation)) {
                    throw new PlatformException(String.format("%s查询：seriesInfo的aggregation列表含有不支持类型：%s",
                            seriesInfo.getType(),
                            aggregation));
                }
            });
        }
    }

    /**
     * 验证getSeries服务接口参数对象
     *
     * @param seriesInfos getSeries服务接口参数对象
     */
    private void validateSeriesInfos(List<SeriesInfo> seriesInfos) {
        // attrName is not required here, because these requests name their series directly.
        seriesInfos.forEach(seriesInfo -> this.validateSeriesInfo(seriesInfo, false));
    }

    /**
     * 验证getSeries服务接口参数对象
     *
     * @param metaClassBO 对象结构
     * @param seriesInfos getSeries服务接口参数对象
     */
    private void validateSeriesInfos(MetaClassBO metaClassBO, List<SeriesInfo> seriesInfos) {
        // Only attributes whose value type the plugin supports count as series attributes. A
        // request for any other attribute name fails here, before its own fields are checked.
        Set<String> attrNames = metaClassBO.getAttributes().stream()
                .filter(attr -> iotdbPlugin.getSupportTypesSet().contains(attr.getValueType()))
                .map(MetaAttributeBO::getAttributeName)
                .collect(Collectors.toSet());
        seriesInfos.forEach(seriesInfo -> {
            if (!attrNames.contains(seriesInfo.getAttrName())) {
                throw new PlatformException(String.format("%s不是时间序列类型属性", seriesInfo.getAttrName()));
            }
            this.validateSeriesInfo(seriesInfo);
        });
    }

    /**
     * 验证IoTDB数据类型
     *
     * @param connection 数据库链接
     * @param devicePath IoTDB设备路径
     * @param timeSeries 时间序列名
     * @return IoTDB数据类型（小写）
     */
    private String validateDataType(Connection connection, String devicePath, String timeSeries) {
        // Looks up the exact series and takes the third column of "show timeseries" as its type.
        // The values are sorted, the first is taken and lowercased; for example "FLOAT" becomes
        // "float". That value must be in the plugin's IoTDB type list.
        Statement statement = null;
        try {
            statement = connection.createStatement();
            if (timeSeries.isEmpty()) {
                throw new PlatformException("时间序列名为空");
            }
            statement.execute(String.format("show timeseries %s.%s", devicePath, timeSeries));
            ResultSet resultSet = statement.getResultSet();
            List<String> resultList = new ArrayList<>();
            while (resultSet.next()) {
                resultList.add(resultSet.getString(3));
            }
            Collections.sort(resultList);

            if (resultList.isEmpty()) {
                throw new PlatformException("无法检测IoTDB数据类型");
            }

            String dataType = resultList.get(0).toLowerCase();
            if (!iotdbPlugin.getIotdbDataTypes().contains(dataType)) {
                throw new PlatformException(String.format("IoTDB不支持数据类型：%s", dataType));
            }

            // 清理
            statement.close();

            return dataType;
        } catch (NullPointerException e) {
            // A null series name reaches this handler and is reported as an empty IoTDB.
            throw new PlatformException("IoTDB 为空");
        } catch (Exception e) {
            throw new PlatformException(e);
        } finally {
            closeQuietly(statement, null);
        }
    }

    /**
     * 验证BindInfo属性绑定信息对象的合法性。给出message说明
     *
     * @param bindInfo BindInfo属性绑定信息对象
     */
    private void validateBindInfo(BindInfo bindInfo) {
        // Sets the data type on the given bindInfo as a side effect. The order is scheme, data
        // source lookup, path checks, then the database check, so an unknown source name fails
        // before a malformed path.
        String scheme = bindInfo.getScheme();
        String dataSourceName = bindInfo.getDataSourceName();
        String devicePath = bindInfo.getDevicePath();
        String timeSeries = bindInfo.getTimeSeries();

        // The scheme must equal "iotdb" exactly, with matching case.
        if (scheme == null || !scheme.equals("iotdb")) {
            throw new PlatformException(String.format("数据源类型有误：%s", scheme));
        }

        // 获取IoTDB连接
        MetaDataSourceDO metaDataSourceDO = getIotdbByName(dataSourceName);

        if (devicePath == null || devicePath.isEmpty()) {
            throw new PlatformException("设备路径为空");
        } else if (!devicePath.startsWith("root.")) {
            throw new PlatformException(String.format("设备路径有误：%s", devicePath));
        } else if (timeSeries == null || timeSeries.isEmpty()) {
            throw new PlatformException("时间序列名为空");
        }

        Connection connection = null;
        Statement statement = null;
        try {
            // Opens its own connection, separate from any connection the caller later uses for the
            // data query.
            connection = DataSourceUtils.getIotdbConnection(metaDataSourceDO);
            statement = connection.createStatement();

            statement.execute(String.format("show timeseries %s.%s", devicePath, timeSeries));

            ResultSet resultSet = statement.getResultSet();
            List<String> resultList = new ArrayList<>();

            while (resultSet.next()) {
                resultList.add(resultSet.getString(3));
            }
            Collections.sort(resultList);

            // 清理
            statement.close();
            connection.close();

            // The first type after sorting is taken in lowercase, or null when the series does not
            // exist.
            bindInfo.setDataType(resultList.size() > 0 ? resultList.get(0).toLowerCase() : null);
        } catch (NullPointerException e) {
            throw new PlatformException("IoTDB 为空");
        } catch (Exception e) {
            throw new PlatformException(e);
        } finally {
            closeQuietly(statement, connection);
        }

        // These checks run after the try block, so their messages are thrown as written and not
        // wrapped by the generic handler.
        if (bindInfo.getDataType() == null) {
            throw new PlatformException(String.format("无法检测IoTDB数据类型，请检查绑定信息是否正确：%s", bindInfo.toString()));
        } else if (!iotdbPlugin.getIotdbDataTypes().contains(bindInfo.getDataType())) {
            throw new PlatformException(String.format("IoTDB不支持数据类型：%s", bindInfo.getDataType()));
        }
    }

    /**
     * 获取IoTDB数据源信息
     *
     * @param name IoTDB数据源名称。若使用配置文件中设置的IoTDB连接信息连接，即不使用数据源，则置空（null或"null"或""）
     * @return MetaDataSourceDO IoTDB数据源对象
     */
    private MetaDataSourceDO getIotdbByName(String name) {
        // Blank, "null", "undefined" and "default", after trimming, all select the configured
        // default. A new object is built on each call and is not read from or saved through em
        // here.
        if (name == null || name.trim().equals("") || name.trim().equals("null") || name.trim().equals("undefined") || name.trim().equals("default")) {
            MetaDataSourceDO metaDataSourceDO = new MetaDataSourceDO();

            // Named "default", so a later getIotdbByName("default") resolves back to this same
            // configuration.
            metaDataSourceDO.setDataSourceName("default");
            metaDataSourceDO.setServerIp(iotdbIp);
            metaDataSourceDO.setServerPort(iotdbPort);
            metaDataSourceDO.setUserName(iotdbUsername);
            metaDataSourceDO.setPassword(iotdbPassword);
            metaDataSourceDO.setDataSourceType(DataSourceType.IOTDB);

            return metaDataSourceDO;
        }

        // Names are matched exactly. When several rows share a name, the first one returned is
        // used. A missing row or a type other than IOTDB throws.
        List<MetaDataSourceDO> list = em.createQuery(
                "select obj from MetaDataSourceDO obj where obj.dataSourceName = :name",
                MetaDataSourceDO.class
        ).setParameter("name", name).getResultList();

        MetaDataSourceDO metaDataSourceDO = list.isEmpty() ? null : list.get(0);

        if (metaDataSourceDO == null || metaDataSourceDO.getDataSourceType() != DataSourceType.IOTDB) {
            throw new PlatformException(String.format("getIotdbByName：%s不是IoTDB数据源名称", name));
        }
        return metaDataSourceDO;
    }

    /**
     * iotdb查询结果按行转换list
     *
     * @param resultSet iotdb查询结果
     * @return List<List < Object>> iotdb查询结果转list的具体值
     */
    private List<List<Object>> resultSetToList(ResultSet resultSet) {
        // Delegates with no value type. The conversion is driven only by each column's JDBC type.
        return resultSetToList(resultSet, null);
    }

    /**
     * 时间戳转字符串
     *
     * @param timestamp 时间戳
     */
    private String timestampToString(Timestamp timestamp) {
        // Produces local-time text of exactly 23 characters in the form "yyyy-mm-dd hh:mm:ss.fff".
        // Epoch values longer than 13 digits keep only their first 13; for example
        // 1609459200000123 becomes 1609459200000.
        String str = String.valueOf(timestamp.getTime());
        // 时间戳如果超过13位去掉后面超出部分
        long time  = Long.parseLong(str.length() > 13 ? str.substring(0, 13) : str);
        Timestamp newTimeStamp = new Timestamp(time);
        // Timestamp.toString drops trailing zero fractions. So "2021-01-01 08:00:00.0", which has
        // 21 characters, gets "00" appended and becomes "...08:00:00.000", and a ".12" fraction
        // gets one "0".
        return newTimeStamp.toString() + "00000000000000000000000".substring(0, 23 - newTimeStamp.toString().length());
    }

    /**
     * 关闭语句与连接
     *
     * @param statement  语句，可为null
     * @param connection 连接，可为null
     */
    private void closeQuietly(Statement statement, Connection connection) {
        // Statement close errors are swallowed, so they cannot replace an exception already on its
        // way out of the caller's try block. The connection, possibly null, is handed to
        // DataSourceUtils.closeConnection.
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException ignored) {
        }
        DataSourceUtils.closeConnection(connection);
    }

    /**
     * iotdb查询结果按行转换list
     *
     * @param resultSet         iotdb查询结果
     * @param attributeValueType 属性值类型
     * @return List<List < Object>> iotdb查询结果转list的具体值
     */
    private List<List<Object>> resultSetToList(ResultSet resultSet, String attributeValueType) {
        // 获取列类型转换字典
        Map<Integer, String> mapSqlTypeToString = new HashMap<>();
        mapSqlTypeToString.put(16, "BOOLEAN");
        mapSqlTypeToString.put(4, "INT32");
        mapSqlTypeToString.put(-5, "INT64");
        mapSqlTypeToString.put(6, "FLOAT");
        mapSqlTypeToString.put(8, "DOUBLE");
        mapSqlTypeToString.put(12, "TEXT");

        try {
            // 结果存放到二维列表中
            List<List<Object>> resultList = new ArrayList<>();
            // Each row becomes [time text, value]. Column 1 is converted with timestampToString
            // and column 2 by its JDBC type, so callers must select a single series. A null value
            // is kept as null. A type outside the six cases leaves the row holding only the
            // timestamp. Any failure is wrapped in PlatformException.
            ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
            while (resultSet.next()) {
                List<Object> row = new ArrayList<>();
                row.add(timestampToString(resultSet.getTimestamp(1)));
                // 当前列匹配对应数据库列类型转换
                if (resultSet.getObject(2) == null) {
                    row.add(null);
                } else {
                    switch (resultSetMetaData.getColumnType(2)) {
                        case Types.BOOLEAN:
                            row.add(resultSet.getBoolean(2));
                            break;
                        case Types.INTEGER:
                            row.add(resultSet.getInt(2));
                            break;
                        case Types.BIGINT:
                            row.add(resultSet.getLong(2));
                            break;
                        case Types.FLOAT:
                            row.add(resultSet.getFloat(2));
                            break;
                        case Types.DOUBLE:
                            row.add(resultSet.getDouble(2));
                            break;
                        case Types.VARCHAR:
                            row.add(resultSet.getString(2));
                            break;
                    }
                }
                resultList.add(row);
            }
            return resultList;
        } catch (Exception e) {
            throw new PlatformException(e);
        }
    }

    /**
     * 拼装每一项聚集查询
     *
     * @param sql          拼接的sql语句
     * @param aggregations 聚集函数list
     * @param attrName     属性名
     */
    private void concatAggregateSql(StringBuilder sql, List<String> aggregations, String attrName) {
        // Appends "fn(series)," for each entry and then deletes the last character, which is the
        // trailing comma. For example ["max","count"] on s1 turns "select " into "select
        // max_value(s1),count(s1)". The list order decides the column order that
        // resultSetToAggregationMap relies on.
        Map<String, String> convertType = new HashMap<>();
        convertType.put("min", "min_value");
        convertType.put("max", "max_value");
        convertType.put("mean", "avg");
        convertType.put("count", "count");
        convertType.put("sum", "sum");
        aggregations.forEach(aggregation -> sql.append(convertType.get(aggregation)).append("(").append(attrName).append("),"));
        if (sql.length() > 0) {
            sql.deleteCharAt(sql.length() - 1);
        }
    }

    /**
     * iotdb聚集查询结果解析
     *
     * @param resultSet    查询结果
     * @param aggregations 聚集函数list，用于存放聚集花后的查询结果
     * @return Map <String, Object> 聚集过的map
     */
    private Map<String, Object> resultSetToAggregationMap(ResultSet resultSet, List<String> aggregations) {
        // Reads only the first row. Column 1 is skipped as the time column, so column i+2 is
        // stored under aggregations.get(i), in the order the names were listed. An empty result
        // set gives an empty map, and a column of an unhandled type gets no key.
        try {
            Map<String, Object> resultMap = new HashMap<>();
            ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
            int columnCount = resultSetMetaData.getColumnCount();
            if (resultSet.next()) {
                for (int i = 0; i < columnCount - 1; i++) {
                    if (resultSet.getObject(i + 2) == null) {
                        resultMap.put(aggregations.get(i), null);
                    } else {
                        switch (resultSetMetaData.getColumnType(i + 2)) {
                            case Types.BOOLEAN:
                                resultMap.put(aggregations.get(i), resultSet.getBoolean(i + 2));
                                break;
                            case Types.INTEGER:
                                resultMap.put(aggregations.get(i), resultSet.getInt(i + 2));
                                break;
                            case Types.BIGINT:
                                resultMap.put(aggregations.get(i), resultSet.getLong(i + 2));
                                break;
                            case Types.FLOAT:
                                resultMap.put(aggregations.get(i), resultSet.getFloat(i + 2));
                                break;
                            case Types.DOUBLE:
                                resultMap.put(aggregations.get(i), resultSet.getDouble(i + 2));
                                break;
                            case Types.VARCHAR:
                                resultMap.put(aggregations.get(i), resultSet.getString(i + 2));
                                break;
                        }
                    }
                }
            }
            return resultMap;
        } catch (Exception e) {
            throw new PlatformException(e);
        }
    }
}
