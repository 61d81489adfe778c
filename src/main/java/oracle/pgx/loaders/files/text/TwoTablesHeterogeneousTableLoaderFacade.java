/*
 * Builds table loaders for the two-tables format. The config is wrapped in a file parsing context,
 * which, together with the task, the listeners and a constructor reference to
 * TwoTablesHeterogeneousParser, forms the loading context that PgxTableLoader runs.
 */
package oracle.pgx.loaders.files.text;

import java.util.List;

import oracle.pgx.config.AbstractFileTableConfig;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.loaders.AbstractTableLoaderFacade;
import oracle.pgx.loaders.api.TableLoadingContext;
import oracle.pgx.loaders.api.heterogeneous.PgxTableLoader;
import oracle.pgx.loaders.api.heterogeneous.TableLoader;
import oracle.pgx.loaders.files.text.parsers.TwoTablesHeterogeneousParser;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

public class TwoTablesHeterogeneousTableLoaderFacade extends AbstractTableLoaderFacade {

    @Override
    protected Format getFormat() {
        return Format.TWO_TABLES;
    }

    @Override
    public TableLoader getTableLoader(TaskContext origin, List<GraphBuilderListener> listeners, GraphTableConfig config) {
        assert matches(config);

        // The cast relies only on the asserted match; with assertions off, a config that is not an
        // AbstractFileTableConfig throws ClassCastException here.
        FileTableParsingContext parsingContext = new FileTableParsingContext((AbstractFileTableConfig) config);
        TableLoadingContext loadingContext =
            new TableLoadingContext(origin, listeners, parsingContext, TwoTablesHeterogeneousParser::new);
        return new PgxTableLoader(loadingContext);
    }
}
