package oracle.pgx.runtime.property;

/**
 * A property of float values.
 */
public interface GmFloatProperty extends GmProperty<Float> {

    float get(long index);
}
