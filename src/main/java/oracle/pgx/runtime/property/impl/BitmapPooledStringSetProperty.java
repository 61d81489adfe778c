package oracle.pgx.runtime.property.impl;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * A property of string sets over a small {@link StringPool}: each element has a bit set over the
 * pool's strings, in the pool's iteration order (bit {@code k} = the {@code k}-th string), stored
 * in a fixed number of 64-bit words per element. Built by
 * {@link CsrPooledStringSetProperty#toBitmapPooledStringSetProperty()}.
 */
public class BitmapPooledStringSetProperty extends AbstractProperty<Set<String>> implements GmSetProperty<String> {

    private final String[] strings;
    private final LongArray bits;
    private final int wordsPerElement;
    private final StringPool pool;
    private final boolean sharedPool;

    /**
     * @param strings the pool's strings in iteration order
     * @param bits {@code wordsPerElement(strings.length)} words per element
     */
    BitmapPooledStringSetProperty(long size, String[] strings, LongArray bits, StringPool pool, boolean sharedPool) {
        super(PropertyType.RO_STRING_SET, size, bits);
        this.strings = strings;
        this.bits = bits;
        this.wordsPerElement = wordsPerElement(strings.length);
        this.pool = pool;
        this.sharedPool = sharedPool;
    }

    /**
     * Tells whether the bitmap form of a CSR set property with the given begin length (elements +
     * 1) and pool size takes no more memory than the CSR begin array alone. That holds for every
     * pool of at most 64 strings (one word per element).
     */
    public static boolean preferBitmapOverCsr(long beginLength, int poolSize) {
        long numElements = Math.max(0, beginLength - 1);
        return numElements * wordsPerElement(poolSize) <= beginLength;
    }

    /**
     * Number of 64-bit words per element for a pool of the given size (at least 1).
     */
    static int wordsPerElement(int poolSize) {
        return Math.max(1, (poolSize + Long.SIZE - 1) / Long.SIZE);
    }

    /**
     * Returns the element's strings in pool order, as an unmodifiable set.
     */
    @Override
    public Set<String> GET(long index) {
        Set<String> set = new LinkedHashSet<>();
        for (int w = 0; w < wordsPerElement; w++) {
            long word = bits.get(index * wordsPerElement + w);
            while (word != 0) {
                int bit = Long.numberOfTrailingZeros(word);
                set.add(strings[w * Long.SIZE + bit]);
                word &= word - 1;
            }
        }
        return Collections.unmodifiableSet(set);
    }

    /**
     * Builds the CSR form with the same sets and pool, each set in pool order; this property stays
     * open and independent of the result.
     */
    public CsrPooledStringSetProperty toCsrPooledStringSetProperty() {
        LongArray begin = ARRAY_FACTORY.allocateLongArray(size() + 1, Initialize.NO_INIT);
        long total = 0;
        for (long i = 0; i < size(); i++) {
            begin.set(i, total);
            for (int w = 0; w < wordsPerElement; w++) {
                total += Long.bitCount(bits.get(i * wordsPerElement + w));
            }
        }
        begin.set(size(), total);
        GenericArray<String> values = ARRAY_FACTORY.allocateGenericArray(total, String.class, Initialize.NO_INIT);
        long next = 0;
        for (long i = 0; i < size(); i++) {
            for (String string : GET(i)) {
                values.set(next++, string);
            }
        }
        return new CsrPooledStringSetProperty(begin, values, pool, sharedPool);
    }

    /**
     * The bit words, plus the pool's strings unless the pool is shared.
     */
    @Override
    long estimateSizeInBytes() {
        long bytes = bits.length() * Long.BYTES + strings.length * REFERENCE_BYTES;
        if (!sharedPool) {
            bytes += estimateStringBytes(pool);
        }
        return bytes;
    }
}
