/*
 * Checks how property types parse text: PropertyType.parsePropertyType turns a type name into a
 * type, and that type parses a value string. The parse helper chains the two steps. One test pins
 * the Java value each type name yields. Another feeds temporal values back through the formatters
 * and expects the same text. The last expects malformed text to fail with a GmParseException
 * carrying a fixed message.
 */
package oracle.pgx.common.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Date;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.GmParseException;
import oracle.pgx.common.util.TemporalTypeUtils;

import org.junit.jupiter.api.Test;

class CorePropertyTypeTest {

    /**
     * Either step can fail. An unknown type name throws IllegalArgumentException. Text that does
     * not fit the type, or a type without text parsing, throws GmParseException.
     */
    private static Object parse(String type, String text) throws GmParseException {
        return PropertyType.parsePropertyType(type).parse(text);
    }

    @Test
    void parsesTextOfEachType() throws GmParseException {
        // Type names and boolean text match regardless of case and surrounding blanks. Integer
        // text is trimmed too, but string text keeps its leading and trailing blanks.
        assertEquals(true, parse(" Boolean ", " TRUE "));
        assertEquals(false, parse("boolean", "false"));
        assertEquals(-42, parse("integer", " -42 "));
        assertEquals(5_000_000_000L, parse("LONG", "5000000000"));
        assertEquals(1.5f, parse("float", "1.5"));
        assertEquals(-2.5e10, parse("double", "-2.5e10"));
        assertEquals(" a b ", parse("string", " a b "));
        // A vertex value parses to an Integer and an edge value to a Long, as the boxed types of
        // the expected values show.
        assertEquals(3, parse("vertex", "3"));
        assertEquals(4L, parse("edge", "4"));
        // Date text carries no zone and is read as UTC: the expected Date is built from the same
        // instant with a Z suffix.
        assertEquals(Date.from(Instant.parse("2020-01-31T13:45:00.250Z")), parse("date", "2020-01-31 13:45:00.250"));
        assertEquals(LocalDate.of(2020, 2, 29), parse("local_date", "2020-02-29"));
        assertEquals(LocalTime.of(13, 45, 0, 250_000_000), parse("time", "13:45:00.250"));
        assertEquals(LocalDateTime.of(2020, 1, 31, 13, 45, 1), parse("timestamp", "2020-01-31 13:45:01"));
        assertEquals(OffsetTime.parse("13:45:00+02:00"), parse("time_with_timezone", "13:45:00+02:00"));
        assertEquals(OffsetDateTime.parse("2020-01-31T13:45:00Z"),
                parse("timestamp_with_timezone", "2020-01-31 13:45:00Z"));
        // Point text is two numbers separated by any run of blanks, here x = 1.5 and y = -2.
        Point2D point = (Point2D) parse("point2d", " 1.5  -2 ");
        assertEquals(1.5, point.getX());
        assertEquals(-2.0, point.getY());
        assertEquals("ro_string_set", PropertyType.RO_STRING_SET.toKey());
        // Only full type names are known, so the short form int is refused.
        assertThrows(IllegalArgumentException.class, () -> PropertyType.parsePropertyType("int"));
    }

    @Test
    void temporalTextRoundTrips() throws GmParseException {
        // Formatting the parsed Date gives back the same text, even at the last millisecond before
        // midnight, so neither the milliseconds nor the day shift.
        Date date = (Date) parse("date", "2020-01-31 23:59:59.999");
        assertEquals("2020-01-31 23:59:59.999", PropertyType.formatDate(date));
        assertEquals("2020-01-31", TemporalTypeUtils.formatLocalDate((LocalDate) parse("local_date", "2020-01-31")));
        assertEquals("13:45:00.250", TemporalTypeUtils.formatTime((LocalTime) parse("time", "13:45:00.250")));
        // Formatting adds three millisecond digits even when the input had none, so 00:00:00 comes
        // back as 00:00:00.000.
        assertEquals("2020-01-31 00:00:00.000",
                TemporalTypeUtils.formatTimestamp((LocalDateTime) parse("timestamp", "2020-01-31 00:00:00")));
        assertEquals("13:45:00.000-05:30", TemporalTypeUtils.formatTimeWithTimezone(
                (OffsetTime) parse("time_with_timezone", "13:45:00-05:30")));
        // A zero offset written as +00:00 is formatted as Z.
        assertEquals("2020-01-31 13:45:00.500Z", TemporalTypeUtils.formatTimestampWithTimezone(
                (OffsetDateTime) parse("timestamp_with_timezone", "2020-01-31 13:45:00.500+00:00")));
    }

    @Test
    void refusesTextOfOtherTypes() {
        // Each pair is a type name and text that must fail. The cases are trailing junk, a
        // fraction for a long, a word for a boolean, and month 13. They also cover an offset on a
        // date, February 30 in 2020, hour 25, and a wrong date-time separator. The rest are
        // missing offsets and points with one or non-numeric coordinates.
        String[][] cases = {{"integer", "4x"}, {"long", "1.0"}, {"boolean", "yes"},
            {"float", "one"}, {"date", "2020-13-01 00:00:00.000"}, {"date", "2020-01-01 00:00:00.000+02:00"}, {"local_date", "2020-02-30"},
            {"time", "25:00"}, {"timestamp", "2020-01-01X10:00:00"}, {"time_with_timezone", "10:00"},
            {"timestamp_with_timezone", "2020-01-01 10:00"}, {"point2d", "1"}, {"point2d", "a b"}};
        for (String[] c : cases) {
            assertEquals("cannot parse \"" + c[1] + "\" as a value of type " + c[0],
                    assertThrows(GmParseException.class, () -> parse(c[0], c[1])).getMessage());
        }
        // long_set is accepted as a type name but has no text parser, so the failure comes from
        // parse, not from parsePropertyType.
        assertEquals("unsupported property type long_set",
                assertThrows(GmParseException.class, () -> parse("long_set", "1")).getMessage());
    }
}
