/*
 * Exposes an IntArray of vertex ids as a VERTEX property, sized by the array length; get returns
 * the stored int as is and GET returns the same value boxed as an Integer.
 */
package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmNodeProperty;
import oracle.pgx.runtime.util.arrays.IntArray;

/**
 * A property whose values are vertex ids, held in an {@link IntArray}.
 */
public class NodeProperty extends AbstractProperty<Integer> implements GmNodeProperty {

    private final IntArray values;

    public NodeProperty(IntArray values) {
        super(PropertyType.VERTEX, values.length(), values);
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
        // Counts Integer.BYTES per element, since the values are primitive ints with no per-object
        // overhead.
        return size() * Integer.BYTES;
    }
}
