package oracle.pgx.config;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Config of a graph in the TWO_TABLES format: a vertex table and an edge table, named by
 * {@code "vertex_uris"} and {@code "edge_uris"}.
 */
public class TwoTablesTextGraphConfig extends AbstractFileGraphConfig {

    @JsonProperty("datastore")
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_VALUES)
    private TwoTablesDatastore datastore = TwoTablesDatastore.FILE;

    TwoTablesTextGraphConfig() {
        format = Format.TWO_TABLES;
    }

    /**
     * Returns where the two tables are kept (default FILE).
     */
    public TwoTablesDatastore getDatastore() {
        return datastore;
    }
}
