package oracle.pgx.loaders.api;

import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * Stores a graph with its properties (and labels) in the format and place its config names.
 */
public interface Storer extends AutoCloseable {

    void storeGraphAndProperties(
            GmGraph graph,
            PropertyMap vertexProperties,
            PropertyMap edgeProperties,
            boolean overwrite) throws StorerException;

    /**
     * Also stores the vertex labels and the edge label; either may be null.
     */
    void storeGraphAndProperties(
            GmGraph graph,
            PropertyMap vertexProperties,
            PropertyMap edgeProperties,
            GmSetProperty<String> vertexLabels,
            GmStringProperty edgeLabel,
            boolean overwrite) throws StorerException;

    @Override
    void close() throws StorerException;
}
