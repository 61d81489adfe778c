package oracle.pgx.config;

/**
 * Base of every table config (a vertex, edge or row table): says in which format the table is
 * stored.
 */
public abstract class GraphTableConfig {

    /**
     * Returns the format of the table data.
     */
    public abstract Format getFormat();
}
