/*
 * Exposes a FloatArray as a FLOAT property; the array's length becomes size() and AbstractProperty
 * closes the array on the first close().
 */
package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmFloatProperty;
import oracle.pgx.runtime.util.arrays.FloatArray;

/**
 * A property of float values held in a {@link FloatArray}.
 */
public class FloatProperty extends AbstractProperty<Float> implements GmFloatProperty {

    private final FloatArray values;

    public FloatProperty(FloatArray values) {
        super(PropertyType.FLOAT, values.length(), values);
        this.values = values;
    }

    @Override
    public float get(long index) {
        return values.get(index);
    }

    @Override
    public Float GET(long index) {
        // Boxes the same value that get returns.
        return values.get(index);
    }

    @Override
    long estimateSizeInBytes() {
        // Four bytes per value, so 250 values estimate 1,000 bytes.
        return size() * Float.BYTES;
    }
}
