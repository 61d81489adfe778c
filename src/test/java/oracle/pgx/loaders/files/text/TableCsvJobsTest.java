/*
 * Tests the CSV and two_tables table loaders and the CSV table storer on files in a JUnit
 * temporary directory. Configs are single-quoted JSON templates completed per test and read by
 * TableJobsSupport. Each loaded table is rendered as text lines, so loading, storing across
 * partitions and reloading can be compared line by line. Edge tables are loaded against vertex
 * tables that were loaded first, which is how edge endpoints are resolved to keys.
 */
package oracle.pgx.loaders.files.text;

import static oracle.pgx.loaders.files.text.TableJobsSupport.config;
import static oracle.pgx.loaders.files.text.TableJobsSupport.lines;
import static oracle.pgx.loaders.files.text.TableJobsSupport.loader;
import static oracle.pgx.loaders.files.text.TableJobsSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import oracle.pgx.config.FileTableConfig;
import oracle.pgx.loaders.api.TableStorer;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CSV and two-tables tables loaded through their facades, CSV tables stored and loaded back.
 */
class TableCsvJobsTest {

    /**
     * An unclosed JSON object; cfg() appends the URIs or storing section and the closing brace. It
     * loads persons with a header, keys from the id column and key mapping on.
     */
    private static final String PERSONS = "{'name':'persons','format':'csv','header':true,'has_keys':true,"
            + "'key_mapping_enabled':true,'id_column':'id','props':[{'name':'name','type':'string'},"
            + "{'name':'age','type':'integer'}]";
    /**
     * A complete config for cities.csv, which has no header. Each row is key, labels, pop, with
     * several labels separated by semicolons and an empty field giving no labels.
     */
    private static final String CITIES = "{'format':'csv','uris':['DIR/cities.csv'],'id_type':'string',"
            + "'has_keys':true,'label_loading_enabled':true,'props':[{'name':'pop','type':'double'}]}";
    /**
     * Also unclosed. It loads edges from persons, resolved by the who column, to cities, resolved
     * by the where column with string keys, and keeps eid as the edge key.
     */
    private static final String LIVES = "{'format':'csv','header':true,'has_keys':true,'key_mapping_enabled':true,"
            + "'loading':{'create_key_mapping':true},'id_column':'eid','source_column':'who',"
            + "'destination_column':'where','source_vertex_table':'persons','destination_vertex_table':'cities',"
            + "'destination_vertex_id_type':'string','props':[{'name':'since','type':'integer'}]";
    private static final String VISITS = "{'format':'csv','header':true,'has_keys':true,'key_mapping_enabled':true,"
            + "'id_column':'id','props':[{'name':'city','type':'string'}]";

    @TempDir
    Path dir;

    private final CsvTableLoaderFacade csv = new CsvTableLoaderFacade();

    /**
     * Closes a template by adding the rest of its fields and the final brace, then resolves DIR to
     * the temporary directory.
     */
    private FileTableConfig cfg(String base, String rest) throws Exception {
        return config(dir, base + "," + rest + "}");
    }

    private TableStorer storer(FileTableConfig config) {
        return csv.getTableStorer(TaskContext.DEFAULT_TASK_CONTEXT, config);
    }

    /**
     * Rewrites both vertex files on every call, so each test starts from the same three persons
     * and three cities. Persons come first and cities second in the returned array.
     */
    private GmVertexTableWithProperties<?>[] loadVertexTables() throws Exception {
        write(dir, "persons.csv", "id,name,age\n1,ann,30\n2,bob,40\n3,cy,50\n");
        write(dir, "cities.csv", "rome,Capital;Old,2.8\noslo,Capital,0.7\nulm,,0.1\n");
        return new GmVertexTableWithProperties<?>[] {
            loader(csv, cfg(PERSONS, "'uris':['DIR/persons.csv']")).loadVertexTable(),
            loader(csv, config(dir, CITIES)).loadVertexTable()};
    }

    @Test
    void csvTablesLoad() throws Exception {
        GmVertexTableWithProperties<?>[] vertices = loadVertexTables();
        assertEquals(List.of("1 name=ann age=30", "2 name=bob age=40", "3 name=cy age=50"), lines(vertices[0]));
        // Labels are printed through a sorted set, so "Capital;Old" shows as [Capital, Old]
        // whatever the stored order.
        assertEquals(List.of("rome pop=2.8 [Capital, Old]", "oslo pop=0.7 [Capital]", "ulm pop=0.1 []"),
                lines(vertices[1]));

        write(dir, "lives.csv", "eid,who,where,since\n7,1,rome,2001\n8,2,oslo,2002\n9,1,oslo,2003\n");
        GmEdgeTableWithProperties<?> lives =
                loader(csv, cfg(LIVES, "'uris':['DIR/lives.csv']")).loadEdgeTable(vertices[0], vertices[1]);
        // Lines are grouped by source vertex, so person 1's edges 7 and 9 come before edge 8 of
        // person 2, despite the file order.
        assertEquals(List.of("1>rome #7 since=2001", "1>oslo #9 since=2003", "2>oslo #8 since=2002"), lines(lives));

        write(dir, "visits.csv", "id,city\n10,rome\n20,oslo\n");
        GmRowTableWithProperties<?> visits = loader(csv, cfg(VISITS, "'uris':['DIR/visits.csv']")).loadRowTable();
        assertEquals(List.of("10 city=rome", "20 city=oslo"), lines(visits));
    }

    @Test
    void csvTablesStoreInPartitionsAndLoadBack() throws Exception {
        GmVertexTableWithProperties<?>[] vertices = loadVertexTables();
        // Unlike the load test, edge 9 starts at person 3 here.
        write(dir, "lives.csv", "eid,who,where,since\n7,1,rome,2001\n8,2,oslo,2002\n9,3,oslo,2003\n");
        GmEdgeTableWithProperties<?> lives =
                loader(csv, cfg(LIVES, "'uris':['DIR/lives.csv']")).loadEdgeTable(vertices[0], vertices[1]);
        write(dir, "visits.csv", "id,city\n10,rome\n20,oslo\n");
        GmRowTableWithProperties<?> visits = loader(csv, cfg(VISITS, "'uris':['DIR/visits.csv']")).loadRowTable();

        // without a base path the files are named after the first URI
        try (TableStorer storer = storer(cfg(PERSONS, "'uris':['DIR/p.csv'],'storing':{'num_partitions':2}"))) {
            storer.storeVertexTable(vertices[0], false);
        }
        // With two partitions, the first file holds the header and only the first row. Only the
        // reload of both files below shows that the other rows were stored as well.
        assertEquals(List.of("id,name,age", "1,ann,30"), Files.readAllLines(dir.resolve("p_0.vertices.csv")));
        // With a base path, partitions are named base_i plus the edge extension, giving l_0.txt
        // and l_1.txt, which the reload below reads.
        try (TableStorer storer = storer(cfg(LIVES, "'storing':{'base_path':'DIR/l','num_partitions':2,"
                + "'edge_extension':'txt'}"))) {
            storer.storeEdgeTable(lives, false);
        }
        try (TableStorer storer = storer(cfg(VISITS, "'uris':['DIR/v.csv']"))) {
            storer.storeRowTable(visits, false);
        }

        // Loading both partition files back must give the same keys, properties and order as the
        // table that was stored.
        GmVertexTableWithProperties<?> persons =
                loader(csv, cfg(PERSONS, "'uris':['DIR/p_0.vertices.csv','DIR/p_1.vertices.csv']")).loadVertexTable();
        assertEquals(lines(vertices[0]), lines(persons));
        assertEquals(lines(lives), lines(loader(csv, cfg(LIVES, "'uris':['DIR/l_0.txt','DIR/l_1.txt']"))
                .loadEdgeTable(persons, vertices[1])));
        assertEquals(lines(visits), lines(loader(csv, cfg(VISITS, "'uris':['DIR/v.csv']")).loadRowTable()));

        // without key mapping the keys are not stored
        FileTableConfig keysOff = config(dir, "{'format':'csv','uris':['DIR/k.csv'],'has_keys':true,"
                + "'props':[{'name':'name','type':'string'},{'name':'age','type':'integer'}]}");
        try (TableStorer storer = storer(keysOff)) {
            storer.storeVertexTable(vertices[0], false);
        }
        // This config has no header and no key mapping, so each line holds only the property
        // values.
        assertEquals(List.of("ann,30", "bob,40", "cy,50"), Files.readAllLines(dir.resolve("k.csv")));
    }

    @Test
    void twoTablesLoad() throws Exception {
        TwoTablesHeterogeneousTableLoaderFacade twoTables = new TwoTablesHeterogeneousTableLoaderFacade();
        // The comment line and the blank line are skipped. The quoted name is one value, and the
        // second column is read as the vertex label.
        write(dir, "v.txt", "# persons\n1 Person \"ann lee\" 30\n2 Robot bob 40\n\n3 Person cy 50\n");
        GmVertexTableWithProperties<?> persons = loader(twoTables, config(dir, "{'format':'two_tables',"
                + "'uris':['DIR/v.txt'],'has_keys':true,'label_loading_enabled':true,"
                + "'props':[{'name':'name','type':'string'},{'name':'age','type':'integer'}]}")).loadVertexTable();
        assertEquals(List.of("1 name=ann lee age=30 [Person]", "2 name=bob age=40 [Robot]",
                "3 name=cy age=50 [Person]"), lines(persons));

        write(dir, "e1.txt", "1 2 knows 0.5\n2 3 likes 1.5\n");
        write(dir, "e2.txt", "1 3 knows 2\n");
        GmEdgeTableWithProperties<?> edges = loader(twoTables, config(dir, "{'format':'two_tables',"
                + "'uris':['DIR/e1.txt','DIR/e2.txt'],'has_keys':true,'label_loading_enabled':true,"
                + "'props':[{'name':'w','type':'double'}]}")).loadEdgeTable(persons, persons);
        // Edge keys 0, 1 and 2 follow file order across e1.txt and then e2.txt, so the only edge
        // from e2.txt gets #2.
        assertEquals(List.of("1>2 #0 w=0.5 knows", "1>3 #2 w=2.0 knows", "2>3 #1 w=1.5 likes"), lines(edges));

        write(dir, "r.txt", "10,rome,1\n20,oslo,2\n");
        // Sets a comma separator in place of the spaces of the other two_tables files, and uses
        // long row keys.
        GmRowTableWithProperties<?> rows = loader(twoTables, config(dir, "{'format':'two_tables',"
                + "'uris':['DIR/r.txt'],'separator':',','has_keys':true,'id_type':'long',"
                + "'props':[{'name':'city','type':'string'},{'name':'n','type':'long'}]}")).loadRowTable();
        assertEquals(List.of("10 city=rome n=1", "20 city=oslo n=2"), lines(rows));
    }

    @Test
    void malformedLinesInStrictModeFailWithTheirMessage() throws Exception {
        GmVertexTableWithProperties<?>[] vertices = loadVertexTables();
        TwoTablesHeterogeneousTableLoaderFacade twoTables = new TwoTablesHeterogeneousTableLoaderFacade();
        // Shared config fragment that turns on strict mode; the props fragment closes the object.
        String strict = "'has_keys':true,'loading':{'strict_mode':true},'uris':['DIR/bad.txt'],";
        String props = "'props':[{'name':'name','type':'string'},{'name':'age','type':'integer'}]}";

        write(dir, "bad.txt", "1 ann 30\n2 bob x\n");
        LoaderException e = assertThrows(LoaderException.class, () -> loader(twoTables,
                config(dir, "{'format':'two_tables'," + strict + props)).loadVertexTable());
        // The two_tables error reports the line of the bad value but prints the offset as "?".
        assertTrue(e.getMessage().endsWith("bad.txt at line 2, offset ?: cannot parse \"x\" as a value of type integer"),
                e.getMessage());

        write(dir, "bad.txt", "1,rome\n2,paris\n");
        // A header-less CSV edge config without columns reads each line as source key and
        // destination key. The first line resolves, and the second fails because paris is not
        // among the cities.
        e = assertThrows(LoaderException.class, () -> loader(csv, config(dir, "{'format':'csv'," + strict
                + "'destination_vertex_id_type':'string'}")).loadEdgeTable(vertices[0], vertices[1]));
        assertTrue(e.getMessage().endsWith("the edge endpoint paris is not a known vertex"), e.getMessage());
    }
}
