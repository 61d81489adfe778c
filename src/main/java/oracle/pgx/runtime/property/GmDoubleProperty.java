package oracle.pgx.runtime.property;

/**
 * A property of double values.
 */
public interface GmDoubleProperty extends GmProperty<Double> {

    double get(long index);
}
