/*
 * Writes entity tables as CSV by passing each partition range, together with the table's named
 * properties, to a CsvStoringContext built once from the table config. The whole-table vertex,
 * edge and row entry points all throw UnsupportedOperationException.
 */
package oracle.pgx.loaders.files.text;

import java.io.BufferedWriter;
import java.io.IOException;

import oracle.pgx.config.FileTableConfig;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEntityTableWithProperties;
import oracle.pgx.runtime.GmRowTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

public class CsvTableStorer extends FileTableStorer {

    /**
     * Built in the constructor from the same table config given to the superclass, and shared by
     * every partition this storer writes.
     */
    private final CsvStoringContext storingContext;

    public CsvTableStorer(TaskContext origin, FileTableConfig tableConfig) {
        super(origin, tableConfig);
        storingContext = new CsvStoringContext(tableConfig);
    }

    protected void storeVertexTable(GmVertexTable vertexTable,
            PropertyMap vertexProperties, GmSetProperty<String> vertexLabels) {
        throw new UnsupportedOperationException();
    }

    protected void storeEdgeTable(GmEdgeTable edgeTable,
            GmVertexTable sourceVertexTable, GmVertexTable destinationVertexTable, PropertyMap edgeProperties,
            GmStringProperty edgeLabel) {
        throw new UnsupportedOperationException();
    }

    protected void storeRowTable(GmRowTable rowTable, PropertyMap rowProperties) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void storeTablePartition(GmEntityTableWithProperties<?> table, BufferedWriter writer,
            long partitionStart, long partitionEnd) throws IOException {
        // The null is passed in the argument position after the range, and only the named
        // properties of the table are written.
        storingContext
                .storeTablePartition(table, writer, partitionStart, partitionEnd, null, table.getPropertiesWithNames());
    }
}
