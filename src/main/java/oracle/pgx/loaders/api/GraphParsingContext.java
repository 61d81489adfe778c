package oracle.pgx.loaders.api;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.runtime.LoaderException;

/**
 * What the parsers of a graph source share: the graph config and the partitioning of the source.
 * The driver calls {@link #initialize(FilterContext)} once, then asks for the number of vertex and
 * edge partitions and announces each batch of partitions before reading it.
 *
 * @param <C> the type of the graph config
 */
public abstract class GraphParsingContext<C extends GraphConfig> {

    private final C graphConfig;

    protected GraphParsingContext(C graphConfig) {
        this.graphConfig = graphConfig;
    }

    public C getGraphConfig() {
        return graphConfig;
    }

    /**
     * Prepares the source for reading; {@code filterContext} restricts what is read and is null
     * when everything is read.
     */
    public abstract void initialize(FilterContext filterContext) throws LoaderException;

    public abstract int getNumVertexPartitions() throws LoaderException;

    public abstract int getNumEdgePartitions() throws LoaderException;

    /**
     * Announces that the vertex partitions {@code [batchStart, batchStart + batchSize)} are read
     * next.
     */
    public abstract void initializeVertexBatch(int batchStart, int batchSize) throws LoaderException;

    /**
     * Announces that the edge partitions {@code [batchStart, batchStart + batchSize)} are read
     * next.
     */
    public abstract void initializeEdgeBatch(int batchStart, int batchSize) throws LoaderException;
}
