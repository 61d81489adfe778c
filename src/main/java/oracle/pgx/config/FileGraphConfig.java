package oracle.pgx.config;

/**
 * Config of a graph in files of one of the formats ADJ_LIST, EDGE_LIST, CSV, FLAT_FILE, GRAPHML
 * or PGB. Read from JSON by {@link FileGraphConfigFactory} or made by {@link FileGraphConfigBuilder}.
 */
public class FileGraphConfig extends AbstractFileGraphConfig {

    FileGraphConfig() {
    }
}
