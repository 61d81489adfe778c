/*
 * Supplies the GraphML pieces to the shared facade base: it reports the GraphML format and builds
 * a GraphMLLoader or GraphMLStorer from a config cast to FileGraphConfig. It offers a format
 * detector only for file locations. The asserts are the only check before each cast, so with
 * assertions disabled a config of another class fails with a ClassCastException.
 */
package oracle.pgx.loaders.files.text;

import java.util.List;

import javax.annotation.Nullable;

import oracle.pgx.config.FileGraphConfig;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.loaders.AbstractLoaderFacade;
import oracle.pgx.loaders.api.FormatDetector;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.loaders.api.Storer;
import oracle.pgx.loaders.location.FileGraphLocation;
import oracle.pgx.loaders.location.GraphLocation;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

/**
 * Implements {@link LoaderFacade} for GraphML files.
 */

public class GraphMLLoaderFacade extends AbstractLoaderFacade {

    @Override
    protected Format getFormat() {
        return Format.GRAPHML;
    }

    @Override
    public Loader getLoader(TaskContext origin, List<GraphBuilderListener> listeners, GraphConfig config) {
        assert (matches(config));
        return new GraphMLLoader(origin, listeners, (FileGraphConfig) config);
    }

    @Override
    public Storer getStorer(TaskContext origin, GraphConfig config) {
        assert (matches(config));
        return new GraphMLStorer(origin, (FileGraphConfig) config);
    }

    @Override
    @Nullable
    public FormatDetector<FileGraphLocation> getFormatDetector(GraphLocation location) {
        // Any other kind of location yields null, as the @Nullable marks, so callers must handle a
        // missing detector.
        if (location instanceof FileGraphLocation) {
            return new GraphMLFormatDetector((FileGraphLocation) location);
        }
        return null;
    }

}
