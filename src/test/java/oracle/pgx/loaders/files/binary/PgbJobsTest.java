/*
 * Stores graphs in PGB and loads them back, comparing structure, keys, labels and every property
 * value. textGraph builds the test graphs by loading an edge-list file through a JSON config, then
 * adding pooled string, string set and vector properties directly. store writes them through
 * PgbLoaderFacade, and the two load overloads read them with FileLoader. The config from pgbConfig
 * must list properties in the order they were added, since assertProps compares key order. Further
 * tests cover the format detector on a stored file, and the loader messages for mismatched
 * configs, unsorted input and a wrong magic word.
 */
package oracle.pgx.loaders.files.binary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.pgx.common.ObjectHolder;
import oracle.pgx.common.types.IdType;
import oracle.pgx.config.AbstractFileGraphConfig;
import oracle.pgx.config.FileGraphConfig;
import oracle.pgx.config.FileGraphConfigFactory;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.loaders.api.FormatDetector;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.loaders.api.Storer;
import oracle.pgx.loaders.files.FileLoader;
import oracle.pgx.loaders.location.FileGraphLocation;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.property.impl.CsrPooledStringSetProperty;
import oracle.pgx.runtime.property.impl.PooledStringProperty;
import oracle.pgx.runtime.property.impl.SingleValueStringProperty;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.vectors.DoubleVectProperty;

/**
 * PGB store (memory-mapped and stream), load (plain and gzip), detection, error paths.
 */
class PgbJobsTest {

    /**
     * The 14 type names, used in this order for property names, config entries and the value
     * columns that values writes.
     */
    private static final String[] TYPES = {"boolean", "integer", "long", "float", "double", "string", "date",
        "local_date", "time", "timestamp", "time_with_timezone", "timestamp_with_timezone", "vertex", "edge"};
    private static final DataStructureFactory DSF = new DataStructureFactory();

    @TempDir
    Path dir;

    /**
     * Bundles a graph with its vertex and edge properties, vertex label sets and edge label. The
     * labels may be null, and assertSameGraph then skips them.
     */
    private record Graph(GmGraph g, PropertyMap vp, PropertyMap ep, GmSetProperty<String> vl, GmStringProperty el) {
    }

    @Test
    void storeAndLoadEveryKeyTypeOnBothWritePaths() throws Exception {
        // This second context turns off the string pool and the memory mapper for both storing and
        // reading, so each graph also passes through the stream adapters.
        TaskContext streams = new TaskContext(new ObjectMapper().readValue("{\"use_memory_mapper_for_storing_pgb\":"
                + "false,\"use_memory_mapper_for_reading_pgb\":false,\"use_string_pool\":false}", RuntimeConfig.class));
        for (String idType : new String[] {"integer", "long", "string"}) {
            Graph original = textGraph(idType);
            for (TaskContext ctx : new TaskContext[] {TaskContext.DEFAULT_TASK_CONTEXT, streams}) {
                // The file name includes whether the stream context is used, keeping the two
                // stored files apart.
                String uri = dir.resolve(idType + (ctx == streams) + ".pgb").toString();
                store(ctx, pgbConfig(uri, idType, ""), original);
                Graph loaded = load(ctx, pgbConfig(uri, idType, ""));
                assertSameGraph(original, loaded);
                // Pool sharing, the set class and gzip loading are checked only for the default
                // context, which keeps the string pool on.
                if (ctx == TaskContext.DEFAULT_TASK_CONTEXT) {
                    GmProperty<?> sv = loaded.vp().get("sv");
                    // After loading, the vertex property sv and the edge property se still share
                    // one string pool, as they did when stored.
                    assertSame(((PooledStringProperty) sv).getPool(), ((PooledStringProperty) loaded.ep().get("se")).getPool());
                    assertTrue(((PooledStringProperty) sv).hasSharedPool());
                    assertInstanceOf(CsrPooledStringSetProperty.class, loaded.vp().get("set"));
                    Path gz = dir.resolve(idType + ".pgb.gz");
                    // The stored bytes are gzipped into a separate file, and loading that file
                    // with detect_gzip must give the same graph.
                    try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(gz))) {
                        Files.copy(Path.of(uri), out);
                    }
                    assertSameGraph(original, load(ctx, pgbConfig(gz.toString(), idType, ",\"detect_gzip\":true")));
                }
            }
        }
    }

    @Test
    void detectorAnalyzesStoredFileIntoLoadableConfig() throws Exception {
        Graph text = textGraph("string");
        // one edge label for every edge
        Graph original = new Graph(text.g(), text.vp(), text.ep(), text.vl(), new SingleValueStringProperty(3, "r"));
        String uri = dir.resolve("g.pgb").toString();
        store(TaskContext.DEFAULT_TASK_CONTEXT, pgbConfig(uri, "string", ""), original);
        // The detector gets only the file location. It must recover the id type, label settings,
        // edge key mapping and property list from the file contents.
        try (FormatDetector<?> detector = new PgbLoaderFacade()
                .getFormatDetector(new FileGraphLocation(List.of(uri), List.of(), Map.of()))) {
            assertTrue(detector.matchesLocation());
            assertTrue(detector.matchesContents());
            FileGraphConfig config = (FileGraphConfig) detector.analyze();
            assertEquals(IdType.STRING, config.getVertexIdType());
            assertTrue(config.isVertexLabelsLoadingEnabled() && config.isEdgeLabelLoadingEnabled());
            assertTrue(config.isCreateEdgeIdMapping());
            List<String> expected = new ArrayList<>();
            for (String type : TYPES) {
                expected.add("v_" + type + ":" + type + ":0");
            }
            // The vertex properties come back as the typed ones, then sv, set and vec. vec has
            // dimension 2; all the others report 0.
            expected.addAll(List.of("sv:string:0", "set:ro_string_set:0", "vec:double:2"));
            List<String> names = new ArrayList<>();
            for (GraphPropertyConfig p : config.getVertexProps()) {
                names.add(p.getName() + ":" + p.getType() + ":" + p.getDimension());
            }
            assertEquals(expected, names);
            // Edge properties are the 14 typed ones plus se.
            assertEquals(TYPES.length + 1, config.getEdgeProps().size());
            // The analyzed config alone must load the original graph, including the single edge
            // label.
            assertSameGraph(original, load(FileLoader.fromConfig(config)));
        }
    }

    @Test
    void checkedErrorsEndInLoaderMessages() throws Exception {
        Path plain = dir.resolve("plain.pgb");
        // Source 2 comes before source 1, which strict mode later reports as not semi-sorted.
        Files.write(dir.resolve("plain.edges"), "2 1\n1 3\n1 2\n".getBytes());
        Graph unsorted = load(TaskContext.DEFAULT_TASK_CONTEXT, "{\"format\":\"edge_list\",\"uri\":\""
                + dir.resolve("plain.edges") + "\",\"vertex_props\":[{\"name\":\"x\",\"type\":\"integer\"}]}");
        String base = "{\"format\":\"pgb\",\"uri\":\"" + plain + "\"";
        String withX = base + ",\"vertex_props\":[{\"name\":\"x\",\"type\":\"integer\"}]";
        store(TaskContext.DEFAULT_TASK_CONTEXT, withX + "}", unsorted);
        // Without strict mode, the same unsorted file loads with its 3 vertices.
        assertEquals(3, load(TaskContext.DEFAULT_TASK_CONTEXT, withX + "}").g().numNodes());
        assertLoadFails(withX + ",\"loading\":{\"strict_mode\":true}}", "the graph in the file is not semi-sorted");
        assertLoadFails(withX + ",\"vertex_labels_loading_enabled\":true}",
                "vertex labels loading is true in the config but the file has vertex labels: false");
        assertLoadFails(withX + ",\"edge_label_loading_enabled\":true}",
                "edge label loading is true in the config but the file has an edge label: false");
        // The file holds only x, so a config naming x and y fails on the count.
        assertLoadFails(base + ",\"vertex_props\":[{\"name\":\"x\",\"type\":\"integer\"},{\"name\":\"y\",\"type\":"
                + "\"long\"}]}", "the config defines 2 vertex properties but only 1 were found");
        // Overwrites the file with 8 bytes whose first int, 7, is not the magic word.
        Files.write(plain, new byte[] {0, 0, 0, 7, 0, 0, 0, 4});
        // 0x99191191 is an int literal with the top bit set, so the concatenation prints it as a
        // negative decimal.
        String magic = "not a PGB file: expected magic word " + 0x99191191 + " but found 7";
        assertLoadFails(withX + "}", magic);
        try (FormatDetector<?> detector = new PgbLoaderFacade()
                .getFormatDetector(new FileGraphLocation(List.of(plain.toString()), List.of(), Map.of()))) {
            // The detector rejects the contents without throwing, but analyze throws the same
            // message as loading.
            assertFalse(detector.matchesContents());
            assertEquals(magic, assertThrows(LoaderException.class, detector::analyze).getMessage());
        }
    }

    private static void assertLoadFails(String config, String message) {
        assertEquals(message, assertThrows(LoaderException.class,
                () -> load(TaskContext.DEFAULT_TASK_CONTEXT, config)).getMessage());
    }

    /**
     * An edge-list graph with vertex and edge properties of every text type, labels, and edge
     * keys; semi-sorted. Added directly: pooled strings sharing one pool, a shared-pool string set,
     * a vector.
     */
    private Graph textGraph(String idType) throws Exception {
        // There are three keys per id type. With long ids, two keys exceed the int range; with
        // string ids, one is non-ASCII; integer keys are out of numeric order.
        String[] keys = idType.equals("string") ? new String[] {"a", "b", "ç"}
                : idType.equals("long") ? new String[] {"5000000000", "5000000001", "7"} : new String[] {"3", "1", "2"};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            // Each vertex line is the key, *, the label set {L i, É} between braces, then the 14
            // values. With integer keys, the first line is 3 * { L0 É } followed by values(0,
            // keys).
            text.append(keys[i]).append("\t*\t{\tL").append(i).append("\tÉ\t}").append(values(i, keys)).append('\n');
        }
        // Edges run 0->1, 0->2 and 2->0 by key position, and each line puts label r0, r1 or r2
        // before its values.
        int[][] edges = {{0, 1}, {0, 2}, {2, 0}};
        for (int i = 0; i < 3; i++) {
            text.append(keys[edges[i][0]]).append('\t').append(keys[edges[i][1]]).append("\tr").append(i)
                    .append(values(i, keys)).append('\n');
        }
        Path file = dir.resolve(idType + ".edges");
        Files.writeString(file, text);
        Graph g = load(TaskContext.DEFAULT_TASK_CONTEXT, "{\"format\":\"edge_list\",\"uri\":\"" + file
                + "\",\"separator\":\"\\t\",\"vertex_id_type\":\"" + idType + "\",\"load_edge_keys\":true,"
                + "\"vertex_labels_loading_enabled\":true,\"edge_label_loading_enabled\":true,\"vertex_props\":"
                + props("v_", "") + ",\"edge_props\":" + props("e_", "") + "}");
        // One pool holds x and ÿ, and sv, se and set all use it with the shared flag true.
        StringPool pool = StringPool.createPoolAllStringPool();
        List.of("x", "ÿ").forEach(pool::store);
        g.vp().put("sv", new PooledStringProperty(strings("x", "ÿ", "x"), pool, true));
        g.ep().put("se", new PooledStringProperty(strings("ÿ", "ÿ", "x"), pool, true));
        LongArray begin = DSF.allocateLongArray(4);
        // These offsets give vertex 0 the strings x and ÿ, vertex 1 none, and vertex 2 ÿ.
        long[] offsets = {0, 2, 2, 3};
        for (int i = 0; i < 4; i++) {
            begin.set(i, offsets[i]);
        }
        g.vp().put("set", new CsrPooledStringSetProperty(begin, strings("x", "ÿ", "ÿ"), pool, true));
        // Dimension 2 over 3 vertices gives 6 values: 0, 0.5 and so on up to 2.5.
        DoubleVectProperty vec = new DoubleVectProperty(DSF, 3, 2);
        for (int i = 0; i < 6; i++) {
            vec.getBackingArray().set(i, i * 0.5);
        }
        g.vp().put("vec", vec);
        return g;
    }

    /**
     * Builds the 14 tab-led columns in TYPES order for row i. The vertex column takes keys[2 - i],
     * so it names an existing key, and the edge column is i. For i = 2: true, -3, 2199023255552,
     * 2.5, 2.5, ü2, dates on day 3, time 10:12:00 and offset -02:30.
     */
    private static String values(int i, String[] keys) {
        return "\t" + (i % 2 == 0) + "\t" + (i - 5) + "\t" + (1L << 40) * i + "\t" + (i + 0.5) + "\t" + i * 1.25
                + "\tü" + i + "\t2020-01-0" + (i + 1) + " 10:00:00.123\t2021-02-0" + (i + 1) + "\t10:1" + i
                + ":00\t2021-02-03 04:05:0" + i + "\t10:00:0" + i + "+02:00\t2021-02-03 04:05:06-0" + i + ":30\t"
                + keys[2 - i] + "\t" + i;
    }

    private static String props(String prefix, String extra) {
        // Every entry ends with a comma. The regex drops the trailing one when extra is empty, as
        // in props("e_", "").
        StringBuilder json = new StringBuilder("[");
        for (String type : TYPES) {
            json.append("{\"name\":\"").append(prefix).append(type).append("\",\"type\":\"").append(type)
                    .append("\"},");
        }
        return json.append(extra).toString().replaceAll(",$", "") + "]";
    }

    private static String pgbConfig(String uri, String idType, String extra) {
        // Turns on vertex and edge keys and both label kinds. It lists sv, set and vec after the
        // typed vertex properties and se after the typed edge ones, matching the order textGraph
        // adds them.
        return "{\"format\":\"pgb\",\"uri\":\"" + uri + "\",\"vertex_id_type\":\"" + idType + "\",\"load_vertex_keys"
                + "\":true,\"load_edge_keys\":true,\"vertex_labels_loading_enabled\":true,\"edge_label_loading_"
                + "enabled\":true,\"vertex_props\":" + props("v_", "{\"name\":\"sv\",\"type\":\"string\"},{\"name\":"
                + "\"set\",\"type\":\"ro_string_set\"},{\"name\":\"vec\",\"type\":\"double\",\"dimension\":2}")
                + ",\"edge_props\":" + props("e_", "{\"name\":\"se\",\"type\":\"string\"}") + extra + "}";
    }

    private static Graph load(TaskContext ctx, String json) throws Exception {
        // The default context goes through FileLoader.fromJsonFile. Any other context parses the
        // JSON here and passes the context to fromConfig so its runtime settings apply.
        return load(ctx == TaskContext.DEFAULT_TASK_CONTEXT ? FileLoader.fromJsonFile(json)
                : FileLoader.fromConfig(ctx, List.of(), new FileGraphConfigFactory().fromJson(json)));
    }

    private static Graph load(Loader loader) throws Exception {
        PropertyMap vp = new PropertyMap();
        PropertyMap ep = new PropertyMap();
        ObjectHolder<GmSetProperty<String>> vl = new ObjectHolder<>();
        ObjectHolder<GmStringProperty> el = new ObjectHolder<>();
        // try-with-resources closes the loader after the holders are read, or when loading throws.
        try (loader) {
            GmGraph g = loader.loadGraphAndProperties(vp, ep, vl, el);
            return new Graph(g, vp, ep, vl.get(), el.get());
        }
    }

    private static void store(TaskContext ctx, String json, Graph graph) throws Exception {
        AbstractFileGraphConfig config = new FileGraphConfigFactory().fromJson(json);
        try (Storer storer = new PgbLoaderFacade().getStorer(ctx, config)) {
            // Labels come from the record, so the stored file has them only when the source graph
            // loaded them.
            storer.storeGraphAndProperties(graph.g(), graph.vp(), graph.ep(), graph.vl(), graph.el(), true);
        }
    }

    private static void assertSameGraph(Graph expected, Graph actual) {
        GmGraph e = expected.g();
        GmGraph a = actual.g();
        assertEquals(e.numNodes(), a.numNodes());
        assertEquals(e.numEdges(), a.numEdges());
        for (int v = 0; v < e.numNodes(); v++) {
            assertEquals(e.vertexIdToKey(v), a.vertexIdToKey(v));
            // begin(v + 1) is each vertex's end offset into the edges, checked for every vertex,
            // while nodeIdx is checked for every edge below.
            assertEquals(e.begin(v + 1), a.begin(v + 1));
            if (expected.vl() != null) {
                assertEquals(expected.vl().GET(v), actual.vl().GET(v));
            }
        }
        for (long edge = 0; edge < e.numEdges(); edge++) {
            assertEquals(e.nodeIdx(edge), a.nodeIdx(edge));
            assertEquals(e.edgeId2Key(edge), a.edgeId2Key(edge));
            if (expected.el() != null) {
                assertEquals(expected.el().GET(edge), actual.el().GET(edge));
            }
        }
        assertProps(expected.vp(), actual.vp(), e.numNodes());
        assertProps(expected.ep(), actual.ep(), e.numEdges());
    }

    private static void assertProps(PropertyMap expected, PropertyMap actual, long size) {
        // Key sets are compared as ordered lists, so properties must come back in the order they
        // were stored.
        assertEquals(new ArrayList<>(expected.keySet()), new ArrayList<>(actual.keySet()));
        expected.forEach((name, prop) -> {
            for (long i = 0; i < size; i++) {
                assertEquals(prop.GET(i), actual.get(name).GET(i), name + "[" + i + "]");
            }
        });
    }

    private static GenericArray<String> strings(String... values) {
        GenericArray<String> array = DSF.allocateGenericArray(values.length, String.class);
        for (int i = 0; i < values.length; i++) {
            array.set(i, values[i]);
        }
        return array;
    }
}
