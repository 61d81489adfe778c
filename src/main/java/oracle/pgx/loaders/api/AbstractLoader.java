package oracle.pgx.loaders.api;

import java.util.List;

import oracle.pgx.config.AbstractFileGraphConfig;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class of the graph loaders. It keeps the listeners, the runtime settings and the memory of
 * the task, the options of the config that every loader reads, and the flags that say how the
 * loaded graph is finished (semi-sorted, with reverse edges, undirected).
 */
public abstract class AbstractLoader implements Loader {

    protected static final Logger LOG = LoggerFactory.getLogger(AbstractLoader.class);

    /**
     * Told about every vertex and edge that is added while loading.
     */
    protected final List<GraphBuilderListener> listeners;

    protected final RuntimeConfig runtimeConfig;

    /**
     * Whether the neighbours of each vertex are sorted after loading; false at first.
     */
    protected boolean doSemiSort;

    /**
     * Whether the reverse edges are built after loading; false at first.
     */
    protected boolean createReverseEdges;

    /**
     * Whether the graph is loaded as undirected; false at first.
     */
    protected boolean makeUndirected;

    private final DataStructureFactory dataStructureFactory;
    private final GraphConfig graphConfig;

    /**
     * @param origin the task context that supplies the runtime config and the array factory
     * @param listeners listeners told about every loaded vertex and edge
     * @param config the config of the graph to load
     */
    protected AbstractLoader(TaskContext origin, List<GraphBuilderListener> listeners, GraphConfig config) {
        this.listeners = listeners;
        this.runtimeConfig = origin.getRuntimeConfig();
        this.dataStructureFactory = origin.getDataStructureFactory();
        this.graphConfig = config;
        this.doSemiSort = false;
        this.createReverseEdges = false;
        this.makeUndirected = false;
    }

    /**
     * Returns the factory that allocates the arrays of the loaded graph.
     */
    protected DataStructureFactory getDataStructureFactory() {
        return dataStructureFactory;
    }

    /**
     * Returns whether the config asks for an edge id index or an edge id mapping. Always false for
     * a config that is not a file config.
     */
    protected boolean createEdgeIndexOrMapping() {
        if (!(graphConfig instanceof AbstractFileGraphConfig)) {
            return false;
        }
        AbstractFileGraphConfig fileConfig = (AbstractFileGraphConfig) graphConfig;
        return fileConfig.isCreateEdgeIdIndex() || fileConfig.isCreateEdgeIdMapping();
    }

    /**
     * Returns whether the config asks to load the vertex labels. Always false for a config that is
     * not a file config.
     */
    protected boolean loadVertexLabels() {
        return graphConfig instanceof AbstractFileGraphConfig
                && ((AbstractFileGraphConfig) graphConfig).isVertexLabelsLoadingEnabled();
    }

    /**
     * Returns whether the config asks to load the edge label. Always false for a config that is not
     * a file config.
     */
    protected boolean loadEdgeLabel() {
        return graphConfig instanceof AbstractFileGraphConfig
                && ((AbstractFileGraphConfig) graphConfig).isEdgeLabelLoadingEnabled();
    }

    /**
     * Sets whether the graph is loaded as undirected.
     */
    protected void makeUndirected(boolean makeUndirected) {
        this.makeUndirected = makeUndirected;
    }

    @Override
    public void reset() {
        // No load state is kept at this level; loaders that keep some override this.
    }
}
