package oracle.pgx.runtime.property;

/**
 * A property of int values.
 */
public interface GmIntegerProperty extends GmProperty<Integer> {

    int get(long index);
}
