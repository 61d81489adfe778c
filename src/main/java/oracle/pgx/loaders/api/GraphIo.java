package oracle.pgx.loaders.api;

import java.util.List;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.loaders.AbstractLoaderFacade;
import oracle.pgx.loaders.files.binary.PgbLoaderFacade;
import oracle.pgx.loaders.files.text.AdjListLoaderFacade;
import oracle.pgx.loaders.files.text.CsvLoaderFacade;
import oracle.pgx.loaders.files.text.EdgeListLoaderFacade;
import oracle.pgx.loaders.files.text.FlatFileLoaderFacade;
import oracle.pgx.loaders.files.text.GraphMLLoaderFacade;
import oracle.pgx.loaders.files.text.TwoTablesTextLoaderFacade;

/**
 * Finds the facade that loads and stores the graph a config describes.
 */
public final class GraphIo {

    /**
     * One instance of each graph facade; facades keep no state, so they are shared.
     */
    private static final List<AbstractLoaderFacade> FACADES = List.of(
            new EdgeListLoaderFacade(),
            new AdjListLoaderFacade(),
            new CsvLoaderFacade(),
            new FlatFileLoaderFacade(),
            new TwoTablesTextLoaderFacade(),
            new GraphMLLoaderFacade(),
            new PgbLoaderFacade());

    private GraphIo() {
    }

    /**
     * Returns the facade that {@link AbstractLoaderFacade#matches(GraphConfig) matches} the config.
     *
     * @param config the graph config, not null
     * @return the facade, not null
     * @throws IllegalArgumentException if no facade handles the config's format
     */
    public static AbstractLoaderFacade findFacade(GraphConfig config) {
        for (AbstractLoaderFacade facade : FACADES) {
            if (facade.matches(config)) {
                return facade;
            }
        }
        throw new IllegalArgumentException(
                ErrorMessages.getMessage("NO_FACADE_FOR_FORMAT", config.getFormat()));
    }
}
