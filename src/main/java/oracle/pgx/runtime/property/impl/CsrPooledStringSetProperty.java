package oracle.pgx.runtime.property.impl;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * A property of string sets in CSR form (see {@link StringSetProperty}) whose strings are the
 * canonical instances of a {@link StringPool}. A shared pool is one that other properties use too.
 */
public class CsrPooledStringSetProperty extends AbstractProperty<Set<String>> implements GmSetProperty<String> {

    private final LongArray begin;
    private final GenericArray<String> values;
    private final StringPool pool;
    private final boolean sharedPool;

    public CsrPooledStringSetProperty(LongArray begin, GenericArray<String> values, StringPool pool, boolean sharedPool) {
        super(PropertyType.RO_STRING_SET, csrSize(begin), begin, values);
        this.begin = begin;
        this.values = values;
        this.pool = pool;
        this.sharedPool = sharedPool;
    }

    public LongArray getBegin() {
        return begin;
    }

    public GenericArray<String> getValue() {
        return values;
    }

    public StringPool getPool() {
        return pool;
    }

    public boolean hasSharedPool() {
        return sharedPool;
    }

    /**
     * Returns the strings of the element in their stored order, as an unmodifiable set.
     */
    @Override
    public Set<String> GET(long index) {
        return csrStringSet(begin, values, index);
    }

    /**
     * Builds the bitmap form with the same sets and pool; this property stays open and independent
     * of the result.
     *
     * @throws IllegalStateException if a value is not in the pool
     */
    public BitmapPooledStringSetProperty toBitmapPooledStringSetProperty() {
        List<String> strings = new ArrayList<>(pool.size());
        Object2IntMap<String> positions = new Object2IntOpenHashMap<>(pool.size());
        positions.defaultReturnValue(-1);
        for (String string : pool) {
            positions.put(string, strings.size());
            strings.add(string);
        }
        int wordsPerElement = BitmapPooledStringSetProperty.wordsPerElement(strings.size());
        LongArray bits = ARRAY_FACTORY.allocateLongArray(size() * wordsPerElement, Initialize.ZERO_INIT);
        for (long i = 0; i < size(); i++) {
            for (long j = begin.get(i); j < begin.get(i + 1); j++) {
                String value = values.get(j);
                int position = positions.getInt(value);
                if (position < 0) {
                    bits.close();
                    throw new IllegalStateException(ErrorMessages.getMessage("STRING_NOT_IN_POOL", value));
                }
                long word = i * wordsPerElement + position / Long.SIZE;
                bits.set(word, bits.get(word) | (1L << (position % Long.SIZE)));
            }
        }
        return new BitmapPooledStringSetProperty(size(), strings.toArray(new String[0]), bits, pool, sharedPool);
    }

    /**
     * The offsets and references, plus the pool's strings unless the pool is shared.
     */
    @Override
    long estimateSizeInBytes() {
        long bytes = begin.length() * Long.BYTES + values.length() * REFERENCE_BYTES;
        if (!sharedPool) {
            bytes += estimateStringBytes(pool);
        }
        return bytes;
    }
}
