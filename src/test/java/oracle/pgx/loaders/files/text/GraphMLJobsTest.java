/*
 * Drives GraphML files through the public load, store and format-detection paths and compares each
 * resulting graph against one text rendering. Every test writes GraphML into a JUnit temporary
 * directory and builds a JSON file config naming that file and a fixed property list. The graph is
 * loaded through FileLoader, and the vertex and edge property maps are filled as a side effect.
 * The load helper then flattens vertices, out-edges and property values into a sorted string. As a
 * result, loading, storing then reloading, and loading from a detected config can all be checked
 * against the same expected text. The error test asserts the position prefix and the message tail
 * of each LoaderException.
 */
package oracle.pgx.loaders.files.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.pgx.common.ObjectHolder;
import oracle.pgx.common.types.IdType;
import oracle.pgx.config.FileGraphConfig;
import oracle.pgx.config.FileGraphConfigFactory;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.loaders.api.FormatDetector;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.loaders.api.Storer;
import oracle.pgx.loaders.files.FileLoader;
import oracle.pgx.loaders.location.FileGraphLocation;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.PropertyMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GraphMLJobsTest {

    /**
     * Declares three node keys and two edge keys in the same order as the vertex and edge
     * properties in PROPS. The loader matches them to the config by position and type, as the
     * error cases show.
     */
    private static final String KEYS = "<key id=\"d0\" for=\"node\" attr.name=\"name\" attr.type=\"string\"/>\n"
            + "<key id=\"d1\" for=\"node\" attr.name=\"age\" attr.type=\"integer\"/>\n"
            + "<key id=\"d2\" for=\"node\" attr.name=\"birthday\" attr.type=\"local_date\"/>\n"
            + "<key id=\"d3\" for=\"edge\" attr.name=\"weight\" attr.type=\"double\"/>\n"
            + "<key id=\"d4\" for=\"edge\" attr.name=\"ok\" attr.type=\"boolean\"/>\n";

    /**
     * Vertex d carries an empty, a blank and a self-closed value, and edge a to c has a
     * self-closed ok value. These exercise how missing values are filled.
     */
    private static final String GRAPH = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<graphml xmlns=\"http://graphml.graphdrawing.org/xmlns\">\n" + KEYS
            + "<graph id=\"G\" edgedefault=\"directed\">\n"
            + "<node id=\"a\"><data key=\"d0\">Ann &amp; Bo</data><data key=\"d1\">31</data>"
            + "<data key=\"d2\">2001-02-03</data></node>\n"
            + "<node id=\"b\"><data key=\"d0\">Bob</data><data key=\"d1\">42</data>"
            + "<data key=\"d2\">1999-12-31</data></node>\n"
            + "<node id=\"c\"><data key=\"d0\">Cy</data><data key=\"d1\">7</data><data key=\"d2\">1970-01-02</data>"
            + "</node>\n<node id=\"d\"><data key=\"d0\"/><data key=\"d1\"> </data><data key=\"d2\"></data></node>\n"
            + "<edge source=\"a\" target=\"b\"><data key=\"d3\">1.5</data><data key=\"d4\">true</data></edge>\n"
            + "<edge source=\"a\" target=\"c\"><data key=\"d3\">2.5</data><data key=\"d4\"/></edge>\n"
            + "<edge source=\"c\" target=\"a\"><data key=\"d3\">3.5</data><data key=\"d4\">true</data></edge>\n"
            + "</graph>\n</graphml>\n";

    /**
     * A JSON fragment, without braces, that json() splices after format and uri. The age and
     * birthday defaults, 7 and 1970-01-02, are what vertex d ends up with in EXPECTED.
     */
    private static final String PROPS = "\"vertex_id_type\":\"string\",\"vertex_props\":["
            + "{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"age\",\"type\":\"integer\",\"default\":7},"
            + "{\"name\":\"birthday\",\"type\":\"local_date\",\"default\":\"1970-01-02\"}],"
            + "\"edge_props\":[{\"name\":\"weight\",\"type\":\"double\"},{\"name\":\"ok\",\"type\":\"boolean\"}]";

    @TempDir
    Path dir;

    private final GraphMLLoaderFacade facade = new GraphMLLoaderFacade();

    private Path write(String name, String text) throws IOException {
        return Files.writeString(dir.resolve(name), text, StandardCharsets.UTF_8);
    }

    /**
     * Paths are inserted unescaped into the JSON, so this relies on the temporary path containing
     * no quotes or backslashes.
     */
    private static String json(Path file) {
        return "{\"format\":\"graphml\",\"uri\":\"" + file + "\"," + PROPS + "}";
    }

    /** Loads the graph and describes it: per vertex key its values and its out-edges with values. */
    private static String load(Loader loader) throws LoaderException {
        PropertyMap vp = new PropertyMap();
        PropertyMap ep = new PropertyMap();
        GmGraph g = loader.loadGraphAndProperties(vp, ep, new ObjectHolder<>(), new ObjectHolder<>());
        Map<String, String> byKey = new TreeMap<>();
        // Vertex ids run from 0 to numNodes minus 1. The out-edges of v are the edge ids from
        // begin(v) up to, but not including, begin(v + 1).
        for (int v = 0; v < g.numNodes(); v++) {
            List<String> out = new ArrayList<>();
            for (long e = g.begin(v); e < g.begin(v + 1); e++) {
                out.add(g.vertexIdToKey(g.nodeIdx(e)) + "/" + ep.get("weight").GET(e) + "/" + ep.get("ok").GET(e));
            }
            // Sorting the out-edges and keying by vertex key in a TreeMap makes the text
            // independent of the order in which the loader assigns ids.
            Collections.sort(out);
            byKey.put(String.valueOf(g.vertexIdToKey(v)), vp.get("name").GET(v) + "," + vp.get("age").GET(v) + ","
                    + vp.get("birthday").GET(v) + " -> " + out);
        }
        // The vertex property map must keep the config's property order, not just the same set of
        // names.
        assertEquals(List.of("name", "age", "birthday"), new ArrayList<>(vp.keySet()));
        return g.numNodes() + " " + g.numEdges() + " " + byKey;
    }

    /**
     * Vertex d gets an empty name and the defaults 7 and 1970-01-02 for its blank age and
     * birthday. The self-closed ok of edge a to c reads as false, and "&amp;" comes back as a
     * plain ampersand.
     */
    private static final String EXPECTED = "4 3 {a=Ann & Bo,31,2001-02-03 -> [b/1.5/true, c/2.5/false], "
            + "b=Bob,42,1999-12-31 -> [], c=Cy,7,1970-01-02 -> [a/3.5/true], d=,7,1970-01-02 -> []}";

    @Test
    void loadJob() throws Exception {
        Path file = write("g.graphml", GRAPH);
        assertEquals(EXPECTED, load(FileLoader.fromJsonFile(json(file))));
        // extra data children are skipped, also where no whitespace separates the elements
        Path compact = write("compact.graphml",
                GRAPH.replace("\n", "").replace("</data></", "</data><data key=\"x\">9</data><data/></"));
        assertEquals(EXPECTED, load(FileLoader.fromJsonFile(json(compact))));
    }

    @Test
    void storeJob() throws Exception {
        Path file = write("g.graphml", GRAPH);
        Path out = dir.resolve("out.graphml");
        PropertyMap vp = new PropertyMap();
        PropertyMap ep = new PropertyMap();
        GmGraph g = FileLoader.fromJsonFile(json(file))
                .loadGraphAndProperties(vp, ep, new ObjectHolder<>(), new ObjectHolder<>());
        // The output config reuses the same property list and only the URI changes, so the stored
        // file can be reloaded with the same json() helper.
        GraphConfig outConfig = new FileGraphConfigFactory().fromJson(json(out));
        try (Storer storer = facade.getStorer(TaskContext.DEFAULT_TASK_CONTEXT, outConfig)) {
            // The last argument is false here and true in the second store. Both runs overwrite
            // out.graphml, which is then reloaded and checked.
            storer.storeGraphAndProperties(g, vp, ep, false);
        }
        assertEquals(EXPECTED, load(FileLoader.fromJsonFile(json(out))));
        // a graph without a vertex key mapping: its ids are written as keys, as quoted attributes
        g.overrideVertexKeyMapping(null);
        try (Storer storer = facade.getStorer(TaskContext.DEFAULT_TASK_CONTEXT, outConfig)) {
            storer.storeGraphAndProperties(g, vp, ep, true);
        }
        // Without a key mapping, vertices are written under their internal ids 0 to 3 in load
        // order. Switching vertex_id_type to integer in the JSON lets the reload parse those ids
        // as keys.
        assertEquals("4 3 {0=Ann & Bo,31,2001-02-03 -> [1/1.5/true, 2/2.5/false], 1=Bob,42,1999-12-31 -> [], "
                + "2=Cy,7,1970-01-02 -> [0/3.5/true], 3=,7,1970-01-02 -> []}",
                load(FileLoader.fromJsonFile(json(out).replace("id_type\":\"string", "id_type\":\"integer"))));
    }

    @Test
    void detectJob() throws Exception {
        Path file = write("g.graphml", GRAPH);
        // The attribute map given to the location, here k to v, is expected to come back unchanged
        // on the detected config.
        FileGraphLocation location = new FileGraphLocation(List.of(file.toString()), List.of(), Map.of("k", "v"));
        FileGraphConfig config;
        try (FormatDetector<FileGraphLocation> detector = facade.getFormatDetector(location)) {
            assertTrue(detector.matchesLocation());
            assertTrue(detector.matchesContents());
            config = (FileGraphConfig) detector.analyze();
        }
        assertEquals(file.toString(), config.getUri());
        assertEquals(IdType.STRING, config.getNodeKeyType());
        assertEquals(Map.of("k", "v"), config.getAttributes());
        List<String> props = new ArrayList<>();
        for (GraphPropertyConfig p : config.getVertexProps()) {
            props.add(p.getName() + ":" + p.getType());
        }
        for (GraphPropertyConfig p : config.getEdgeProps()) {
            props.add(p.getName() + ":" + p.getType());
        }
        assertEquals(List.of("name:string", "age:integer", "birthday:local_date", "weight:double", "ok:boolean"),
                props);
        // The detected config has none of the defaults from PROPS, so the blank age and birthday
        // of vertex d read as 0 and 1970-01-01 instead.
        assertEquals(EXPECTED.replace("d=,7,1970-01-02", "d=,0,1970-01-01"), load(FileLoader.fromConfig(config)));
    }

    @Test
    void errorsEndInLoaderExceptionMessages() throws Exception {
        // A graphml root without namespace or XML declaration, followed by the keys and an open
        // directed graph. Each case either edits this head or appends elements and then closes it
        // with end.
        String head = "<graphml>" + KEYS + "<graph edgedefault=\"directed\">";
        String end = "</graph></graphml>";
        // Each pair is a document and the exact tail its LoaderException message must end with.
        String[][] cases = {
            {"<html><graph edgedefault=\"directed\"/></html>", "found html"},
            {head.replace("<graph ", "<grph ") + "</grph></graphml>", "found grph"},
            {head.replace("\"age\" attr.type=\"integer", "\"age\" attr.type=\"string") + end,
                "property type string in the file does not match type integer in the config"},
            {head.replace("<key id=\"d2\"", "<desc id=\"d2\"") + end, "than node properties in the config"},
            {head.replace("integer", "int") + end, "unsupported property type int"},
            {head.replace("for=\"edge\"", "for=\"graph\"") + end, "for attribute of a key element"},
            {head.replace("attr.name=\"age", "attr.name=\"name") + end, "the node property name name is already taken"},
            {head.replace(" edgedefault=\"directed\"", "") + end, "the XML attribute edgedefault is missing"},
            {head + "<edge source=\"a\"/>" + end, "the XML attribute target is missing"},
            {head + "<node id=\"a\"><desc/></node>" + end, "expected a data element but found desc"},
            {head + "<hyperedge/>" + end, "unexpected tag hyperedge"},
            {head + "<node id=\"a\"><data key=\"d0\">x</data><data key=\"d1\">old</data></node>" + end,
                "cannot parse \"old\" as a value of type integer"},
            {head + "<node id=\"a\">" + end, "error while parsing the GraphML document"},
            {head + "<node id=\"a\"><data key=\"d0\">x</data><data key=\"d1\">5</data></node>" + end,
                "fewer node property values in the file than node properties in the config"},
            {head + "<edge source=\"a\" target=\"b\"><data key=\"d3\">1.5</data></edge>" + end,
                "fewer edge property values in the file than edge properties in the config"},
        };
        for (String[] c : cases) {
            Path file = write("bad.graphml", c[0]);
            // The html case is loaded with a config stripped of its property lists, while every
            // other case keeps PROPS.
            String config = c[0].startsWith("<html>") ? json(file).replace("," + PROPS, "") : json(file);
            LoaderException e = assertThrows(LoaderException.class, () -> load(FileLoader.fromJsonFile(config)));
            // Every message starts with the file name and a line position, whatever stage the
            // failure comes from.
            assertTrue(e.getMessage().startsWith("error in GraphML file bad.graphml at line "), e.getMessage());
            assertTrue(e.getMessage().endsWith(c[1]), e.getMessage());
        }
        // the detector: a wrong root or broken XML does not match, a bad key type fails the analysis
        for (String text : new String[] {"<html/>", "not xml", "<graphml>" + KEYS.replace("double", "dbl") + end}) {
            Path file = write("bad.graphml", text);
            FileGraphLocation location = new FileGraphLocation(List.of(file.toString()), List.of(), Map.of());
            try (FormatDetector<FileGraphLocation> detector = facade.getFormatDetector(location)) {
                // Only text with a graphml root matches on contents; a foreign root and non-XML
                // text both give false rather than an exception.
                assertEquals(text.startsWith("<graphml>"), detector.matchesContents());
                if (text.startsWith("<graphml>")) {
                    LoaderException e = assertThrows(LoaderException.class, detector::analyze);
                    // The reported position falls on the fourth line of the document, which is the
                    // line of the d3 key whose type is unsupported.
                    assertEquals("error in GraphML file bad.graphml at line 4, column 61: "
                            + "unsupported property type dbl", e.getMessage());
                }
            }
        }
        FileGraphLocation xml = new FileGraphLocation(List.of(dir.resolve("g.xml").toString()), List.of(), Map.of());
        // g.xml is never written, so matchesLocation is decided from the path alone, and a .xml
        // name is not accepted.
        assertEquals(false, facade.getFormatDetector(xml).matchesLocation());
    }
}
