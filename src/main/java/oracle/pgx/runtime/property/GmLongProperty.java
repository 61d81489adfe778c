package oracle.pgx.runtime.property;

/**
 * A property of long values.
 */
public interface GmLongProperty extends GmProperty<Long> {

    long get(long index);
}
