/*
 * Exposes a DoubleArray as a DOUBLE property; the array goes to AbstractProperty, which keeps its
 * length as size() and closes it on the first close().
 */
package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.util.arrays.DoubleArray;

/**
 * A property of double values held in a {@link DoubleArray}.
 */
public class DoubleProperty extends AbstractProperty<Double> implements GmDoubleProperty {

    private final DoubleArray values;

    public DoubleProperty(DoubleArray values) {
        super(PropertyType.DOUBLE, values.length(), values);
        this.values = values;
    }

    @Override
    public double get(long index) {
        return values.get(index);
    }

    @Override
    public Double GET(long index) {
        return values.get(index);
    }

    @Override
    long estimateSizeInBytes() {
        // Eight bytes per value, so 1,000 values estimate 8,000 bytes; getSizeInBytes reports 0
        // once closed.
        return size() * Double.BYTES;
    }
}
