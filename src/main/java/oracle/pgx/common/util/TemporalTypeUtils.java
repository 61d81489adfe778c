package oracle.pgx.common.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.TimeZone;

/**
 * The text forms of temporal values in text files: what the storers write and what the loaders
 * parse back.
 * <ul>
 * <li>local date: {@code 2020-01-31}</li>
 * <li>time: {@code 13:45:00.250} (read also without the fraction or the seconds)</li>
 * <li>timestamp: {@code 2020-01-31 13:45:00.250} (read also with a {@code T} for the space)</li>
 * <li>time with time zone: {@code 13:45:00.250+02:00} ({@code Z} for UTC)</li>
 * <li>timestamp with time zone: {@code 2020-01-31 13:45:00.250+02:00}</li>
 * <li>date ({@link java.util.Date}): {@code 2020-01-31 13:45:00.250}, in UTC</li>
 * </ul>
 */
public final class TemporalTypeUtils {

    /**
     * Pattern of {@link java.util.Date} values, read and written in UTC.
     */
    public static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    /*
     * Times are written with milliseconds, the precision of the time properties, so that a reader
     * of the date pattern (flat files read every temporal value as a date first) gets them right.
     */
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss.SSS");

    private static final DateTimeFormatter TIME_WITH_TIMEZONE_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss.SSSXXX");

    private static final DateTimeFormatter TIMESTAMP_WITH_TIMEZONE_FORMATTER =
            DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss.SSSXXX");

    /**
     * Reads timestamps with a space or a {@code T} between date and time: the CSV storer writes
     * the {@code T} form of {@code toString()}.
     */
    private static final DateTimeFormatter TIMESTAMP_PARSER = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE)
            .appendPattern("[ ]['T']")
            .append(DateTimeFormatter.ISO_LOCAL_TIME)
            .toFormatter();

    private static final DateTimeFormatter TIMESTAMP_WITH_TIMEZONE_PARSER = new DateTimeFormatterBuilder()
            .append(TIMESTAMP_PARSER)
            .appendOffsetId()
            .toFormatter();

    private TemporalTypeUtils() {
    }

    /**
     * Returns a new (not thread-safe) format of {@link java.util.Date} values in UTC.
     */
    public static DateFormat createDateFormat() {
        return createDateFormat(DATE_PATTERN);
    }

    /**
     * Returns a new strict format of {@link java.util.Date} values with the given pattern, in UTC.
     */
    private static DateFormat createDateFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    public static String formatLocalDate(LocalDate value) {
        return DateTimeFormatter.ISO_LOCAL_DATE.format(value);
    }

    public static String formatTime(LocalTime value) {
        return TIME_FORMATTER.format(value);
    }

    public static String formatTimestamp(LocalDateTime value) {
        return TIMESTAMP_FORMATTER.format(value);
    }

    public static String formatTimeWithTimezone(OffsetTime value) {
        return TIME_WITH_TIMEZONE_FORMATTER.format(value);
    }

    public static String formatTimestampWithTimezone(OffsetDateTime value) {
        return TIMESTAMP_WITH_TIMEZONE_FORMATTER.format(value);
    }

    /**
     * @throws DateTimeParseException if the text is not a local date
     */
    public static LocalDate parseLocalDate(String text) {
        return LocalDate.parse(text, DateTimeFormatter.ISO_LOCAL_DATE);
    }

    public static LocalTime parseTime(String text) {
        return LocalTime.parse(text, DateTimeFormatter.ISO_LOCAL_TIME);
    }

    public static LocalDateTime parseTimestamp(String text) {
        return LocalDateTime.parse(text, TIMESTAMP_PARSER);
    }

    public static OffsetTime parseTimeWithTimezone(String text) {
        return OffsetTime.parse(text, DateTimeFormatter.ISO_OFFSET_TIME);
    }

    public static OffsetDateTime parseTimestampWithTimezone(String text) {
        return OffsetDateTime.parse(text, TIMESTAMP_WITH_TIMEZONE_PARSER);
    }
}
