package oracle.pgx.loaders;

import java.util.List;

import javax.annotation.Nullable;

import oracle.pgx.config.Format;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.loaders.api.FormatDetector;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.loaders.api.Storer;
import oracle.pgx.loaders.location.GraphLocation;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

/**
 * Entry point of one graph format: tells whether a config is in this format and creates the
 * loader, the storer and the format detector for it.
 */
public abstract class AbstractLoaderFacade {

    /**
     * Returns whether this facade handles the config: by default, whether the config's format is
     * this facade's format.
     *
     * @param config the graph config, not null
     */
    public boolean matches(GraphConfig config) {
        return config.getFormat() == getFormat();
    }

    /**
     * Returns the format this facade handles.
     */
    protected abstract Format getFormat();

    /**
     * Creates a loader for a config this facade {@link #matches(GraphConfig) matches}.
     */
    public abstract Loader getLoader(
            TaskContext origin,
            List<GraphBuilderListener> listeners,
            GraphConfig config);

    /**
     * Creates a storer for a config this facade {@link #matches(GraphConfig) matches}.
     */
    public abstract Storer getStorer(TaskContext origin, GraphConfig config);

    /**
     * Creates a detector of this format for the location, or returns null when this format cannot
     * be detected at such a location.
     */
    @Nullable
    public abstract FormatDetector<? extends GraphLocation> getFormatDetector(GraphLocation location);
}
