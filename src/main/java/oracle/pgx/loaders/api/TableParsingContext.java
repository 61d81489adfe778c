package oracle.pgx.loaders.api;

import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.runtime.LoaderException;

/**
 * What the parsers of a table source share: the table config and the partitioning of the source.
 * The driver calls {@link #initialize(FilterContext)} once and announces each batch of partitions
 * before reading it.
 *
 * @param <C> the type of the table config
 */
public abstract class TableParsingContext<C extends GraphTableConfig> {

    private final C tableConfig;

    protected TableParsingContext(C tableConfig) {
        this.tableConfig = tableConfig;
    }

    public C getTableConfig() {
        return tableConfig;
    }

    /**
     * Prepares the source for reading; {@code filterContext} restricts what is read and is null
     * when everything is read.
     */
    public abstract void initialize(FilterContext filterContext) throws LoaderException;

    public abstract int getNumPartitions() throws LoaderException;

    /**
     * Announces that the partitions {@code [batchStart, batchStart + batchSize)} are read next.
     */
    public abstract void initializeBatch(int batchStart, int batchSize) throws LoaderException;
}
