/*
 * Feeds each text format a small input with one defect, loads it through the JSON config entry
 * point and checks the LoaderException message against an expected fragment. Every case writes its
 * input to the same two files, "v" and "e", in the temp directory, so each case overwrites the
 * files of the one before it. A last check expects a plain "cannot read the file" message for a
 * path that was never written.
 */
package oracle.pgx.loaders.files.text;

import static oracle.pgx.loaders.files.text.TextFormatJobsTest.config;
import static oracle.pgx.loaders.files.text.TextFormatJobsTest.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import oracle.pgx.loaders.files.FileLoader;
import oracle.pgx.runtime.LoaderException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The errors that the text parsers check for end in a LoaderException with their message.
 */
class TextFormatErrorsTest {

    @TempDir
    Path dir;

    @Test
    void parseErrorsNameFileLineAndCause() throws Exception {
        // Shared config tail of strict mode plus one integer vertex property "a"; cases that need
        // more settings append them after a comma.
        String strict = "'loading': {'strict_mode': true}, 'vertex_props': [{'name': 'a', 'type': 'integer'}]";
        String[][] cases = {
            // format, vertex file text, edge file text, config rest, expected message
            {"edge_list", "1 * 5\n2 * 6\n1 * 7\n", null, strict,
                "at line 3, offset 1: a vertex with key 1 is already defined"},
            {"edge_list", "1 * 5\n", null, strict + ", 'vertex_labels_loading_enabled': true",
                "at line 1, offset 2: the vertex labels are missing"},
            {"edge_list", "1 2\n", null, "'edge_label_loading_enabled': true",
                "at line 1, offset 1: the edge label is missing"},
            {"adj_list", "1 5 2\n2\n", null, strict,
                "at line 2, offset 0: expected 1 vertex property values but found only 0 (last value: null)"},
            {"adj_list", "1 x\n", null, strict, "at line 1, offset ?: cannot parse \"x\" as a value of type integer"},
            {"two_tables", "1 5\nx 6\n", "1 2\n", strict, "at line 2, offset 0: For input string: \"x\""},
            {"two_tables", "1 5\n2 6\n", "1 2\n1 3\n", strict,
                "at line 2, offset ?: the edge endpoint 3 is not a known vertex"},
            {"csv", "id,a\n1,5\n1,6\n", "src,dst\n1,1\n", strict + ", 'header': true, 'vertex_id_column': 'id'",
                "at line 3, offset ?: a vertex with key 1 is already defined"},
            {"csv", "key,a\n1,5\n", "src,dst\n", strict + ", 'header': true, 'vertex_id_column': 'id'",
                "no column is specified or found for the vertex key in"},
            {"csv", "", "", strict + ", 'header': true, 'vertex_id_column': 'id'", "has no header record"},
            {"csv", "1,5\n", "1,1\n", "'vertex_props': [{'name': 'a', 'type': 'integer', 'column': 1}]",
                "must be given for all columns or for none"},
            {"flat_file", "1,a,8,,5,\n", "", strict, "property type code 8 cannot be loaded from the flat file format"},
            {"flat_file", "1,a,2,,5,\n2,b,2,,6,\n", "", strict, "at line 2, offset 2: property b is not defined in the config"},
        };
        for (String[] c : cases) {
            Path vertices = Files.writeString(dir.resolve("v"), c[1]);
            // The edge file is rewritten even when a case has no edge text, so "e" never holds
            // text from an earlier case; a null edge text also selects the single 'uri' form
            // instead of separate vertex and edge lists.
            Path edges = Files.writeString(dir.resolve("e"), c[2] == null ? "" : c[2]);
            String files = c[2] == null ? "'uri': '" + vertices + "'"
                    : "'vertex_uris': ['" + vertices + "'], 'edge_uris': ['" + edges + "']";
            // The expected fragment doubles as the assertion message, which is shown if loading
            // does not throw.
            LoaderException e = assertThrows(LoaderException.class,
                    () -> load(FileLoader.fromJsonFile(config(c[0], "integer", files, c[3]))), c[4]);
            // Uses contains rather than equals because the message also carries the file path; the
            // second check proves that the message names a file in the temp directory.
            assertTrue(e.getMessage().contains(c[4]) && e.getMessage().contains(dir.toString()), e.getMessage());
        }
        // Never written, so reading fails before any line is parsed.
        Path missing = dir.resolve("missing");
        String config = config("edge_list", "integer", "'uri': '" + missing + "'", "'vertex_props': []");
        // An exact match: this message is only the text and the path, with no line or offset
        // prefix.
        assertEquals("cannot read the file " + missing,
                assertThrows(LoaderException.class, () -> load(FileLoader.fromJsonFile(config))).getMessage());
    }
}
