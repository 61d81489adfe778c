/*
 * Runs single lines through PgxStringTokenizer for the edge list, adjacency list, CSV and flat
 * file formats. The tokens helper hands a line to setString and drains nextToken until
 * hasMoreTokens is false; each test then compares the resulting list.
 */
package oracle.pgx.loaders.files.text.tokenizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.common.GmParseException;
import oracle.pgx.config.Format;

import org.junit.jupiter.api.Test;

class CoreTokenizerTest {

    private static List<String> tokens(PgxStringTokenizer tokenizer, String line) throws GmParseException {
        tokenizer.setString(line);
        List<String> tokens = new ArrayList<>();
        while (tokenizer.hasMoreTokens()) {
            tokens.add(tokenizer.nextToken());
        }
        return tokens;
    }

    @Test
    void edgeListSplitsSpecialCharsAndKeepsQuotedText() throws GmParseException {
        // Here "*", "{" and "}" split off as tokens even without spaces, and quoted text is one
        // token without its quotes. Inside quotes, braces and "*" stay literal and an escaped
        // quote stays escaped, as in C\"D.
        PgxStringTokenizer labels = PgxStringTokenizer.getTokenizer(Format.EDGE_LIST, "\t ", false, true);
        assertEquals(List.of("1", "*", "{", "A B", "x}*{y", "C\\\"D", "}", "2.5"),
                tokens(labels, "  1 *{\"A B\"\t\"x}*{y\" \"C\\\"D\"} 2.5  "));
        // Spaces inside quotes are kept, and an empty quoted string yields an empty token.
        assertEquals(List.of(" a", "b\\\\", "", "{x"), tokens(labels, "\" a\" \"b\\\\\" \"\" \"{x\""));
        PgxStringTokenizer props = PgxStringTokenizer.getTokenizer(Format.EDGE_LIST, ",", true, false);
        // With these flags "{a" stays one token.
        assertEquals(List.of("1", "*", "{a", "b c"), tokens(props, "1,*,{a,\"b c\""));
        // An unclosed quote throws rather than returning a partial token.
        assertThrows(GmParseException.class, () -> tokens(props, "1,\"open"));
    }

    @Test
    void defaultTokenizerSkipsDelimitersAndFailsOnMissingValue() throws GmParseException {
        PgxStringTokenizer tokenizer = PgxStringTokenizer.getTokenizer(Format.ADJ_LIST, ",;", false, false);
        // Runs of delimiters are skipped, but a trailing delimiter throws, as the next assertion
        // shows.
        assertEquals(List.of("a", "b,c", "*", "d"), tokens(tokenizer, "a,\"b,c\";;*,,d"));
        assertEquals("a property value is missing",
                assertThrows(GmParseException.class, () -> tokens(tokenizer, "a,")).getMessage());
        // No tokenizer is returned for CSV.
        assertNull(PgxStringTokenizer.getTokenizer(Format.CSV, ",", false, false));
    }

    @Test
    void flatFileKeepsEmptyFields() throws GmParseException {
        // Splits on commas even though only a space is passed, and keeps empty fields, including a
        // trailing one.
        PgxStringTokenizer tokenizer = PgxStringTokenizer.getTokenizer(Format.FLAT_FILE, " ", true, true);
        assertEquals(List.of("1", "a b", "", "", "2020-01-01 10:00:00.000"),
                tokens(tokenizer, "1,a b,,,2020-01-01 10:00:00.000"));
        assertEquals(List.of("1", "age", "2", "", "42", ""), tokens(tokenizer, "1,age,2,,42,"));
    }
}
