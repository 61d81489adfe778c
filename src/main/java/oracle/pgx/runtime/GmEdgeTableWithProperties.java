package oracle.pgx.runtime;

import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * An edge table with its source and destination vertex tables (with properties), its edge
 * properties and its edge label (null when there is none).
 *
 * @param <T> the type of the edge table
 */
public class GmEdgeTableWithProperties<T extends GmEdgeTable<?, ?, ?>> extends GmEntityTableWithProperties<T> {

    private final GmVertexTableWithProperties<?> sourceTable;
    private final GmVertexTableWithProperties<?> destinationTable;
    private final GmStringProperty edgeLabel;

    public GmEdgeTableWithProperties(GmVertexTableWithProperties<?> sourceTable,
            GmVertexTableWithProperties<?> destinationTable, T edgeTable, PropertyMap edgeProperties,
            GmStringProperty edgeLabel) {
        this(sourceTable, destinationTable, edgeTable, edgeProperties, edgeLabel, true);
    }

    GmEdgeTableWithProperties(GmVertexTableWithProperties<?> sourceTable,
            GmVertexTableWithProperties<?> destinationTable, T edgeTable, PropertyMap edgeProperties,
            GmStringProperty edgeLabel, boolean ownsData) {
        super(edgeTable, edgeProperties, ownsData);
        this.sourceTable = sourceTable;
        this.destinationTable = destinationTable;
        this.edgeLabel = edgeLabel;
    }

    public T getEdgeTable() {
        return getEntityTable();
    }

    public GmVertexTableWithProperties<?> getSourceTable() {
        return sourceTable;
    }

    public GmVertexTableWithProperties<?> getDestinationTable() {
        return destinationTable;
    }

    public PropertyMap getEdgePropertiesWithNames() {
        return getPropertiesWithNames();
    }

    public GmStringProperty getEdgeLabel() {
        return edgeLabel;
    }

    /**
     * Releases the edge label; the source and destination tables are owned elsewhere.
     */
    @Override
    protected void closeOwnParts() {
        if (edgeLabel != null) {
            edgeLabel.close();
        }
    }
}
