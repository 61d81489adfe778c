package oracle.pgx.config;

/**
 * Config of a vertex, edge or row table in files (formats CSV, FLAT_FILE, TWO_TABLES, PGB), read
 * by Jackson: {@code new ObjectMapper().readValue(json, FileTableConfig.class)}.
 */
public class FileTableConfig extends AbstractFileTableConfig {

    FileTableConfig() {
    }
}
