/*
 * Builds small graphs by hand with GraphBuilder, stores each with a file format's Storer, compares
 * the written text, and checks which keys, values and types the builder refuses. The store helper
 * substitutes the temp dir for DIR in the JSON, stores through the facade found by GraphIo and
 * reads the named files back line by line.
 */
package oracle.pgx.runtime.graphconstruction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import oracle.pgx.common.GmParseException;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.config.FileGraphConfigFactory;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.loaders.api.GraphIo;
import oracle.pgx.loaders.api.Storer;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreGraphBuilderTest {

    @TempDir
    Path dir;

    /**
     * edgeKeys decides whether the graph carries edge keys set by setEdgeKey; the other settings
     * are fixed for all tests.
     */
    private static GraphBuilder builder(IdType keys, List<GraphBuilderListener> listeners, boolean edgeKeys) {
        return new GraphBuilder(new DataStructureFactory(), keys, listeners, TemporalTypeUtils.createDateFormat(),
                edgeKeys, true, true);
    }

    /** Stores the graph with the storer of the config (DIR is the temp dir) and returns the text of the files. */
    private String store(GmGraphWithProperties g, String json, String... files) throws Exception {
        GraphConfig config = new FileGraphConfigFactory().fromJson(json.replace("DIR", dir.toString()));
        try (Storer storer = GraphIo.findFacade(config).getStorer(TaskContext.DEFAULT_TASK_CONTEXT, config)) {
            storer.storeGraphAndProperties(g.getGraph(), g.getVertexPropertiesWithNames(),
                    g.getEdgePropertiesWithNames(), g.getVertexLabels(), g.getEdgeLabel(), true);
        }
        StringBuilder text = new StringBuilder();
        for (String file : files) {
            // readAllLines drops line endings, so each file is rejoined with "\n" and a final
            // "\n"; the expected texts therefore end every file with a newline.
            text.append(String.join("\n", Files.readAllLines(dir.resolve(file)))).append('\n');
        }
        return text.toString();
    }

    @Test
    void graphWithTypedPropertiesAndLabels() throws Exception {
        // Slots 0, 1 and 2 sum the vertex, edge and row counts the listener reports.
        long[] counts = new long[3];
        GraphBuilder b = builder(IdType.STRING, List.of(new GraphBuilderListener() {
            public void onVertexAdded(long count) {
                counts[0] += count;
            }

            public void onEdgeAdded(long count) {
                counts[1] += count;
            }

            public void onRowAdded(long count) {
                counts[2] += count;
            }
        }), false);
        // Defaults are given as text, a number or null; b gets no age value, so its age is the
        // default 7, and "first" defaults to -1.
        b.addVertexProperty("age", PropertyType.INTEGER, "7", null);
        b.addVertexProperty("born", PropertyType.DATE, null, null);
        b.addVertexProperty("boss", PropertyType.VERTEX, null, null);
        b.addVertexProperty("first", PropertyType.EDGE, -1L, null);
        b.addEdgeProperty("w", PropertyType.DOUBLE, 1.5, null);
        b.addEdgeProperty("since", PropertyType.LOCAL_DATE, null, null);
        // c is added before a, and the stored file lists vertices in insertion order c, a, b
        // rather than sorted.
        int c = b.addVertex("c");
        int a = b.addVertex("a");
        // Edge ids follow the order of addition, 0 to 3, as the labels e0 to e3 show; the file
        // groups edges by source, c's three before a's one.
        long[] edges = {b.addEdge(c, b.addVertex("b")), b.addEdge(a, c), b.addEdge(c, a), b.addEdge(c, c)};
        b.addVertexPropertyValue(0, a, "42");
        // Values may be text or numbers: "42" is parsed and 30L is accepted for an integer
        // property.
        b.addVertexPropertyValue(0, c, 30L);
        b.addVertexPropertyValue(1, c, "2020-01-02 03:04:05.006");
        b.addVertexPropertyValue(2, a, "c");
        // "zz" names no vertex; b's stored row shows -1 in this column.
        b.addVertexPropertyValue(2, b.findVertex("b"), "zz");
        b.addVertexPropertyValue(3, c, edges[0]);
        // The duplicate "P" is kept once, so a is stored with { "P" "Q" }.
        for (String label : new String[] {"P", "Q", "P"}) {
            b.addVertexLabel(a, label);
        }
        b.addVertexLabel(c, "R");
        for (long e : edges) {
            b.setEdgeLabel(e, "e" + e);
        }
        b.addEdgePropertyValue(0, edges[0], "2.5");
        b.addEdgePropertyValue(1, edges[2], "2021-03-04");
        // An empty string leaves edge 3's weight at the default 1.5.
        b.addEdgePropertyValue(0, edges[3], "");
        GmGraphWithProperties g = b.buildGraphWithProperties();

        assertEquals("# Directed graph (each unordered pair of vertices is saved once)\n# Nodes: 3 Edges: 4\n"
                + "# FromNodeId ToNodeId\n"
                + "\"c\" * { \"R\" } 30 \"2020-01-02 03:04:05.006\" 0 0\n"
                + "\"a\" * { \"P\" \"Q\" } 42 \"1970-01-01 00:00:00.000\" 0 -1\n"
                + "\"b\" * {  } 7 \"1970-01-01 00:00:00.000\" -1 -1\n"
                + "\"c\" \"b\" \"e0\" 2.5 \"1970-01-01\"\n"
                + "\"c\" \"a\" \"e2\" 1.5 \"2021-03-04\"\n"
                + "\"c\" \"c\" \"e3\" 1.5 \"1970-01-01\"\n"
                + "\"a\" \"c\" \"e1\" 1.5 \"1970-01-01\"\n",
                store(g, "{\"format\": \"edge_list\", \"uri\": \"DIR/g.el\", \"vertex_props\": [{\"name\": \"age\","
                        + " \"type\": \"integer\"}, {\"name\": \"born\", \"type\": \"date\"}, {\"name\": \"boss\","
                        + " \"type\": \"vertex\"}, {\"name\": \"first\", \"type\": \"edge\"}], \"edge_props\": ["
                        + "{\"name\": \"w\", \"type\": \"double\"}, {\"name\": \"since\", \"type\": \"local_date\"}]}",
                        "g.el"));
        // The listener saw 3 vertices and 4 edges in total and no rows.
        assertEquals("3 4 0", counts[0] + " " + counts[1] + " " + counts[2]);
    }

    @Test
    void undirectedGraphWithEdgeKeys() throws Exception {
        GraphBuilder b = builder(IdType.LONG, List.of(), true);
        b.addVertexProperty("name", PropertyType.STRING, "?", null);
        b.addEdgeProperty("at", PropertyType.TIMESTAMP_WITH_TIMEZONE, null, null);
        b.addEdgeProperty("n", PropertyType.LONG, "-1", null);
        // A long, the text "5" and an int all become long keys.
        int[] v = {b.addVertex(10L), b.addVertex("5"), b.addVertex(7)};
        long[] edges = {b.addEdge(v[0], v[1]), b.addEdge(v[2], v[2]), b.addEdge(v[1], v[2])};
        // The labels hold a comma and a space, nothing at all, and a literal "%41", so the flat
        // file must encode them: "x, y" becomes "x%2C%20y" and "%41" becomes "%2541".
        String[] labels = {"x, y", "", "%41"};
        for (int i = 0; i < 3; i++) {
            b.setEdgeKey(edges[i], 100 + i);
            b.setEdgeLabel(edges[i], labels[i]);
        }
        // "%", ",", the space and the tab come out as %25, %2C, %20 and %09.
        b.addVertexPropertyValue(0, v[1], "50% a,b\tc");
        b.addEdgePropertyValue(0, edges[2], "2020-01-02 03:04:05+02:00");
        b.addEdgePropertyValue(1, edges[0], 9);
        // With undirected on, each non-loop edge is stored in both directions with the same key,
        // label and values: keys 100 and 102 appear twice and the self-loop 101 once.
        b.setMakeUndirected(true);
        GmGraphWithProperties g = b.buildGraphWithProperties();

        // One line per vertex property and per edge property; the null timestamp default prints as
        // the epoch with Z, and the long default "-1" fills edges 101 and 102.
        assertEquals("10,name,1,?,,\n5,name,1,50%25%20a%2Cb%09c,,\n7,name,1,?,,\n"
                + "100,10,5,x%2C%20y,at,5,,,1970-01-01 00:00:00.000Z\n100,10,5,x%2C%20y,n,7,,9,\n"
                + "102,5,7,%2541,at,5,,,2020-01-02 03:04:05.000+02:00\n102,5,7,%2541,n,7,,-1,\n"
                + "100,5,10,x%2C%20y,at,5,,,1970-01-01 00:00:00.000Z\n100,5,10,x%2C%20y,n,7,,9,\n"
                + "101,7,7,,at,5,,,1970-01-01 00:00:00.000Z\n101,7,7,,n,7,,-1,\n"
                + "102,7,5,%2541,at,5,,,2020-01-02 03:04:05.000+02:00\n102,7,5,%2541,n,7,,-1,\n",
                store(g, "{\"format\": \"flat_file\", \"vertex_uris\": [\"DIR/g.opv\"], \"edge_uris\": [\"DIR/g.ope\"],"
                        + " \"vertex_props\": [{\"name\": \"name\", \"type\": \"string\"}], \"edge_props\": [{\"name\":"
                        + " \"at\", \"type\": \"timestamp_with_timezone\"}, {\"name\": \"n\", \"type\": \"long\"}]}",
                        "g.opv", "g.ope"));
    }

    @Test
    void refusesBadKeysValuesAndTypes() throws Exception {
        GraphBuilder b = builder(IdType.INTEGER, List.of(), false);
        b.addVertexProperty("n", PropertyType.INTEGER, null, null);
        assertEquals("\"x\" is not a vertex key of type integer",
                assertThrows(GmParseException.class, () -> b.addVertex("x")).getMessage());
        // b.addVertex(1) runs first and succeeds, then 3,000,000,000 is refused because it lies
        // beyond the int range.
        assertEquals("cannot parse \"3000000000\" as a value of type integer",
                assertThrows(GmParseException.class, () -> b.addVertexPropertyValue(0, b.addVertex(1), 3_000_000_000L))
                        .getMessage());
        // A default value is parsed when the property is added, so a bad default fails at once.
        assertEquals("cannot parse \"x\" as a value of type date",
                assertThrows(GmParseException.class, () -> b.addEdgeProperty("d", PropertyType.DATE, "x", null))
                        .getMessage());
        // A set type is refused with a LoaderException, not a GmParseException.
        assertEquals("unsupported property type long_set",
                assertThrows(LoaderException.class, () -> b.addVertexProperty("p", PropertyType.LONG_SET, null, null))
                        .getMessage());
    }
}
