package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.string.IndexedStringPool;
import oracle.pgx.runtime.util.arrays.DynamicallySizedIntArray;

/**
 * A property of strings held as indices into an {@link IndexedStringPool}; a negative index
 * (-1) stands for null.
 */
public class IndexedPooledStringProperty extends AbstractProperty<String> implements GmStringProperty {

    private final DynamicallySizedIntArray ids;
    private final IndexedStringPool pool;

    public IndexedPooledStringProperty(DynamicallySizedIntArray ids, IndexedStringPool pool) {
        super(PropertyType.STRING, ids.length(), ids);
        this.ids = ids;
        this.pool = pool;
    }

    @Override
    public String get(long index) {
        int id = ids.get(index);
        return id < 0 ? null : pool.get(id);
    }

    @Override
    public String GET(long index) {
        return get(index);
    }

    /**
     * At most 4 bytes per index, plus the pool's strings.
     */
    @Override
    long estimateSizeInBytes() {
        long bytes = size() * Integer.BYTES;
        for (int i = 0; i < pool.size(); i++) {
            bytes += estimateStringBytes(pool.get(i));
        }
        return bytes;
    }
}
