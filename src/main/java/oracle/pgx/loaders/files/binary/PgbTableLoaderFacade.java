/*
 * Hooks the PGB format into the generic table facade: getFormat reports PGB, loaders wrap the
 * config in a RawTableLoadingContext, and storers take the config as a file table config.
 */
package oracle.pgx.loaders.files.binary;

import java.util.List;

import oracle.pgx.config.FileTableConfig;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.loaders.AbstractTableLoaderFacade;
import oracle.pgx.loaders.api.RawTableLoadingContext;
import oracle.pgx.loaders.api.TableStorer;
import oracle.pgx.loaders.api.heterogeneous.TableLoader;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

/**
 * Facade for loading and storing (sub-)PGB tables.
 */
public class PgbTableLoaderFacade extends AbstractTableLoaderFacade {

    @Override
    protected Format getFormat() {
        return Format.PGB;
    }

    @Override
    public TableLoader getTableLoader(TaskContext origin, List<GraphBuilderListener> listeners,
            GraphTableConfig config) {
        assert matches(config);
        RawTableLoadingContext loadingContext = new RawTableLoadingContext(origin, listeners, config);
        return new PgbTableLoader(loadingContext);
    }

    @Override
    public TableStorer getTableStorer(TaskContext origin, GraphTableConfig config) {
        assert matches(config);
        // The assertion runs only when assertions are enabled, and a config that is not a
        // FileTableConfig fails here with a ClassCastException.
        return new PgbTableStorer(origin, (FileTableConfig) config);
    }
}
