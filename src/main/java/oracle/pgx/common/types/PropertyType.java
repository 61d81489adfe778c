package oracle.pgx.common.types;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Locale;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.GmParseException;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.TemporalTypeUtils;

/**
 * Types of property values. The name in lower case ({@link #toString()}) is the type's name in
 * JSON configs and GraphML files. Text values are parsed by {@link #parse(String)}; the Java
 * types of the values are:
 * <ul>
 * <li>BOOLEAN Boolean, INTEGER Integer, LONG Long, FLOAT Float, DOUBLE Double, STRING String</li>
 * <li>VERTEX Integer (a vertex id), EDGE Long (an edge id)</li>
 * <li>DATE java.util.Date, LOCAL_DATE LocalDate, TIME LocalTime, TIMESTAMP LocalDateTime,
 * TIME_WITH_TIMEZONE OffsetTime, TIMESTAMP_WITH_TIMEZONE OffsetDateTime</li>
 * <li>POINT2D Point2D, written {@code "x y"}</li>
 * <li>RO_STRING_SET Set&lt;String&gt; (labels), LONG_SET Set&lt;Long&gt; (ids into a shared
 * string dictionary); they have no text form</li>
 * </ul>
 */
public enum PropertyType {
    BOOLEAN,
    INTEGER,
    LONG,
    FLOAT,
    DOUBLE,
    VERTEX,
    EDGE,
    STRING,
    DATE,
    LOCAL_DATE,
    TIME,
    TIMESTAMP,
    TIME_WITH_TIMEZONE,
    TIMESTAMP_WITH_TIMEZONE,
    POINT2D,
    RO_STRING_SET,
    LONG_SET;

    /**
     * Returns the type with the given name, in any case.
     *
     * @throws IllegalArgumentException if no type has this name
     */
    public static PropertyType parsePropertyType(String name) {
        return valueOf(name.trim().toUpperCase(Locale.ROOT));
    }

    /**
     * Formats a {@link #DATE} value in the default date pattern
     * ({@link TemporalTypeUtils#DATE_PATTERN}, UTC).
     */
    public static String formatDate(Date date) {
        return TemporalTypeUtils.createDateFormat().format(date);
    }

    /**
     * Returns the name of the type as configs write it.
     */
    public String toKey() {
        return toString();
    }

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Parses a text value of this type; {@link #DATE} values use the default date pattern.
     *
     * @throws GmParseException if the text is not a value of this type
     */
    public Object parse(String text) throws GmParseException {
        return parse(text, TemporalTypeUtils.createDateFormat());
    }

    /**
     * Parses a text value of this type; {@link #DATE} values use the given format.
     *
     * @throws GmParseException if the text is not a value of this type
     */
    public Object parse(String text, DateFormat dateFormat) throws GmParseException {
        try {
            switch (this) {
                case BOOLEAN:
                    return parseBoolean(text);
                case INTEGER:
                case VERTEX:
                    return Integer.parseInt(text.trim());
                case LONG:
                case EDGE:
                    return Long.parseLong(text.trim());
                case FLOAT:
                    return Float.parseFloat(text);
                case DOUBLE:
                    return Double.parseDouble(text);
                case STRING:
                    return text;
                case DATE:
                    return parseDate(text.trim(), dateFormat);
                case LOCAL_DATE:
                    return TemporalTypeUtils.parseLocalDate(text.trim());
                case TIME:
                    return TemporalTypeUtils.parseTime(text.trim());
                case TIMESTAMP:
                    return TemporalTypeUtils.parseTimestamp(text.trim());
                case TIME_WITH_TIMEZONE:
                    return TemporalTypeUtils.parseTimeWithTimezone(text.trim());
                case TIMESTAMP_WITH_TIMEZONE:
                    return TemporalTypeUtils.parseTimestampWithTimezone(text.trim());
                case POINT2D:
                    return parsePoint2D(text);
                default:
                    throw new GmParseException(ErrorMessages.getMessage("UNSUPPORTED_PROPERTY_TYPE", this));
            }
        } catch (NumberFormatException | ParseException | DateTimeParseException e) {
            throw new GmParseException(ErrorMessages.getMessage("INVALID_PROPERTY_VALUE", text, this));
        }
    }

    /**
     * Unlike {@link DateFormat#parse(String)}, refuses text left after the date (a zone offset).
     */
    private static Date parseDate(String text, DateFormat dateFormat) throws ParseException {
        ParsePosition position = new ParsePosition(0);
        Date date = dateFormat.parse(text, position);
        if (date == null || position.getIndex() != text.length()) {
            throw new ParseException(text, position.getIndex());
        }
        return date;
    }

    private Boolean parseBoolean(String text) throws GmParseException {
        String trimmed = text.trim();
        if (trimmed.equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        }
        if (trimmed.equalsIgnoreCase("false")) {
            return Boolean.FALSE;
        }
        throw new GmParseException(ErrorMessages.getMessage("INVALID_PROPERTY_VALUE", text, this));
    }

    private Point2D parsePoint2D(String text) throws GmParseException {
        String[] coordinates = text.trim().split("\\s+");
        if (coordinates.length != 2) {
            throw new GmParseException(ErrorMessages.getMessage("INVALID_PROPERTY_VALUE", text, this));
        }
        return new Point2D(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));
    }
}
