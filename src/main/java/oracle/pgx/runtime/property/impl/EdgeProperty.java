/*
 * Exposes a LongArray of edge ids as an EDGE property; AbstractProperty takes the array as its
 * owned resource and closes it on the first close().
 */
package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmEdgeProperty;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * A property whose values are edge ids, held in a {@link LongArray}.
 */
public class EdgeProperty extends AbstractProperty<Long> implements GmEdgeProperty {

    private final LongArray values;

    public EdgeProperty(LongArray values) {
        super(PropertyType.EDGE, values.length(), values);
        this.values = values;
    }

    @Override
    public long get(long index) {
        return values.get(index);
    }

    @Override
    public Long GET(long index) {
        // Autoboxes the stored id to Long; get returns the same id without boxing.
        return values.get(index);
    }

    @Override
    long estimateSizeInBytes() {
        return size() * Long.BYTES;
    }
}
