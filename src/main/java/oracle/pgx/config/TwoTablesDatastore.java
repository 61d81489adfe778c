package oracle.pgx.config;

/**
 * Where the two tables of a two-tables graph are kept. Written in lower case in JSON configs
 * ({@code "datastore": "file"}).
 */
public enum TwoTablesDatastore {
    FILE;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
