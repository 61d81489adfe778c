package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.util.arrays.GenericArray;

/**
 * A property of strings whose values are the canonical instances of a {@link StringPool}; a value
 * may be null. A shared pool is one that other properties use too (stored once as a shared
 * dictionary).
 */
public class PooledStringProperty extends AbstractProperty<String> implements GmStringProperty {

    private final GenericArray<String> values;
    private final StringPool pool;
    private final boolean sharedPool;

    public PooledStringProperty(GenericArray<String> values, StringPool pool) {
        this(values, pool, false);
    }

    public PooledStringProperty(GenericArray<String> values, StringPool pool, boolean sharedPool) {
        super(PropertyType.STRING, values.length(), values);
        this.values = values;
        this.pool = pool;
        this.sharedPool = sharedPool;
    }

    public StringPool getPool() {
        return pool;
    }

    public boolean hasSharedPool() {
        return sharedPool;
    }

    @Override
    public String get(long index) {
        return values.get(index);
    }

    @Override
    public String GET(long index) {
        return values.get(index);
    }

    /**
     * The references, plus the pool's strings unless the pool is shared.
     */
    @Override
    long estimateSizeInBytes() {
        long bytes = size() * REFERENCE_BYTES;
        if (!sharedPool) {
            bytes += estimateStringBytes(pool);
        }
        return bytes;
    }
}
