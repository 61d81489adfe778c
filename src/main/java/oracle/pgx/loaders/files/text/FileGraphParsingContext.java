/*
 * Parsing context for file-based graphs: the number of vertex and edge partitions equals the
 * number of vertex and edge URIs in the config. The initialize hooks do nothing.
 */
package oracle.pgx.loaders.files.text;

import oracle.pgx.config.AbstractFileGraphConfig;
import oracle.pgx.loaders.api.FilterContext;
import oracle.pgx.loaders.api.GraphParsingContext;
import oracle.pgx.runtime.LoaderException;

public class FileGraphParsingContext extends GraphParsingContext<AbstractFileGraphConfig> {

    public FileGraphParsingContext(AbstractFileGraphConfig config) {
        super(config);
    }

    public void initialize(FilterContext filterContext) throws LoaderException {

    }

    /**
     * Each configured vertex file counts as one partition, so a config with three vertex URIs
     * yields three.
     */
    public int getNumVertexPartitions() throws LoaderException {
        return getGraphConfig().getVertexUris().size();
    }

    public int getNumEdgePartitions() throws LoaderException {
        return getGraphConfig().getEdgeUris().size();
    }

    public void initializeVertexBatch(int batchStart, int batchSize) throws LoaderException {

    }

    public void initializeEdgeBatch(int batchStart, int batchSize) throws LoaderException {

    }

}
