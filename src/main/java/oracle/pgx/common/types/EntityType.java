package oracle.pgx.common.types;

/**
 * Kind of entity a property or a table belongs to.
 */
public enum EntityType {
    VERTEX,
    EDGE,
    ROW;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
