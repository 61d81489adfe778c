package oracle.pgx.common.types;

/**
 * Type of the keys of vertices, edges and rows.
 */
public enum IdType {
    INTEGER,
    LONG,
    STRING;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
