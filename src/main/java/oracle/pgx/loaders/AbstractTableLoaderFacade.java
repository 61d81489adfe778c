package oracle.pgx.loaders;

import java.util.List;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.loaders.api.TableStorer;
import oracle.pgx.loaders.api.heterogeneous.TableLoader;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

/**
 * Entry point of one table format: tells whether a table config is in this format and creates the
 * table loader and, where the format has one, the table storer.
 */
public abstract class AbstractTableLoaderFacade {

    /**
     * Returns whether the table config's format is this facade's format.
     *
     * @param config the table config, not null
     */
    public boolean matches(GraphTableConfig config) {
        return config.getFormat() == getFormat();
    }

    /**
     * Returns the format this facade handles.
     */
    protected abstract Format getFormat();

    /**
     * Creates a table loader for a config this facade {@link #matches(GraphTableConfig) matches}.
     */
    public abstract TableLoader getTableLoader(
            TaskContext origin,
            List<GraphBuilderListener> listeners,
            GraphTableConfig config);

    /**
     * Creates a table storer for a config this facade matches. Formats that can store tables
     * override this; here it fails.
     *
     * @throws UnsupportedOperationException always, naming the format
     */
    public TableStorer getTableStorer(TaskContext origin, GraphTableConfig config) {
        throw new UnsupportedOperationException(
                ErrorMessages.getMessage("TABLE_STORING_NOT_SUPPORTED", getFormat()));
    }
}
