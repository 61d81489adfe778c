package oracle.pgx.runtime;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * A graph together with its vertex and edge properties by name (in config order), its vertex
 * labels and its edge label (either may be null).
 */
public class GmGraphWithProperties implements MemoryResource {

    private final GmGraph graph;
    private final PropertyMap vertexProperties;
    private final PropertyMap edgeProperties;
    private final GmSetProperty<String> vertexLabels;
    private final GmStringProperty edgeLabel;
    private boolean closed;

    /**
     * A null property map counts as an empty one.
     */
    public GmGraphWithProperties(GmGraph graph, PropertyMap vertexProperties, PropertyMap edgeProperties,
            GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel) {
        this.graph = graph;
        this.vertexProperties = vertexProperties == null ? new PropertyMap() : vertexProperties;
        this.edgeProperties = edgeProperties == null ? new PropertyMap() : edgeProperties;
        this.vertexLabels = vertexLabels;
        this.edgeLabel = edgeLabel;
    }

    public GmGraph getGraph() {
        return graph;
    }

    public PropertyMap getVertexPropertiesWithNames() {
        return vertexProperties;
    }

    public PropertyMap getEdgePropertiesWithNames() {
        return edgeProperties;
    }

    /**
     * Returns the vertex properties in map order.
     */
    public List<GmProperty<?>> getVertexProps() {
        return new ArrayList<>(vertexProperties.values());
    }

    /**
     * Returns the edge properties in map order.
     */
    public List<GmProperty<?>> getEdgeProps() {
        return new ArrayList<>(edgeProperties.values());
    }

    public GmSetProperty<String> getVertexLabels() {
        return vertexLabels;
    }

    public GmStringProperty getEdgeLabel() {
        return edgeLabel;
    }

    /**
     * Returns the graph's vertex table with the vertex properties and labels. It is a view: closing
     * it releases nothing.
     */
    public GmVertexTableWithProperties<GmVertexTable> getMainVertexTable() {
        return new GmVertexTableWithProperties<>(graph.getMainVertexTable(), vertexProperties, vertexLabels, false);
    }

    /**
     * Returns the graph's edge table with the edge properties and label, and the main vertex table
     * with properties at both ends. It is a view: closing it releases nothing.
     */
    public GmEdgeTableWithProperties<GmEdgeTable<GmVertexTable, GmVertexTable, EdgeKeyMapping>> getMainEdgeTable() {
        GmVertexTableWithProperties<GmVertexTable> vertexTable = getMainVertexTable();
        return new GmEdgeTableWithProperties<>(vertexTable, vertexTable,
                graph.createMainEdgeTable(vertexTable.getVertexTable()), edgeProperties, edgeLabel, false);
    }

    /**
     * Releases the graph, all properties and the labels.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        for (GmProperty<?> property : vertexProperties.values()) {
            property.close();
        }
        for (GmProperty<?> property : edgeProperties.values()) {
            property.close();
        }
        if (vertexLabels != null) {
            vertexLabels.close();
        }
        if (edgeLabel != null) {
            edgeLabel.close();
        }
        graph.close();
    }
}
