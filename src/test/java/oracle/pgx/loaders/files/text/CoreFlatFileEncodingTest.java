/*
 * Checks the flat-file helpers against fixed expectations. One test covers percent-escaping in
 * FlatFileEncoder and its exact inverse. The other covers the mapping between PropertyType values
 * and integer value-type codes in FlatFileUtils, including the numeric and date predicates and the
 * messages for rejected codes.
 */
package oracle.pgx.loaders.files.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.pgx.common.types.PropertyType;

import org.junit.jupiter.api.Test;

class CoreFlatFileEncodingTest {

    @Test
    void reservedCharactersRoundTrip() {
        // Each reserved character gets its own upper-case escape: percent becomes %25, space %20,
        // comma %2C, tab %09, CR %0D and LF %0A.
        assertEquals("50%25%20a%2Cb%09c%0D%0A", FlatFileEncoder.encode("50% a,b\tc\r\n"));
        // A percent sign that already starts an escape is escaped again, so "%20" encodes to
        // "%2520" and decodes back to the literal text rather than to a space.
        assertEquals("%2520%252C", FlatFileEncoder.encode("%20%2C"));
        for (String text : new String[] {"", "plain", " lead,trail ", "%20 literal", "%%25,%2C", "a\r\n\tb%"}) {
            String encoded = FlatFileEncoder.encode(text);
            // The encoded form must hold no space, tab, CR, LF or comma, so it can sit in a
            // separator-delimited field.
            assertFalse(encoded.matches(".*[ \t\r\n,].*"), encoded);
            assertEquals(text, FlatFileEncoder.decode(encoded));
        }
        // only the six upper-case codes are decoded
        assertEquals("a%2cb c", FlatFileEncoder.decode("a%2cb%20c"));
    }

    @Test
    void valueTypeCodes() {
        // Each entry reads "type code type-read-back". All six date and time types share code 5
        // and read back as date, and point2d has code 20 but reads back as string.
        String[] expected = {"boolean 6 boolean", "integer 2 integer", "long 7 long", "float 3 float", "double 4 double",
            "string 1 string", "date 5 date", "local_date 5 date", "time 5 date", "timestamp 5 date",
            "time_with_timezone 5 date", "timestamp_with_timezone 5 date", "point2d 20 string"};
        for (String line : expected) {
            PropertyType type = PropertyType.parsePropertyType(line.split(" ")[0]);
            int code = FlatFileUtils.convertPropertyTypeToValueType(type);
            assertEquals(line, type + " " + code + " " + FlatFileUtils.convertValueTypeToPropertyType(code, true));
            // Among the codes listed here, only 2, 3, 4 and 7 count as numeric.
            assertEquals(code >= 2 && code <= 4 || code == 7, FlatFileUtils.isValueTypeNumeric(code));
            assertEquals(code == 5, FlatFileUtils.isValueTypeDate(code));
        }
        // With the second argument false, code 2 maps to LONG, where with true it maps back to
        // integer.
        assertEquals(PropertyType.LONG, FlatFileUtils.convertValueTypeToPropertyType(2, false));
        assertEquals(101, FlatFileUtils.convertPropertyTypeToValueType(PropertyType.VERTEX));
        // Code 8 counts as numeric even though converting it back to a property type is rejected
        // just below.
        assertTrue(FlatFileUtils.isValueTypeNumeric(8));
        assertEquals("property type code 8 cannot be loaded from the flat file format", assertThrows(
                IllegalArgumentException.class, () -> FlatFileUtils.convertValueTypeToPropertyType(8, true)).getMessage());
        assertEquals("unsupported property type code 11 in the flat_file format", assertThrows(
                IllegalArgumentException.class, () -> FlatFileUtils.isValueTypeDate(11)).getMessage());
        // A single space encodes to "%20", and hasNoProperties accepts that encoded blank.
        assertTrue(FlatFileUtils.hasNoProperties(FlatFileEncoder.encode(" ")));
    }
}
