/*
 * Exposes a BooleanArray as a BOOLEAN property whose element count is the array length;
 * AbstractProperty owns the array and closes it on the first close().
 */
package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmBooleanProperty;
import oracle.pgx.runtime.util.arrays.BooleanArray;

/**
 * A property of boolean values held in a {@link BooleanArray}.
 */
public class BooleanProperty extends AbstractProperty<Boolean> implements GmBooleanProperty {

    private final BooleanArray values;

    public BooleanProperty(BooleanArray values) {
        super(PropertyType.BOOLEAN, values.length(), values);
        this.values = values;
    }

    @Override
    public boolean get(long index) {
        return values.get(index);
    }

    @Override
    public Boolean GET(long index) {
        // Boxes the same stored value that get returns, for callers that only see GmProperty.
        return values.get(index);
    }

    @Override
    long estimateSizeInBytes() {
        // one byte per value
        return size();
    }
}
