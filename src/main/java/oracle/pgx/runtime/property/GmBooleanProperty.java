package oracle.pgx.runtime.property;

/**
 * A property of boolean values.
 */
public interface GmBooleanProperty extends GmProperty<Boolean> {

    boolean get(long index);
}
