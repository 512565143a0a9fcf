package edu.bratato.platform.domain.modeler.valuetype;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 属性值类型 (built-in types, stored in PostgreSQL by PostgreSQLTransformer). Persisted by name in
 * plt_valueType. Column types: Integer integer, String/UUID/Clob varchar, Boolean boolean, Long
 * bigint, Date/TimeStamp timestamp, Time time, Double double precision, Json json, GUID uuid.
 */
public enum AttributeValueType {
    Integer("整数"),
    String("字符串"),
    UUID("UUID"),
    Clob("大文本"),
    Boolean("布尔"),
    Long("长整数"),
    Date("日期"),
    TimeStamp("时间戳"),
    Time("时间"),
    Double("浮点数"),
    Json("JSON"),
    GUID("GUID");

    // Default lengths: digits that always fit int/long, about the decimal precision of a double,
    // and the precision of PostgreSQL timestamp/time.
    private static final int INTEGER_LENGTH = 9;
    private static final int LONG_LENGTH = 18;
    private static final int DOUBLE_LENGTH = 15;
    private static final int TIME_PRECISION = 6;

    private final java.lang.String displayName;

    AttributeValueType(java.lang.String displayName) {
        this.displayName = displayName;
    }

    public java.lang.String getDisplayName() {
        return displayName;
    }

    /**
     * name -> displayName of every built-in type, in declaration order.
     */
    public static Map<java.lang.String, java.lang.String> getAll() {
        Map<java.lang.String, java.lang.String> all = new LinkedHashMap<>();
        for (AttributeValueType type : values()) {
            all.put(type.name(), type.getDisplayName());
        }
        return all;
    }

    /**
     * The constant with this name, or null when the name is null or not a built-in type (for
     * example a plugin type such as LocalFile).
     */
    public static AttributeValueType getAttributeValueType(java.lang.String name) {
        if (name == null) {
            return null;
        }
        for (AttributeValueType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Maps a PostgreSQL column type, as given by format_type(atttypid, atttypmod) (e.g.
     * "character varying(32)", "timestamp(6) without time zone"), to a value type. isUuid marks
     * a PostgreSQL uuid column, which maps to GUID. Unknown or null types map to String.
     */
    public static AttributeValueType convertType(java.lang.String dbType, boolean isUuid) {
        if (isUuid) {
            return GUID;
        }
        if (dbType == null) {
            return String;
        }
        java.lang.String t = dbType.trim().toLowerCase();
        // drop a type modifier such as "(32)" or "(10,2)" and any array suffix
        int paren = t.indexOf('(');
        java.lang.String base = paren >= 0 ? t.substring(0, paren).trim() : t;
        if (t.endsWith("[]")) {
            return String;
        }
        switch (base) {
            case "integer":
            case "int":
            case "int2":
            case "int4":
            case "smallint":
            case "serial":
            case "smallserial":
                return Integer;
            case "bigint":
            case "int8":
            case "bigserial":
                return Long;
            case "double precision":
            case "float8":
            case "float4":
            case "real":
            case "numeric":
            case "decimal":
            case "money":
                return Double;
            case "boolean":
            case "bool":
                return Boolean;
            case "text":
                return Clob;
            case "json":
            case "jsonb":
                return Json;
            case "uuid":
                return GUID;
            case "date":
                return Date;
            default:
                break;
        }
        if (base.startsWith("timestamp")) {
            return TimeStamp;
        }
        if (base.startsWith("time")) {
            return Time;
        }
        return String;
    }

    /**
     * Length to record for a column of the given type. For String, UUID and Clob it is the
     * column's character length, for Date, TimeStamp and Time its precision (6 if unknown);
     * numeric types get fixed digit counts (Integer 9, Long 18, Double 15), since the database
     * reports bits there. Boolean, Json and GUID have no length (0). A null length gives 0.
     */
    public static java.lang.Integer getLengthByType(AttributeValueType type, java.lang.Integer length) {
        if (type == null) {
            return length == null ? 0 : length;
        }
        switch (type) {
            case String:
            case UUID:
            case Clob:
                return length == null ? 0 : length;
            case Date:
            case TimeStamp:
            case Time:
                return length == null ? TIME_PRECISION : length;
            case Integer:
                return INTEGER_LENGTH;
            case Long:
                return LONG_LENGTH;
            case Double:
                return DOUBLE_LENGTH;
            default:
                return 0;
        }
    }

    /**
     * Same as {@link #getLengthByType(AttributeValueType, java.lang.Integer)} for a type name.
     */
    public static java.lang.Integer getLengthByType(java.lang.String type, java.lang.Integer length) {
        return getLengthByType(getAttributeValueType(type), length);
    }
}
