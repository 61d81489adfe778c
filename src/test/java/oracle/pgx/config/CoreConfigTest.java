/*
 * Exercises graph configs read from JSON. One test loads an edge list through a JSON config file
 * and stores it again using the storing section of the same config. The other checks the messages
 * for malformed configs. A config parsed separately by FileGraphConfigFactory picks the storer
 * through GraphIo.findFacade, and the stored file is compared line by line.
 */
package oracle.pgx.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.pgx.common.ObjectHolder;
import oracle.pgx.loaders.api.GraphIo;
import oracle.pgx.loaders.api.Storer;
import oracle.pgx.loaders.files.FileLoader;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.PropertyMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreConfigTest {

    @TempDir
    Path dir;

    @Test
    void jsonConfigReachesParserAndStorer() throws Exception {
        // With header true, the first row is skipped. A row with * in the target column declares
        // vertex 5000000000 with age 30 and nick bob. The last row is an edge to vertex 9, which
        // no row declares, carrying the since date.
        Files.writeString(dir.resolve("in.csv"), "src,dst,value\n5000000000,*,30,\"bob\"\n5000000000,9,2020-05-06\n");
        // DIR placeholders become the temporary directory, so input and output land there.
        // base_path out with extension el names the stored file out.el.
        Path json = Files.writeString(dir.resolve("g.json"), ("{\"format\": \"EDGE_LIST\", \"uris\": [\"DIR/in.csv\"],"
                + " \"separator\": \",\", \"header\": true, \"vertex_id_type\": \"long\", \"vertex_props\": ["
                + "{\"name\": \"age\", \"type\": \"Integer\", \"default\": 7}, {\"name\": \"nick\", \"type\": \"string\","
                + " \"default\": \"none\"}], \"edge_props\": [{\"name\": \"since\", \"type\": \"local_date\"}],"
                + " \"storing\": {\"base_path\": \"DIR/out\", \"vertex_extension\": \"el\", \"separator\": \";\"}}")
                .replace("DIR", dir.toString()));
        PropertyMap vertexProps = new PropertyMap();
        PropertyMap edgeProps = new PropertyMap();
        GmGraph graph = FileLoader.fromFile(json.toString())
                .loadGraphAndProperties(vertexProps, edgeProps, new ObjectHolder<>(), new ObjectHolder<>());

        AbstractFileGraphConfig config = new FileGraphConfigFactory().fromFilePath(json.toString());
        try (Storer storer = GraphIo.findFacade(config).getStorer(TaskContext.DEFAULT_TASK_CONTEXT, config)) {
            storer.storeGraphAndProperties(graph, vertexProps, edgeProps, false);
        }
        // Vertex 9 gets the defaults 7 and none because no row gave it values. Lines use the
        // storing separator, and the local_date edge value is written in quotes.
        assertEquals("# Directed graph (each unordered pair of vertices is saved once)\n# Nodes: 2 Edges: 1\n"
                + "# FromNodeId;ToNodeId\n5000000000;*;30;\"bob\"\n9;*;7;\"none\"\n5000000000;9;\"2020-05-06\"",
                String.join("\n", Files.readAllLines(dir.resolve("out.el"))));
    }

    @Test
    void badConfigsAreRefusedWithClearErrors() throws Exception {
        // Every unknown-format and missing-format message ends with this list of format names.
        String formats = "known formats: [adj_list, edge_list, csv, flat_file, two_tables, graphml, pgb]";
        // Each case pairs a config with the start of its expected message; only the prefix is
        // checked. The cases are an unknown format, no format, and an unknown type name at
        // vertex_props[1]. They also cover a misspelled key, an unknown compression scheme and
        // truncated JSON.
        String[][] cases = {
            {"{\"format\": \"csvx\"}", "unknown format \"csvx\" in the graph config; " + formats},
            {"{\"uri\": \"g.txt\"}", "the graph config names no format; " + formats},
            {"{\"format\": \"edge_list\", \"vertex_props\": [{\"name\": \"a\", \"type\": \"long\"}, {\"name\": \"b\","
                    + " \"type\": \"int\"}]}", "invalid graph config entry vertex_props[1].type: "},
            {"{\"format\": \"csv\", \"seperator\": \",\"}", "invalid graph config entry seperator: "},
            {"{\"format\": \"csv\", \"storing\": {\"compression_scheme\": \"zip\"}}",
                "invalid graph config entry storing.compression_scheme: "},
            {"{\"format\": \"csv\",", "invalid graph config: "},
        };
        for (String[] c : cases) {
            String message = assertThrows(IOException.class, () -> new FileGraphConfigFactory().fromJson(c[0]))
                    .getMessage();
            assertTrue(message.startsWith(c[1]), message);
        }
        // a default that is not a value of its type is refused when loading
        Path file = Files.writeString(dir.resolve("g.txt"), "1 2\n");
        String json = "{\"format\": \"edge_list\", \"uri\": \"" + file
                + "\", \"vertex_props\": [{\"name\": \"a\", \"type\": \"integer\", \"default\": \"x\"}]}";
        // The message joins the config entry name with the PropertyType parse message for the
        // default value.
        assertEquals("invalid graph config entry default: cannot parse \"x\" as a value of type integer",
                assertThrows(LoaderException.class, () -> FileLoader.fromJsonFile(json)
                        .loadGraphAndProperties(new PropertyMap(), new PropertyMap(), new ObjectHolder<>(),
                                new ObjectHolder<>())).getMessage());
    }
}
