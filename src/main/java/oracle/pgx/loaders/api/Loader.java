package oracle.pgx.loaders.api;

import oracle.pgx.common.ObjectHolder;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * Loads a graph with its properties and labels from a data source.
 */
public interface Loader extends AutoCloseable {

    /**
     * Loads the graph. The vertex and edge properties are put into the given maps in the order of
     * the config; the vertex labels and the edge label are set into the holders when the config
     * asks for them, else the holders stay empty.
     */
    GmGraph loadGraphAndProperties(
            PropertyMap vertexProperties,
            PropertyMap edgeProperties,
            ObjectHolder<GmSetProperty<String>> vertexLabels,
            ObjectHolder<GmStringProperty> edgeLabel) throws LoaderException;

    /**
     * Returns a text that changes when the data source changes (for files, the modification time).
     */
    String getDataSourceVersion() throws LoaderException;

    /**
     * Forgets the state a previous load left, so the loader can load again.
     */
    void reset();

    @Override
    void close() throws LoaderException;
}
