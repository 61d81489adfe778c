package oracle.pgx.runtime.property;

/**
 * A property whose values are edge ids.
 */
public interface GmEdgeProperty extends GmProperty<Long> {

    long get(long index);
}
