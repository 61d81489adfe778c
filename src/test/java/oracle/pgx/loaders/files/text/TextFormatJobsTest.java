/*
 * Runs five text formats end to end through their public loader and storer. Each test writes input
 * files to the temp directory and loads them with FileLoader from a JSON string. Graph.dump
 * flattens the result into sorted lines, which are compared with an expected text. The graph is
 * then stored with the format's Storer and the written files are reloaded from a JSON config file,
 * expecting the same text. The loops over key types mean one expected dump must hold for integer,
 * long and string keys, and config and load are package-visible static helpers that
 * TextFormatErrorsTest imports.
 */
package oracle.pgx.loaders.files.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import oracle.pgx.common.ObjectHolder;
import oracle.pgx.common.types.IdType;
import oracle.pgx.config.AbstractFileGraphConfig;
import oracle.pgx.config.FileGraphConfigFactory;
import oracle.pgx.loaders.api.GraphIo;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.loaders.api.Storer;
import oracle.pgx.loaders.api.StorerException;
import oracle.pgx.loaders.api.entity.LoaderEdge;
import oracle.pgx.loaders.files.FileLoader;
import oracle.pgx.loaders.files.text.parsers.CsvParser;
import oracle.pgx.loaders.files.text.parsers.FlatFileParser;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads each text format from files through the public entry points, checks the graph, stores it
 * through the format's storer and checks that loading the stored files gives the same graph.
 */
class TextFormatJobsTest {

    /**
     * Key types each round trip runs with; roundTrip upper-cases the name to get the IdType it
     * expects, e.g. "long" gives IdType.LONG.
     */
    private static final String[] ID_TYPES = {"integer", "long", "string"};

    @TempDir
    Path dir;

    @Test
    void edgeListLoadsAndStores() throws Exception {
        // Vertex 3 appears only as an edge endpoint and vertex 4 only as a bare key, so neither
        // has property values of its own; quoted values keep escaped quotes and a trailing escaped
        // backslash.
        String in = file("in.el", "# an edge list\n"
                + "1 * { Person Emp } 7 \"Ann \\\"A\\\" B\" 2020-01-02\n"
                + "2 * { Person } 8 \"Zoë\\\\\" 2021-03-04\n"
                + "1 2 knows 12345678901 true\n"
                + "2 3 \"likes a lot\" -2 false\n"
                + "4\n");
        String props = "'vertex_labels_loading_enabled': true, 'edge_label_loading_enabled': true,"
                + "'vertex_props': [{'name': 'age', 'type': 'integer'}, {'name': 'name', 'type': 'string'},"
                + " {'name': 'born', 'type': 'local_date'}],"
                + "'edge_props': [{'name': 'n', 'type': 'long'}, {'name': 'ok', 'type': 'boolean'}]";
        // Vertices 3 and 4 carry defaults: 0 for age, an empty name, 1970-01-01 for born, and an
        // empty label set "[]" because label loading is on.
        String expected = "1 [Emp, Person] 7|Ann \"A\" B|2020-01-02\n"
                + "1>2 knows 12345678901|true\n"
                + "2 [Person] 8|Zoë\\|2021-03-04\n"
                + "2>3 likes a lot -2|false\n"
                + "3 [] 0||1970-01-01\n"
                + "4 [] 0||1970-01-01";
        // One output file per key type keeps the loop iterations from reading each other's output;
        // the same config serves both storing and reloading.
        for (String idType : ID_TYPES) {
            String out = dir.resolve("out-" + idType + ".el").toString();
            roundTrip(idType, expected,
                    config("edge_list", idType, "'uri': '" + in + "'", props),
                    config("edge_list", idType, "'uri': '" + out + "'", props),
                    config("edge_list", idType, "'uri': '" + out + "'", props));
        }
    }

    @Test
    void adjListLoadsAndStores() throws Exception {
        // Each line is a vertex key, its three property values, then destination and weight pairs
        // for its out-edges; vertex 2 has none.
        String in = file("in.adj", "1 7 \"one\" \"2020-01-02 03:04:05\" 2 0.5 3 1.5\n"
                + "2 8 \"two words\" \"2021-01-01 00:00:00\"\n"
                + "3 9 \"three\" \"2022-01-01 10:00:00\" 1 2.5\n");
        String props = "'vertex_props': [{'name': 'n', 'type': 'long'}, {'name': 'name', 'type': 'string'},"
                + " {'name': 'at', 'type': 'timestamp'}], 'edge_props': [{'name': 'w', 'type': 'double'}]";
        // Label loading is off, so both label slots print "null"; the expected timestamps drop
        // zero seconds, as in 2021-01-01T00:00.
        String expected = "1 null 7|one|2020-01-02T03:04:05\n"
                + "1>2 null 0.5\n"
                + "1>3 null 1.5\n"
                + "2 null 8|two words|2021-01-01T00:00\n"
                + "3 null 9|three|2022-01-01T10:00\n"
                + "3>1 null 2.5";
        for (String idType : ID_TYPES) {
            String out = dir.resolve("out-" + idType + ".adj").toString();
            roundTrip(idType, expected,
                    config("adj_list", idType, "'uri': '" + in + "'", props),
                    config("adj_list", idType, "'uri': '" + out + "'", props),
                    config("adj_list", idType, "'uri': '" + out + "'", props));
        }
    }

    @Test
    void csvLoadsAndStoresInPartitions() throws Exception {
        // The header names the columns; the quoted "Ann, B" holds the delimiter, and vertex 3's
        // empty labels field gives it an empty label set.
        String v = file("v.csv", "id,labels,age,name,born\n"
                + "1,Person;Emp,7,\"Ann, B\",2020-01-02 03:04:05.000\n"
                + "2,Person,8,Bob,2021-03-04 00:00:00.000\n"
                + "3,,9,Cy,2022-01-01 00:00:00.000\n");
        String e = file("e.csv", "src,dst,label,w,day,at\n1,2,knows,1.5,2020-05-06,2020-05-06 07:08:09\n"
                + "2,3,likes,2.5,2020-07-08,2020-07-08 00:00:00\n3,1,knows,3.5,2020-09-10,2020-09-10 10:11:12.5\n");
        String in = "'header': true, 'vertex_id_column': 'id', 'vertex_labels_column': 'labels',"
                + "'edge_source_column': 'src', 'edge_destination_column': 'dst', 'edge_label_column': 'label',"
                + "'vertex_props': [{'name': 'age', 'type': 'integer'}, {'name': 'name', 'type': 'string'},"
                + " {'name': 'born', 'type': 'date'}],"
                + "'edge_props': [{'name': 'w', 'type': 'double'}, {'name': 'day', 'type': 'local_date'},"
                + " {'name': 'at', 'type': 'timestamp'}]";
        // The same layout addressed by column index for files without a header; edge properties
        // start at column 3, after source, destination and label.
        String indexed = "'vertex_id_column': 0, 'vertex_labels_column': 1,"
                + "'edge_source_column': 0, 'edge_destination_column': 1, 'edge_label_column': 2,"
                + "'vertex_props': [{'name': 'age', 'type': 'integer', 'column': 2},"
                + " {'name': 'name', 'type': 'string', 'column': 3}, {'name': 'born', 'type': 'date', 'column': 4}],"
                + "'edge_props': [{'name': 'w', 'type': 'double', 'column': 3},"
                + " {'name': 'day', 'type': 'local_date', 'column': 4},"
                + " {'name': 'at', 'type': 'timestamp', 'column': 5}]";
        String labels = ", 'vertex_labels_loading_enabled': true, 'edge_label_loading_enabled': true";
        // Date properties print through Date.toInstant, hence the trailing Z, while the edge
        // timestamp fraction .5 prints as .500.
        String expected = "1 [Emp, Person] 7|Ann, B|2020-01-02T03:04:05Z\n"
                + "1>2 knows 1.5|2020-05-06|2020-05-06T07:08:09\n"
                + "2 [Person] 8|Bob|2021-03-04T00:00:00Z\n"
                + "2>3 likes 2.5|2020-07-08|2020-07-08T00:00\n"
                + "3 [] 9|Cy|2022-01-01T00:00:00Z\n"
                + "3>1 knows 3.5|2020-09-10|2020-09-10T10:11:12.500";
        for (String idType : ID_TYPES) {
            // With two partitions the storer writes base_0 and base_1 files for vertices and for
            // edges, which the reload config lists by those names.
            String base = dir.resolve("out-" + idType).toString();
            String stored = String.format("'vertex_uris': ['%s', '%s'], 'edge_uris': ['%s', '%s']",
                    base + "_0.vertices.csv", base + "_1.vertices.csv", base + "_0.edges.csv", base + "_1.edges.csv");
            // the stored files have a header for integer keys, column indexes for the others
            String columns = idType.equals("integer") ? in : indexed;
            // Loads using header names, stores in two partitions with the column description the
            // stored files need, then reloads all four partition files with that same description.
            roundTrip(idType, expected,
                    config("csv", idType, "'vertex_uris': ['" + v + "'], 'edge_uris': ['" + e + "']", in + labels),
                    config("csv", idType, "'vertex_uris': ['" + v + "'], 'edge_uris': ['" + e + "']",
                            columns + labels + ", 'storing': {'base_path': '" + base + "', 'num_partitions': 2}"),
                    config("csv", idType, stored, columns + labels));
        }
    }

    @Test
    void flatFileLoadsAndStores() throws Exception {
        // Each line is one property of one vertex: its key, the property name, a type code and
        // value fields, with values percent-encoded, so "Ann%20B%2C%25" reads back as "Ann B,%".
        // Vertex 2's line names no property, and without strict mode the undeclared "other" on
        // vertex 3 does not stop the load.
        String v = file("v.opv", "1,age,2,,7,\n"
                + "1,name,1,Ann%20B%2C%25,,\n"
                + "1,born,5,,,2020-01-02 03:04:05.000\n"
                + "1,big,7,,12345678901,\n"
                + "1,seen,5,,,2020-01-02 03:04:05.250+02:00\n"
                + "2,%20,,,,\n"
                + "3,age,2,,9,\n"
                + "3,other,1,ignored,,\n");
        // Edge lines put an edge id, source, destination and label before the property fields; the
        // first two lines are one edge carrying two properties, and "likes%20it" reads back as
        // "likes it".
        String e = file("e.ope", "0,1,2,knows,w,4,,1.5,\n"
                + "0,1,2,knows,ok,6,true,,\n"
                + "1,2,3,likes%20it,%20,,,,\n");
        String props = "'edge_label_loading_enabled': true,"
                + "'vertex_props': [{'name': 'age', 'type': 'integer'}, {'name': 'name', 'type': 'string'},"
                + " {'name': 'born', 'type': 'date'}, {'name': 'big', 'type': 'long'},"
                + " {'name': 'seen', 'type': 'timestamp_with_timezone'}],"
                + "'edge_props': [{'name': 'w', 'type': 'double'}, {'name': 'ok', 'type': 'boolean'}]";
        // Missing values take defaults: 0, an empty string, the epoch, 0, and false for the
        // boolean; "seen" keeps its +02:00 offset.
        String expected = "1 null 7|Ann B,%|2020-01-02T03:04:05Z|12345678901|2020-01-02T03:04:05.250+02:00\n"
                + "1>2 knows 1.5|true\n"
                + "2 null 0||1970-01-01T00:00:00Z|0|1970-01-01T00:00Z\n"
                + "2>3 likes it 0.0|false\n"
                + "3 null 9||1970-01-01T00:00:00Z|0|1970-01-01T00:00Z";
        String input = "'vertex_uris': ['" + v + "'], 'edge_uris': ['" + e + "']";
        // string keys load but cannot be stored in this format
        Graph graph = load(FileLoader.fromJsonFile(config("flat_file", "string", input, props)));
        assertEquals(expected, graph.dump());
        String out = "'vertex_uris': ['" + dir.resolve("s.opv") + "'], 'edge_uris': ['" + dir.resolve("s.ope") + "']";
        // Storing with string keys fails with a StorerException, so the round trip below runs only
        // for integer and long keys.
        StorerException error = assertThrows(StorerException.class,
                () -> store(config("flat_file", "string", out, props), graph));
        assertEquals("string vertex keys are not supported by this format", error.getMessage());
        for (String idType : new String[] {"integer", "long"}) {
            String ov = dir.resolve("ov-" + idType + ".opv").toString();
            String oe = dir.resolve("oe-" + idType + ".ope").toString();
            String files = "'vertex_uris': ['" + ov + "'], 'edge_uris': ['" + oe + "']";
            roundTrip(idType, expected,
                    config("flat_file", idType, input, props),
                    config("flat_file", idType, files, props), config("flat_file", idType, files, props));
        }
    }

    @Test
    void parsersReadSeveralPhasesAndOnlyEnabledLabels() throws Exception {
        // Headerless CSV: vertex lines hold "key,a" and the single edge line holds "src,dst,w".
        String files = "'vertex_uris': ['" + file("v.csv", "1,7\n2,8\n") + "'], 'edge_uris': ['"
                + file("e.csv", "1,2,0.5\n") + "']";
        // Left unclosed after 'double' so that each loop entry closes it, one plainly and one
        // adding an explicit column 2.
        String props = "'vertex_props': [{'name': 'a', 'type': 'integer'}], 'edge_props': [{'name': 'w', 'type': 'double'";
        // one CSV parser reads the vertices, then the edges, with inferred or explicit edge columns
        for (String rest : new String[] {props + "}]", "'edge_source_column': 0, 'edge_destination_column': 1, "
                + props + ", 'column': 2}]"}) {
            CsvParser parser = new CsvParser(new FileGraphParsingContext(
                    new FileGraphConfigFactory().fromJson(config("csv", "integer", files, rest))), 0);
            // The test drains the vertex phase and closes the parser before preparing the edge
            // phase on the same instance.
            parser.prepareVertexLoading();
            while (parser.hasMoreElements()) {
                parser.getNextVertex();
            }
            parser.close();
            parser.prepareEdgeLoading();
            assertTrue(parser.hasMoreElements());
            LoaderEdge edge = parser.getNextEdge();
            // Property index 0 is the first edge property, w.
            assertEquals("1>2 0.5", edge.getSourceVertex() + ">" + edge.getDestinationVertex() + " " + edge.getProperty(0));
            parser.close();
        }
        // a flat file edge keeps no label when label loading is off
        String flat = "'vertex_uris': [], 'edge_uris': ['" + file("e.ope", "0,1,2,knows,%20,,,,\n") + "']";
        try (FlatFileParser parser = new FlatFileParser(new FileGraphParsingContext(
                new FileGraphConfigFactory().fromJson(config("flat_file", "integer", flat, "'vertex_props': []"))), 0)) {
            parser.prepareEdgeLoading();
            assertTrue(parser.hasMoreElements());
            assertNull(parser.getNextEdge().getEdgeLabel());
        }
    }

    @Test
    void twoTablesLoadsAndStores() throws Exception {
        // The vertex key is followed by quoted values for string, timestamp and point2d, the point
        // given as two coordinates such as "1.5 -2"; vertex 3's name is an empty quoted string.
        String v = file("v.txt", "1 7 \"Ann B\" \"2020-01-02 03:04:05\" \"1.5 -2\"\n"
                + "2 8 \"Bob\" \"2021-01-01 00:00:00\" \"0 0.25\"\n3 9 \"\" \"2022-01-01 00:00:00\" \"3 4\"\n");
        String e = file("e.txt", "1 2 1.5 true\n2 1 2.5 false\n2 3 3.5 true\n");
        String props = "'loading': {'strict_mode': true},"
                + "'vertex_props': [{'name': 'age', 'type': 'integer'}, {'name': 'name', 'type': 'string'},"
                + " {'name': 'at', 'type': 'timestamp'}, {'name': 'loc', 'type': 'point2d'}],"
                + "'edge_props': [{'name': 'w', 'type': 'double'}, {'name': 'ok', 'type': 'boolean'}]";
        // point2d prints both coordinates as doubles, so the input "-2" comes back as -2.0.
        String expected = "1 null 7|Ann B|2020-01-02T03:04:05|1.5 -2.0\n"
                + "1>2 null 1.5|true\n"
                + "2 null 8|Bob|2021-01-01T00:00|0.0 0.25\n"
                + "2>1 null 2.5|false\n"
                + "2>3 null 3.5|true\n"
                + "3 null 9||2022-01-01T00:00|3.0 4.0";
        for (String idType : ID_TYPES) {
            String files = String.format("'vertex_uris': ['%s'], 'edge_uris': ['%s']",
                    dir.resolve("ov-" + idType + ".txt"), dir.resolve("oe-" + idType + ".txt"));
            // Loading reads the headerless input, while storing and reloading share one config
            // with 'header': true.
            roundTrip(idType, expected,
                    config("two_tables", idType, "'vertex_uris': ['" + v + "'], 'edge_uris': ['" + e + "']", props),
                    config("two_tables", idType, files, props + ", 'header': true"),
                    config("two_tables", idType, files, props + ", 'header': true"));
        }
    }

    /**
     * Loads through the JSON config, checks the graph, stores it with the storing config, loads
     * the stored files with the reload config (through a config file) and checks the graph again.
     */
    private void roundTrip(String idType, String expected, String load, String store, String reload)
            throws Exception {
        // The first load takes the JSON text through fromJsonFile, while the reload writes its
        // config to reload.json and uses fromFile, so both entry points are exercised; reload.json
        // is overwritten on each call.
        Graph graph = load(FileLoader.fromJsonFile(load));
        assertEquals(IdType.valueOf(idType.toUpperCase()), graph.graph.getVertexKeyType());
        assertEquals(expected, graph.dump(), idType);
        // Writes to the paths named in the store config, which must be the ones the reload config
        // reads.
        store(store, graph);
        assertEquals(expected, load(FileLoader.fromFile(file("reload.json", reload))).dump(), idType);
    }

    /**
     * The storer comes from GraphIo.findFacade for the config's format and is closed by
     * try-with-resources; the label holders may be empty when label loading was off.
     */
    private static void store(String json, Graph graph) throws Exception {
        AbstractFileGraphConfig config = new FileGraphConfigFactory().fromJson(json);
        try (Storer storer = GraphIo.findFacade(config).getStorer(TaskContext.DEFAULT_TASK_CONTEXT, config)) {
            storer.storeGraphAndProperties(graph.graph, graph.vertexProps, graph.edgeProps,
                    graph.vertexLabels.get(), graph.edgeLabel.get(), true);
        }
    }

    /**
     * Lets callers write JSON with single quotes and swaps every single quote for a double quote,
     * so no value may itself contain one. For example, config("csv", "integer", "'uri': 'x'",
     * "'a': 1") gives {"format": "csv", "vertex_id_type": "integer", "uri": "x", "a": 1}.
     */
    static String config(String format, String idType, String files, String rest) {
        return ("{'format': '" + format + "', 'vertex_id_type': '" + idType + "', " + files + ", " + rest + "}")
                .replace('\'', '"');
    }

    /**
     * Returns the path as a string, ready to paste into a config.
     */
    private String file(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text).toString();
    }

    /**
     * try (loader) closes the loader even when loading throws; the loader fills the maps and label
     * holders of the Graph and returns the graph itself.
     */
    static Graph load(Loader loader) throws Exception {
        Graph graph = new Graph();
        try (loader) {
            graph.graph = loader.loadGraphAndProperties(graph.vertexProps, graph.edgeProps, graph.vertexLabels,
                    graph.edgeLabel);
        }
        return graph;
    }

    /**
     * A loaded graph with its properties and labels.
     */
    static final class Graph {
        /**
         * Null until load sets it.
         */
        GmGraph graph;
        final PropertyMap vertexProps = new PropertyMap();
        final PropertyMap edgeProps = new PropertyMap();
        /**
         * These holders stay empty when label loading is off, and dump then prints "null" for
         * labels.
         */
        final ObjectHolder<GmSetProperty<String>> vertexLabels = new ObjectHolder<>();
        final ObjectHolder<GmStringProperty> edgeLabel = new ObjectHolder<>();

        /**
         * One line per vertex ("key [labels] props") and per edge ("src>dst label props"), sorted,
         * so that graphs with other vertex ids compare equal.
         */
        String dump() {
            // Vertex ids run from 0 to numNodes - 1; the out-edges of v are the indexes from
            // begin(v) up to begin(v + 1), and nodeIdx(e) gives each edge's destination.
            List<String> lines = new ArrayList<>();
            for (int v = 0; v < graph.numNodes(); v++) {
                GmSetProperty<String> labels = vertexLabels.get();
                // A TreeSet fixes the label order, so the labels {Person, Emp} always print as
                // [Emp, Person].
                lines.add(graph.vertexIdToKey(v) + " " + (labels == null ? null : new TreeSet<>(labels.GET(v)))
                        + " " + values(vertexProps, v));
                for (long e = graph.begin(v); e < graph.begin(v + 1); e++) {
                    lines.add(graph.vertexIdToKey(v) + ">" + graph.vertexIdToKey(graph.nodeIdx(e)) + " "
                            + (edgeLabel.get() == null ? null : edgeLabel.get().GET(e)) + " " + values(edgeProps, e));
                }
            }
            // Sorting makes the text independent of internal ids, so a reloaded graph with other
            // ids still matches; because a space sorts before '>', "1 ..." comes before "1>2 ...",
            // so each vertex line precedes its out-edges.
            lines.sort(null);
            return String.join("\n", lines);
        }

        /**
         * Joins the value at index of each property, in the map's iteration order, with "|". Date
         * values print through toInstant in UTC with a trailing Z, and everything else goes
         * through String.valueOf, so a null prints as "null".
         */
        private static String values(PropertyMap props, long index) {
            List<String> values = new ArrayList<>();
            for (GmProperty<?> property : props.values()) {
                Object value = property.GET(index);
                values.add(value instanceof Date ? ((Date) value).toInstant().toString() : String.valueOf(value));
            }
            return String.join("|", values);
        }
    }
}
