package oracle.pgx.loaders.api;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class of the graph storers. It keeps the runtime settings and the memory of the task; the
 * subclasses keep the config in the type they need.
 */
public abstract class AbstractStorer implements Storer {

    protected static final Logger LOG = LoggerFactory.getLogger(AbstractStorer.class);

    protected final RuntimeConfig runtimeConfig;

    private final DataStructureFactory dataStructureFactory;

    /**
     * Sets up the runtime config and the array factory, so both are available in the subclass
     * constructor.
     *
     * @param origin the task context that supplies the runtime config and the array factory
     * @param config the config of the graph to store
     */
    protected AbstractStorer(TaskContext origin, GraphConfig config) {
        this.runtimeConfig = origin.getRuntimeConfig();
        this.dataStructureFactory = origin.getDataStructureFactory();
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
