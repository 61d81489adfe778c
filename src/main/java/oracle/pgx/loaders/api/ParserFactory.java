package oracle.pgx.loaders.api;

/**
 * Creates the parser of one partition of a data source; facades pass a parser constructor
 * ({@code XxxParser::new}).
 *
 * @param <C> the parsing context the parser reads its config from
 * @param <P> the parser type
 */
@FunctionalInterface
public interface ParserFactory<C, P> {

    P create(C context, int partition);
}
