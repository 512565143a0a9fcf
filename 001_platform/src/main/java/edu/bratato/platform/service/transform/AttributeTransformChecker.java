package edu.bratato.platform.service.transform;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import edu.bratato.platform.domain.modeler.valuetype.AttributeValueType;
import edu.bratato.platform.exception.PlatformException;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 属性取值与属性类型的一致性检查. Value types are the names of {@link AttributeValueType}; any other
 * name (a plugin type) is not checked here, so the checks pass for it.
 */
public final class AttributeTransformChecker {

    /** Default value of the time types meaning "now"; MetaModelService normalizes to it. */
    private static final String CURRENT_TIME = "当前时间";

    private static final Pattern INTEGER = Pattern.compile("[+-]?\\d+");
    private static final Pattern DECIMAL = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");
    private static final Pattern MILLIS = Pattern.compile("-?\\d+");
    private static final Pattern GUID = Pattern.compile(
            "[0-9a-fA-F]{32}|[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    // yyyy-MM-dd, optionally followed by ' ' or 'T' and HH:mm[:ss][.fraction]
    private static final Pattern DATE_TIME = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2})(?:[ T](\\d{2}:\\d{2}(?::\\d{2})?)(?:\\.\\d+)?)?");
    private static final Pattern TIME = Pattern.compile("(\\d{2}:\\d{2}(?::\\d{2})?)(?:\\.\\d+)?");

    private static final DateTimeFormatter SECONDS_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static final ObjectMapper STRICT_JSON = new ObjectMapper()
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    private AttributeTransformChecker() {
    }

    /**
     * Whether defaultValue is a legal default for an attribute of valueType. An empty string is
     * legal for every type (no default, or 0/false for numbers and booleans). Time types accept
     * only '当前时间'; Boolean accepts 0/1/true/false in any case.
     */
    public static boolean validDefaultValue(String valueType, String defaultValue) {
        if (defaultValue == null || defaultValue.isEmpty()) {
            return true;
        }
        AttributeValueType type = AttributeValueType.getAttributeValueType(valueType);
        if (type == null) {
            return true;
        }
        switch (type) {
            case Integer:
                return isInteger(defaultValue);
            case Long:
                return isLong(defaultValue);
            case Double:
                return isDouble(defaultValue);
            case Boolean:
                return isBoolean(defaultValue);
            case Date:
            case TimeStamp:
            case Time:
                return CURRENT_TIME.equals(defaultValue);
            case Json:
                return isJson(defaultValue);
            case GUID:
                return GUID.matcher(defaultValue).matches();
            default:
                // String, UUID, Clob
                return true;
        }
    }

    /**
     * Whether defaultValue fits the attribute's length. Only the character types are limited
     * (varchar(n)); a length of 0 or less means no limit. Numbers are range-checked by
     * validDefaultValue instead.
     */
    public static boolean validDefaultValueLength(String valueType, String defaultValue, Integer valueLength) {
        if (defaultValue == null || valueLength == null || valueLength <= 0) {
            return true;
        }
        if (AttributeValueType.String.toString().equals(valueType)
                || AttributeValueType.UUID.toString().equals(valueType)
                || AttributeValueType.Clob.toString().equals(valueType)) {
            return defaultValue.codePointCount(0, defaultValue.length()) <= valueLength;
        }
        return true;
    }

    /**
     * Whether an attribute of sourceType may refer to an attribute of targetType. Types must be
     * equal or in the same family: character types (String, UUID, Clob, GUID), numbers (Integer,
     * Long, Double), Date/TimeStamp. Other types (Boolean, Time, Json, plugin types) only match
     * themselves.
     */
    public static boolean validInRefs(String sourceType, String targetType) {
        if (sourceType == null || targetType == null) {
            return false;
        }
        if (sourceType.equals(targetType)) {
            return true;
        }
        String sourceFamily = refFamily(sourceType);
        return sourceFamily != null && sourceFamily.equals(refFamily(targetType));
    }

    /**
     * Whether value can be a value of an attribute of valueType (used to skip reference values
     * that cannot match). Date/TimeStamp take milliseconds or yyyy-MM-dd[ HH:mm[:ss]] text, Time
     * takes HH:mm[:ss]. Character, Json and plugin types take anything non-null.
     */
    public static boolean validValueByType(String valueType, String value) {
        if (value == null) {
            return false;
        }
        AttributeValueType type = AttributeValueType.getAttributeValueType(valueType);
        if (type == null) {
            return true;
        }
        switch (type) {
            case Integer:
                return isInteger(value);
            case Long:
                return isLong(value);
            case Double:
                return isDouble(value);
            case Boolean:
                return isBoolean(value);
            case Date:
            case TimeStamp:
                return isLong(value.trim()) || dateTextToString(value.trim()) != null;
            case Time:
                return isTime(value.trim());
            case GUID:
                return GUID.matcher(value).matches();
            default:
                return true;
        }
    }

    /**
     * Turns a Date/TimeStamp attribute value into text that is a prefix of PostgreSQL's
     * cast(timestamp as varchar): "yyyy-MM-dd HH:mm:ss" for milliseconds (number or digit
     * string) or a Date, in the server's time zone; yyyy-MM-dd[ HH:mm[:ss]] text is returned
     * without fraction and with 'T' replaced by a space.
     *
     * @throws PlatformException when value is null or cannot be read as a time
     */
    public static String convertTimestampToString(Object value) {
        if (value == null) {
            throw new PlatformException("时间类型的属性值不能为null");
        }
        if (value instanceof Date) {
            return formatMillis(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return formatMillis(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (MILLIS.matcher(text).matches()) {
            try {
                return formatMillis(java.lang.Long.parseLong(text));
            } catch (NumberFormatException e) {
                throw new PlatformException(value + "无法解析为时间");
            }
        }
        String dateText = dateTextToString(text);
        if (dateText == null) {
            throw new PlatformException(value + "无法解析为时间");
        }
        return dateText;
    }

    private static String refFamily(String type) {
        AttributeValueType valueType = AttributeValueType.getAttributeValueType(type);
        if (valueType == null) {
            return null;
        }
        switch (valueType) {
            case String:
            case UUID:
            case Clob:
            case GUID:
                return "text";
            case Integer:
            case Long:
            case Double:
                return "number";
            case Date:
            case TimeStamp:
                return "timestamp";
            default:
                return null;
        }
    }

    private static String formatMillis(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).format(SECONDS_FORMAT);
    }

    /**
     * "yyyy-MM-dd[ HH:mm[:ss]]" for valid date text (with ' ' or 'T', fraction dropped), else
     * null.
     */
    private static String dateTextToString(String text) {
        Matcher m = DATE_TIME.matcher(text);
        if (!m.matches()) {
            return null;
        }
        try {
            LocalDate.parse(m.group(1));
            if (m.group(2) == null) {
                return m.group(1);
            }
            LocalTime.parse(m.group(2));
            return m.group(1) + " " + m.group(2);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static boolean isTime(String text) {
        Matcher m = TIME.matcher(text);
        if (!m.matches()) {
            return false;
        }
        try {
            LocalTime.parse(m.group(1));
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    private static boolean isInteger(String text) {
        if (!INTEGER.matcher(text).matches()) {
            return false;
        }
        try {
            java.lang.Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean isLong(String text) {
        if (!INTEGER.matcher(text).matches()) {
            return false;
        }
        try {
            java.lang.Long.parseLong(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean isDouble(String text) {
        if (!DECIMAL.matcher(text).matches()) {
            return false;
        }
        return !java.lang.Double.isInfinite(java.lang.Double.parseDouble(text));
    }

    private static boolean isBoolean(String text) {
        return "1".equals(text) || "0".equals(text)
                || "true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text);
    }

    private static boolean isJson(String text) {
        if (text.trim().isEmpty()) {
            return false;
        }
        try {
            STRICT_JSON.readTree(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
