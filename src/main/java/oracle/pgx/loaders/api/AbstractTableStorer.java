package oracle.pgx.loaders.api;

import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class of the table storers. It keeps the runtime settings and the memory of the task; the
 * subclasses keep the table config in the type they need.
 */
public abstract class AbstractTableStorer implements TableStorer {

    protected static final Logger LOG = LoggerFactory.getLogger(AbstractTableStorer.class);

    protected final RuntimeConfig runtimeConfig;

    /**
     * Whether the store in progress may replace existing files; subclasses set it per store call.
     */
    protected boolean overwrite;

    private final DataStructureFactory dataStructureFactory;

    /**
     * Sets up the runtime config and the array factory, so both are available in the subclass
     * constructor.
     *
     * @param origin the task context that supplies the runtime config and the array factory
     * @param tableConfig the config of the table to store
     */
    protected AbstractTableStorer(TaskContext origin, GraphTableConfig tableConfig) {
        this.runtimeConfig = origin.getRuntimeConfig();
        this.dataStructureFactory = origin.getDataStructureFactory();
        this.overwrite = false;
    }

    protected RuntimeConfig getRuntimeConfig() {
        return runtimeConfig;
    }

    /**
     * Returns the factory for the temporary arrays of a store.
     */
    protected DataStructureFactory getDataStructureFactory() {
        return dataStructureFactory;
    }

    @Override
    public void close() throws StorerException {
        // Nothing is held at this level; storers that hold resources override this and call it.
    }
}
