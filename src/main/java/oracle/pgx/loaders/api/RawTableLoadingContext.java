package oracle.pgx.loaders.api;

import java.util.List;

import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * What a table loader that reads its source directly (without parsers) needs: the table config,
 * the builder listeners and the runtime settings and memory of the task.
 */
public class RawTableLoadingContext {

    private final TaskContext origin;
    private final List<GraphBuilderListener> listeners;
    private final GraphTableConfig tableConfig;

    /**
     * @param origin the task context that supplies the runtime config and the array factory
     * @param listeners listeners told about every loaded vertex, edge or row
     * @param tableConfig the config of the table to load
     */
    public RawTableLoadingContext(
            TaskContext origin,
            List<GraphBuilderListener> listeners,
            GraphTableConfig tableConfig) {
        this.origin = origin;
        this.listeners = listeners;
        this.tableConfig = tableConfig;
    }

    public GraphTableConfig getTableConfig() {
        return tableConfig;
    }

    public List<GraphBuilderListener> getListeners() {
        return listeners;
    }

    public RuntimeConfig getRuntimeConfig() {
        return origin.getRuntimeConfig();
    }

    public DataStructureFactory getDataStructureFactory() {
        return origin.getDataStructureFactory();
    }
}
