/*
 * Base for loaders that read a graph from files. The static factories turn a file path, a JSON
 * string or a ready config into a loader by asking GraphIo for the facade that matches the config.
 * The constructor caches the config's property counts and rejects a config that asks for an edge
 * index or mapping when the subclass does not support edge keys. Subclasses supply the timestamp
 * that becomes the data-source version and the file format, and call empower on a built graph to
 * apply semi-sorting and reverse edges as configured.
 */
package oracle.pgx.loaders.files;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.pgx.config.AbstractFileGraphConfig;
import oracle.pgx.config.FileGraphConfigFactory;
import oracle.pgx.config.Format;
import oracle.pgx.loaders.api.AbstractLoader;
import oracle.pgx.loaders.api.GraphIo;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.vfs.VirtualFileManager;

/**
 * Abstract base class for graph loaders that load from files.
 *
 */
public abstract class FileLoader extends AbstractLoader {
    protected static final int INITIAL_NODE_NUM = 1000;
    protected static final int INITIAL_EDGE_NUM = 10000;

    protected final VirtualFileManager vfm = VirtualFileManager.getInstance();
    protected final AbstractFileGraphConfig config;

    /**
     * Read once from the config in the constructor, so the getters below return the counts as they
     * were when the loader was built.
     */
    private final int numNodeProperties;
    private final int numEdgeProperties;

    /**
     * Builds a config from the file at path, then resolves a loader as fromConfig does; I/O
     * failures while building the config propagate unchanged.
     */
    public static Loader fromFile(String path) throws IOException {
        return fromConfig(new FileGraphConfigFactory().fromFilePath(path));
    }

    public static Loader fromJsonFile(String jsonConfig) throws IOException {
        return fromConfig(new FileGraphConfigFactory().fromJson(jsonConfig));
    }

    /**
     * Uses the default task context and an empty listener list.
     */
    public static Loader fromConfig(AbstractFileGraphConfig config) {
        return fromConfig(TaskContext.DEFAULT_TASK_CONTEXT, Collections.emptyList(), config);
    }

    public static Loader fromConfig(
            TaskContext origin,
            List<GraphBuilderListener> listeners,
            AbstractFileGraphConfig config) {
        // The concrete loader is chosen by the facade GraphIo finds for this config, so callers
        // never name a loader class themselves.
        return GraphIo.findFacade(config).getLoader(origin, listeners, config);
    }

    @Override
    public String getDataSourceVersion() throws LoaderException {
        // The version is the timestamp as a decimal string, e.g. 42 becomes "42"; an IOException
        // while reading it is wrapped in a LoaderException.
        try {
            return String.valueOf(getTimestamp());
        } catch (IOException e) {
            throw new LoaderException(e);
        }
    }

    protected final Map<String, String> getAttributes() {
        return config.getAttributes();
    }

    protected abstract long getTimestamp() throws IOException;

    /**
     * Returns the file format specified in the graph configuration
     *
     * @return the file format
     */
    public abstract Format getFormat();

    public FileLoader(
            TaskContext origin,
            List<GraphBuilderListener> listeners,
            AbstractFileGraphConfig config) {
        super(origin, listeners, config);
        this.config = config;
        this.numNodeProperties = config.numNodeProperties();
        this.numEdgeProperties = config.numEdgeProperties();
        // An edge index or mapping can only be requested when the subclass supports edge keys;
        // otherwise construction fails with UnsupportedOperationException before any loading
        // starts.
        if (supportsEdgeKeys() || !createEdgeIndexOrMapping()) {
            // fine
        } else {
            // If no edge keys are to be generated, then the user is not allowed
            // to request edge mapping or an index
            throw new UnsupportedOperationException("EDGE_KEY_MAPPING_NOT_SUPPORTED");
        }
    }

    /**
     * Determines whether the file-format supports generating edge keys
     */
    protected boolean supportsEdgeKeys() {
        // Called from the FileLoader constructor, so an override runs before the subclass's own
        // fields are assigned and must not depend on them.
        return false;
    }

    protected final int getNumNodeProps() {
        return numNodeProperties;
    }

    protected final int getNumEdgeProps() {
        return numEdgeProperties;
    }

    /**
     * Semi-sorting, when enabled, runs before reverse edges are made.
     */
    protected final void empower(GmGraph g) {
        LOG.debug("Empower: Semisort: {} Create reverse edges: {}", doSemiSort, createReverseEdges);
        if (doSemiSort) {
            g.doSemiSort();
        }
        if (createReverseEdges) {
            g.makeReverseEdges();
        }
    }

    @Override
    public void close() throws LoaderException {}
}
