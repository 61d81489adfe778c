package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmLongProperty;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * A property of long values held in a {@link LongArray}. While a PGB file is read it also carries
 * the ids of strings in a shared dictionary.
 */
public class LongProperty extends AbstractProperty<Long> implements GmLongProperty {

    private final LongArray values;

    public LongProperty(LongArray values) {
        super(PropertyType.LONG, values.length(), values);
        this.values = values;
    }

    /**
     * Returns the backing array.
     */
    public LongArray getLongArray() {
        return values;
    }

    @Override
    public long get(long index) {
        return values.get(index);
    }

    @Override
    public Long GET(long index) {
        return values.get(index);
    }

    @Override
    long estimateSizeInBytes() {
        return size() * Long.BYTES;
    }
}
