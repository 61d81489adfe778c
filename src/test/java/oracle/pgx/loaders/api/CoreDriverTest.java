package oracle.pgx.loaders.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import oracle.pgx.common.ObjectHolder;
import oracle.pgx.loaders.files.FileLoader;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.property.PropertyMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreDriverTest {

    @TempDir
    Path dir;

    private static GmGraph load(String json, PropertyMap vertexProps, PropertyMap edgeProps) throws Exception {
        return FileLoader.fromJsonFile(json).loadGraphAndProperties(vertexProps, edgeProps, new ObjectHolder<>(),
                new ObjectHolder<>());
    }

    private String edgeList(String name, String text, boolean strict) throws Exception {
        Path file = text == null ? dir.resolve(name) : Files.writeString(dir.resolve(name), text);
        return "{\"format\": \"edge_list\", \"uri\": \"" + file + "\", \"loading\": {\"strict_mode\": " + strict
                + "}, \"vertex_props\": [{\"name\": \"w\", \"type\": \"double\"}],"
                + " \"edge_props\": [{\"name\": \"c\", \"type\": \"string\"}]}";
    }

    private String message(String json) {
        return assertThrows(LoaderException.class, () -> load(json, new PropertyMap(), new PropertyMap()))
                .getMessage();
    }

    @Test
    void loadsEdgeListFileEndToEnd() throws Exception {
        PropertyMap vertexProps = new PropertyMap();
        PropertyMap edgeProps = new PropertyMap();
        GmGraph g = load(edgeList("g.txt", "# comment\n1 * 0.5\n1 2 \"a b\"\n2 3 c\n3 1 d\n\n3 * 1.5\n1 3 e\n", true),
                vertexProps, edgeProps);
        StringBuilder text = new StringBuilder();
        for (int v = 0; v < g.numNodes(); v++) {
            text.append(g.vertexIdToKey(v)).append(':').append(vertexProps.get("w").GET(v));
            for (long e = g.begin(v); e < g.begin(v + 1); e++) {
                text.append(' ').append(g.vertexIdToKey(g.nodeIdx(e))).append('/').append(edgeProps.get("c").GET(e));
            }
            text.append(';');
        }
        assertEquals(4, g.numEdges());
        assertEquals("1:0.5 2/a b 3/e;2:0.0 3/c;3:1.5 1/d;", text.toString());
    }

    @Test
    void driverErrorsNameFileAndLine() throws Exception {
        Path missing = dir.resolve("missing.txt");
        String json = edgeList("missing.txt", null, false);
        assertEquals("cannot read the file " + missing, message(json));
        assertThrows(LoaderException.class, () -> FileLoader.fromJsonFile(json).getDataSourceVersion());

        String duplicate = "1 * 0.5\n1 2 x\n1 * 2\n";
        assertEquals(2, load(edgeList("d.txt", duplicate, false), new PropertyMap(), new PropertyMap()).numNodes());
        assertEquals("error in file " + dir.resolve("d.txt") + " at line 3, offset 1: a vertex with key 1 is already defined",
                message(edgeList("d.txt", duplicate, true)));
        assertEquals("error in file " + dir.resolve("k.txt") + " at line 2, offset 1: For input string: \"x\"",
                message(edgeList("k.txt", "1 * 0.5\n1 x y\n", true)));
        assertEquals("error in file " + dir.resolve("v.txt") + " at line 1, offset ?: cannot parse \"zz\" as a value of type double",
                message(edgeList("v.txt", "1 * zz\n", true)));

        // separated parsers: in strict mode an edge must join vertices read before
        Path vertices = Files.writeString(dir.resolve("g.opv"), "1,%20,,,,\n");
        Path edges = Files.writeString(dir.resolve("g.ope"), "0,1,2,,%20,,,,\n");
        assertEquals("error in file " + edges + " at line 1, offset ?: the edge endpoint 2 is not a known vertex",
                message("{\"format\": \"flat_file\", \"vertex_uris\": [\"" + vertices + "\"], \"edge_uris\": [\"" + edges
                        + "\"], \"loading\": {\"strict_mode\": true}}"));
    }
}
