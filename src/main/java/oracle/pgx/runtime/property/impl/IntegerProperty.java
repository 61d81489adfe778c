/*
 * Exposes an IntArray as an INTEGER property; AbstractProperty keeps the array length as size()
 * and closes the array on the first close().
 */
package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmIntegerProperty;
import oracle.pgx.runtime.util.arrays.IntArray;

/**
 * A property of int values held in an {@link IntArray}.
 */
public class IntegerProperty extends AbstractProperty<Integer> implements GmIntegerProperty {

    private final IntArray values;

    public IntegerProperty(IntArray values) {
        super(PropertyType.INTEGER, values.length(), values);
        this.values = values;
    }

    @Override
    public int get(long index) {
        return values.get(index);
    }

    @Override
    public Integer GET(long index) {
        return values.get(index);
    }

    @Override
    long estimateSizeInBytes() {
        // Four bytes per value, so 1,000 values estimate 4,000 bytes; getSizeInBytes reports 0
        // after close.
        return size() * Integer.BYTES;
    }
}
