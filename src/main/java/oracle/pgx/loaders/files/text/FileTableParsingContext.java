/*
 * Parsing context for file tables, where each configured URI is one partition. initialize and
 * initializeBatch do nothing.
 */
package oracle.pgx.loaders.files.text;

import oracle.pgx.config.AbstractFileTableConfig;
import oracle.pgx.loaders.api.FilterContext;
import oracle.pgx.loaders.api.TableParsingContext;
import oracle.pgx.runtime.LoaderException;

public class FileTableParsingContext extends TableParsingContext<AbstractFileTableConfig> {

    public FileTableParsingContext(AbstractFileTableConfig config) {
        super(config);
    }

    public void initialize(FilterContext filterContext) throws LoaderException {

    }

    /**
     * A table config with four URIs is read as four partitions.
     */
    public int getNumPartitions() throws LoaderException {
        return getTableConfig().getUris().size();
    }

    public void initializeBatch(int batchStart, int batchSize) throws LoaderException {

    }

}
