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
 * A property of string sets in which every element has the same set (such as vertex labels that
 * all vertices share). It uses a fallback when it holds one set per element instead.
 */
public class SingleValueStringSetProperty extends AbstractProperty<Set<String>> implements GmSetProperty<String> {

    private final Set<String> value;
    /**
     * One set per element, set only when the property no longer has a single value; null while it
     * does. No code of this library switches a property to per-element sets.
     */
    private final StringSetProperty fallbackValues;

    /**
     * @param value the set of every element; copied
     */
    public SingleValueStringSetProperty(long size, Set<String> value) {
        this(size, value, null);
    }

    private SingleValueStringSetProperty(long size, Set<String> value, StringSetProperty fallbackValues) {
        super(PropertyType.RO_STRING_SET, size, fallbackValues);
        this.value = Collections.unmodifiableSet(new LinkedHashSet<>(value));
        this.fallbackValues = fallbackValues;
    }

    /**
     * Returns the set every element has (unmodifiable).
     */
    public Set<String> getValue() {
        return value;
    }

    /**
     * Tells whether the property holds per-element sets instead of the single value.
     */
    public boolean isUsingFallback() {
        return fallbackValues != null;
    }

    @Override
    public Set<String> GET(long index) {
        return isUsingFallback() ? fallbackValues.GET(index) : value;
    }

    /**
     * Builds the CSR form with a new (not shared) pool of the strings; this property stays open
     * and independent of the result.
     */
    public CsrPooledStringSetProperty toCsrPooledStringSetProperty() {
        LongArray begin = ARRAY_FACTORY.allocateLongArray(size() + 1, Initialize.NO_INIT);
        long total = 0;
        for (long i = 0; i < size(); i++) {
            begin.set(i, total);
            total += GET(i).size();
        }
        begin.set(size(), total);
        StringPool pool = StringPool.createPoolAllStringPool();
        GenericArray<String> values = ARRAY_FACTORY.allocateGenericArray(total, String.class, Initialize.NO_INIT);
        long next = 0;
        for (long i = 0; i < size(); i++) {
            for (String string : GET(i)) {
                values.set(next++, pool.store(string));
            }
        }
        return new CsrPooledStringSetProperty(begin, values, pool, false);
    }

    @Override
    long estimateSizeInBytes() {
        if (isUsingFallback()) {
            return fallbackValues.getSizeInBytes();
        }
        return value.size() * REFERENCE_BYTES + estimateStringBytes(value);
    }
}
