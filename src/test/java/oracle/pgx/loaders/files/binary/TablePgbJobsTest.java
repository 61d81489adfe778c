/*
 * Stores vertex, edge and row tables in PGB through PgbTableLoaderFacade and loads them back
 * through the same facade. The two_tables text facade loads the source tables from small text
 * files, using the config, write, loader and lines helpers of TableJobsSupport. Each table is
 * stored with its own TableStorer, closed before loading. The checks compare rendered lines, a
 * shared single label set, a file read as the wrong table kind, and the errors for stored tables
 * without labels.
 */
package oracle.pgx.loaders.files.binary;

import static oracle.pgx.loaders.files.text.TableJobsSupport.config;
import static oracle.pgx.loaders.files.text.TableJobsSupport.lines;
import static oracle.pgx.loaders.files.text.TableJobsSupport.loader;
import static oracle.pgx.loaders.files.text.TableJobsSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.FileTableConfig;
import oracle.pgx.loaders.api.TableStorer;
import oracle.pgx.loaders.files.text.TwoTablesHeterogeneousTableLoaderFacade;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.impl.SingleValueStringSetProperty;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PGB tables stored and loaded back through the PGB table facade; tables come from text files.
 */
class TablePgbJobsTest {

    /**
     * Property lists in the quoted-key form the config helper takes. They are shared by the text
     * and PGB vertex configs so both describe the same columns.
     */
    private static final String VERTEX_PROPS = "'props':[{'name':'name','type':'string'},"
            + "{'name':'age','type':'integer'},{'name':'born','type':'local_date'}]";
    private static final String ROW_PROPS = "'props':[{'name':'city','type':'string'},{'name':'n','type':'long'}]";

    @TempDir
    Path dir;

    /**
     * pgb both writes and reads the stored tables, while text only reads the source files.
     */
    private final PgbTableLoaderFacade pgb = new PgbTableLoaderFacade();
    private final TwoTablesHeterogeneousTableLoaderFacade text = new TwoTablesHeterogeneousTableLoaderFacade();

    /**
     * The file name comes from the table name under DIR, which the config helper receives together
     * with dir; keys and key mapping are on.
     */
    private FileTableConfig pgbConfig(String name, String rest) throws Exception {
        return config(dir, "{'name':'" + name + "','format':'pgb','uris':['DIR/" + name + ".pgb'],"
                + "'has_keys':true,'key_mapping_enabled':true," + rest + "}");
    }

    private TableStorer storer(FileTableConfig config) {
        return pgb.getTableStorer(TaskContext.DEFAULT_TASK_CONTEXT, config);
    }

    /**
     * With labels true, each line carries a label after the key, before name, age and born.
     */
    private GmVertexTableWithProperties<?> textVertices(String lines, boolean labels) throws Exception {
        write(dir, "v.txt", lines);
        return loader(text, config(dir, "{'format':'two_tables','uris':['DIR/v.txt'],'has_keys':true,"
                + "'label_loading_enabled':" + labels + "," + VERTEX_PROPS + "}")).loadVertexTable();
    }

    @Test
    void pgbTablesStoreAndLoadBack() throws Exception {
        GmVertexTableWithProperties<?> persons = textVertices(
                "1 Person ann 30 2020-01-02\n2 Robot bob 40 2021-03-04\n3 Person cy 50 2022-05-06\n", true);
        // Edge lines are source, target, label and weight, and both ends refer to the persons
        // table.
        write(dir, "e.txt", "1 2 knows 0.5\n2 3 likes 1.5\n1 3 knows 2\n");
        GmEdgeTableWithProperties<?> knows = loader(text, config(dir, "{'format':'two_tables','uris':['DIR/e.txt'],"
                + "'has_keys':true,'label_loading_enabled':true,'props':[{'name':'w','type':'double'}]}"))
                .loadEdgeTable(persons, persons);
        write(dir, "r.txt", "10 rome 1\n20 oslo 2\n");
        GmRowTableWithProperties<?> cities = loader(text, config(dir, "{'format':'two_tables','uris':['DIR/r.txt'],"
                + "'has_keys':true,'id_type':'long'," + ROW_PROPS + "}")).loadRowTable();

        // The PGB configs repeat the property lists of the text configs.
        FileTableConfig vertexConfig = pgbConfig("persons", "'label_loading_enabled':true," + VERTEX_PROPS);
        FileTableConfig edgeConfig =
                pgbConfig("knows", "'label_loading_enabled':true,'props':[{'name':'w','type':'double'}]");
        FileTableConfig rowConfig = pgbConfig("cities", "'id_type':'long'," + ROW_PROPS);
        // Each storer is closed before the next table is stored and before anything is loaded.
        try (TableStorer storer = storer(vertexConfig)) {
            storer.storeVertexTable(persons, false);
        }
        try (TableStorer storer = storer(edgeConfig)) {
            storer.storeEdgeTable(knows, false);
        }
        try (TableStorer storer = storer(rowConfig)) {
            storer.storeRowTable(cities, false);
        }

        // the stored tables stay readable
        List<String> expected = List.of("1 name=ann age=30 born=2020-01-02 [Person]",
                "2 name=bob age=40 born=2021-03-04 [Robot]", "3 name=cy age=50 born=2022-05-06 [Person]");
        assertEquals(expected, lines(persons));
        GmVertexTableWithProperties<?> loaded = loader(pgb, vertexConfig).loadVertexTable();
        assertEquals(expected, lines(loaded));
        // Loaded edges come out grouped by source, then target, while #n keeps text-file order: 1
        // 3 was the third line, so it is #2.
        assertEquals(List.of("1>2 #0 w=0.5 knows", "1>3 #2 w=2.0 knows", "2>3 #1 w=1.5 likes"),
                lines(loader(pgb, edgeConfig).loadEdgeTable(loaded, loaded)));
        assertEquals(List.of("10 city=rome n=1", "20 city=oslo n=2"), lines(loader(pgb, rowConfig).loadRowTable()));

        // one label set shared by every vertex, with a non-ASCII label
        FileTableConfig cafeConfig = pgbConfig("cafe", "'label_loading_enabled':true," + VERTEX_PROPS);
        try (TableStorer storer = storer(cafeConfig)) {
            // Reuses the persons vertices and properties but replaces the labels with one set
            // {Café} for all 3 vertices.
            storer.storeVertexTable(new GmVertexTableWithProperties<>(persons.getVertexTable(),
                    persons.getVertexPropertiesWithNames(), new SingleValueStringSetProperty(3, Set.of("Café"))), false);
        }
        // Only the bracketed label part of each expected line changes.
        assertEquals(expected.stream().map(l -> l.replaceAll("\\[.*]", "[Café]")).collect(Collectors.toList()),
                lines(loader(pgb, cafeConfig).loadVertexTable()));

        // The cities file holds a row table, so reading it as a vertex table fails with the type
        // mismatch message built from arguments 0 and 1.
        LoaderException e = assertThrows(LoaderException.class, () -> loader(pgb, rowConfig).loadVertexTable());
        assertEquals(ErrorMessages.getMessage("PGB_TABLE_TYPE_MISMATCH", 0, 1), e.getMessage());
    }

    @Test
    void pgbTablesWithoutLabelsFailToLoad() throws Exception {
        // The config omits label_loading_enabled, and the table is stored from text loaded with
        // labels off.
        FileTableConfig config = pgbConfig("plain", VERTEX_PROPS);
        GmVertexTableWithProperties<?> vertices = textVertices("1 ann 30 2020-01-02\n2 bob 40 2021-03-04\n", false);
        write(dir, "e.txt", "1 2\n");
        FileTableConfig edgeConfig = pgbConfig("edges", "'props':[]");
        try (TableStorer storer = storer(config)) {
            storer.storeVertexTable(vertices, false);
        }
        try (TableStorer storer = storer(edgeConfig)) {
            // The edge table also carries no labels, and both its ends are the unlabeled vertices.
            storer.storeEdgeTable(loader(text, config(dir, "{'format':'two_tables','uris':['DIR/e.txt'],"
                    + "'has_keys':true}")).loadEdgeTable(vertices, vertices), false);
        }
        // Loading fails on the missing labels, with messages that name the table kind and the
        // table name.
        LoaderException e = assertThrows(LoaderException.class, () -> loader(pgb, config).loadVertexTable());
        assertEquals(ErrorMessages.getMessage("MISSING_LABEL_IN_TABLE", "vertex", "plain"), e.getMessage());
        e = assertThrows(LoaderException.class, () -> loader(pgb, edgeConfig).loadEdgeTable(vertices, vertices));
        assertEquals(ErrorMessages.getMessage("MISSING_LABEL_IN_TABLE", "edge", "edges"), e.getMessage());
    }
}
