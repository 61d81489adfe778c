package oracle.pgx.runtime.property;

/**
 * A property whose values are vertex ids.
 */
public interface GmNodeProperty extends GmProperty<Integer> {

    int get(long index);
}
