/*
 * Wires the file-backed variant of the two-tables format into the loader framework, with file
 * locations counting as this datastore. Loading goes through PgxLoader with a
 * FileGraphParsingContext and a TwoTablesTextParser factory, storing goes through
 * TwoTablesTextStorer, and no format detector is offered.
 */
package oracle.pgx.loaders.files.text;

import java.util.List;

import javax.annotation.Nullable;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.AbstractFileGraphConfig;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.TwoTablesDatastore;
import oracle.pgx.config.TwoTablesTextGraphConfig;
import oracle.pgx.loaders.AbstractTwoTablesLoaderFacade;
import oracle.pgx.loaders.api.FormatDetector;
import oracle.pgx.loaders.api.GraphLoadingContext;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.loaders.api.PgxLoader;
import oracle.pgx.loaders.api.Storer;
import oracle.pgx.loaders.files.text.parsers.TwoTablesTextParser;
import oracle.pgx.loaders.location.FileGraphLocation;
import oracle.pgx.loaders.location.GraphLocation;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

/**
 * Implementation of {@link LoaderFacade} for text files in two tables format.
 */
public class TwoTablesTextLoaderFacade extends AbstractTwoTablesLoaderFacade {

    @Override
    protected TwoTablesDatastore getDatastore() {
        return TwoTablesDatastore.FILE;
    }

    @Override
    protected boolean matchesDatastoreType(GraphLocation location) {
        return location instanceof FileGraphLocation;
    }

    @Override
    public Loader getLoader(TaskContext origin, List<GraphBuilderListener> listeners, GraphConfig config) {
        assert (matches(config));

        // Unlike the assert above, this check runs even with assertions disabled. A config of the
        // wrong class therefore gets an IllegalArgumentException naming its class and the FILE
        // datastore, rather than a ClassCastException at the cast below.
        if (!(config instanceof TwoTablesTextGraphConfig)) {
            String errorMessage =
                    ErrorMessages.getMessage("INVALID_DATASTORE", config.getClass().getSimpleName(), getDatastore());
            throw new IllegalArgumentException(errorMessage);
        }

        FileGraphParsingContext parsingContext = new FileGraphParsingContext((AbstractFileGraphConfig) config);
        GraphLoadingContext loadingContext =
            new GraphLoadingContext(origin, listeners, parsingContext, TwoTablesTextParser::new);
        return new PgxLoader(loadingContext);
    }

    @Override
    public Storer getStorer(TaskContext origin, GraphConfig config) {
        assert (matches(config));

        // The storer takes the config without a cast, unlike the loader path.
        return new TwoTablesTextStorer(origin, config);
    }

    @Override
    @Nullable
    public FormatDetector<FileGraphLocation> getFormatDetector(GraphLocation location) {
        // Returns null for every location, file locations included, so callers never get a
        // detector for this format.
        return null;
    }

}
