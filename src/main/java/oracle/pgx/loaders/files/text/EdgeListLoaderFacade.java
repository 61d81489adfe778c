/*
 * Supplies the edge-list format's loader and storer. The loader wraps a file parsing context and
 * the EdgeListParser constructor in a GraphLoadingContext for a PgxLoader, the storer is an
 * EdgeListStorer, and no format detector is offered.
 */
package oracle.pgx.loaders.files.text;

import java.util.List;

import javax.annotation.Nullable;

import oracle.pgx.config.AbstractFileGraphConfig;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.loaders.AbstractLoaderFacade;
import oracle.pgx.loaders.api.FormatDetector;
import oracle.pgx.loaders.api.GraphLoadingContext;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.loaders.api.PgxLoader;
import oracle.pgx.loaders.api.Storer;
import oracle.pgx.loaders.files.text.parsers.EdgeListParser;
import oracle.pgx.loaders.location.FileGraphLocation;
import oracle.pgx.loaders.location.GraphLocation;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

public class EdgeListLoaderFacade extends AbstractLoaderFacade {

    protected Format getFormat() {
        return Format.EDGE_LIST;
    }

    public Loader getLoader(
            TaskContext origin,
            List<GraphBuilderListener> listeners,
            GraphConfig config) {
        // Callers must pass a config this facade matches, because the next line casts it to a file
        // graph config.
        assert matches(config);
        FileGraphParsingContext parsingContext = new FileGraphParsingContext((AbstractFileGraphConfig) config);
        // The parser is handed over as a constructor reference rather than as an instance.
        GraphLoadingContext loadingContext = new GraphLoadingContext(origin, listeners, parsingContext,
                EdgeListParser::new);
        return new PgxLoader(loadingContext);
    }

    public Storer getStorer(TaskContext origin, GraphConfig config) {
        assert matches(config);
        return new EdgeListStorer(origin, config);
    }

    @Nullable
    public FormatDetector<FileGraphLocation> getFormatDetector(GraphLocation location) {
        // Null for every location, as the @Nullable annotation allows.
        return null;
    }
}
