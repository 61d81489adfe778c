/*
 * Shared static helpers for the table job tests. They cover reading a FileTableConfig from
 * single-quoted JSON with a directory placeholder, writing input files, getting a TableLoader from
 * a facade, and rendering a loaded vertex, edge or row table as comparable text lines. The lines
 * method dispatches on the table's type and uses values to append every property of an element in
 * the map's iteration order.
 */
package oracle.pgx.loaders.files.text;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.pgx.config.FileTableConfig;
import oracle.pgx.loaders.AbstractTableLoaderFacade;
import oracle.pgx.loaders.api.heterogeneous.TableLoader;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmEntityTableWithProperties;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.GmProperty;

/**
 * Load/store boilerplate of the table job tests: configs from JSON, files, a table as text lines.
 */
public final class TableJobsSupport {

    private TableJobsSupport() {
    }

    /**
     * Reads a table config from JSON written with single quotes; DIR stands for {@code dir}.
     */
    public static FileTableConfig config(Path dir, String json) throws IOException {
        // Both replacements are plain text, so any DIR or single quote anywhere in the JSON,
        // values included, is rewritten too.
        String text = json.replace('\'', '"').replace("DIR", dir.toString());
        return new ObjectMapper().readValue(text, FileTableConfig.class);
    }

    public static void write(Path dir, String name, String text) throws IOException {
        // Files.writeString without a charset writes UTF-8 and replaces an existing file.
        Files.writeString(dir.resolve(name), text);
    }

    public static TableLoader loader(AbstractTableLoaderFacade facade, FileTableConfig config) {
        // Each call passes a new empty list to the facade, so no state is shared between loaders.
        return facade.getTableLoader(TaskContext.DEFAULT_TASK_CONTEXT, new ArrayList<>(), config);
    }

    /**
     * One line per element: vertex "key props [labels]", edge "src>dst #key props label" (by
     * source), row "key props".
     */
    public static List<String> lines(GmEntityTableWithProperties<?> table) {
        List<String> lines = new ArrayList<>();
        if (table instanceof GmEdgeTableWithProperties) {
            GmEdgeTableWithProperties<?> edges = (GmEdgeTableWithProperties<?>) table;
            GmEdgeTable<?, ?, ?> et = edges.getEdgeTable();
            for (int v = 0; v < et.getSourceTable().numVertices(); v++) {
                // The edges of source vertex v occupy the ids from begin(v) up to, but not
                // including, begin(v + 1), so edges come out grouped by source.
                for (long e = et.begin(v); e < et.begin(v + 1); e++) {
                    String line = et.getSourceTable().idToKey(v) + ">" + et.getDestinationTable().idToKey(et.nodeIdx(e))
                            + " #" + et.edgeId2LongKey(e) + values(table, e);
                    // A null edge label property leaves the line without a label, as happens when
                    // label loading is off.
                    lines.add(edges.getEdgeLabel() == null ? line : line + " " + edges.getEdgeLabel().GET(e));
                }
            }
        } else if (table instanceof GmVertexTableWithProperties) {
            GmVertexTableWithProperties<?> vertices = (GmVertexTableWithProperties<?>) table;
            for (int v = 0; v < vertices.getVertexTable().numVertices(); v++) {
                String line = vertices.getVertexTable().idToKey(v) + values(table, v);
                lines.add(vertices.getVertexLabels() == null
                        ? line : line + " " + new TreeSet<>(vertices.getVertexLabels().GET(v)));
            }
        } else {
            // Any table that is neither an edge nor a vertex table is cast to a row table, and
            // rows are walked by their long ids.
            GmRowTableWithProperties<?> rows = (GmRowTableWithProperties<?>) table;
            for (long r = 0; r < rows.getRowTable().numRows(); r++) {
                lines.add(rows.getRowTable().idToKey(r) + values(table, r));
            }
        }
        return lines;
    }

    private static String values(GmEntityTableWithProperties<?> table, long id) {
        StringBuilder builder = new StringBuilder();
        // Properties follow the iteration order of getPropertiesWithNames, which the expected
        // lines take to be config order.
        for (Map.Entry<String, GmProperty<?>> property : table.getPropertiesWithNames().entrySet()) {
            builder.append(' ').append(property.getKey()).append('=').append(property.getValue().GET(id));
        }
        return builder.toString();
    }
}
