package oracle.pgx.config;

/**
 * Graph and table file formats. Written in lower case in JSON configs ({@code "format": "edge_list"}).
 */
public enum Format {
    ADJ_LIST,
    EDGE_LIST,
    CSV,
    FLAT_FILE,
    TWO_TABLES,
    GRAPHML,
    PGB;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
