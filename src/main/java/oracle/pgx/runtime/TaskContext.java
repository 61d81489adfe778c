package oracle.pgx.runtime;

import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * What a loader or storer runs with: the runtime configuration and the factory its arrays come
 * from.
 */
public class TaskContext {

    /**
     * A context with the default runtime configuration.
     */
    public static final TaskContext DEFAULT_TASK_CONTEXT = new TaskContext(new RuntimeConfig());

    private final RuntimeConfig runtimeConfig;
    private final DataStructureFactory dataStructureFactory;

    public TaskContext(RuntimeConfig runtimeConfig) {
        this.runtimeConfig = runtimeConfig;
        this.dataStructureFactory = new DataStructureFactory();
    }

    public RuntimeConfig getRuntimeConfig() {
        return runtimeConfig;
    }

    public DataStructureFactory getDataStructureFactory() {
        return dataStructureFactory;
    }
}
