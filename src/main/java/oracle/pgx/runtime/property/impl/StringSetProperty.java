package oracle.pgx.runtime.property.impl;

import java.util.Set;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * A property of string sets (such as vertex labels) in CSR form: the set of element {@code i} is
 * {@code values[begin[i], begin[i + 1])}, so {@code begin} has one entry more than there are
 * elements.
 */
public class StringSetProperty extends AbstractProperty<Set<String>> implements GmSetProperty<String> {

    private final LongArray begin;
    private final GenericArray<String> values;

    public StringSetProperty(LongArray begin, GenericArray<String> values) {
        super(PropertyType.RO_STRING_SET, csrSize(begin), begin, values);
        this.begin = begin;
        this.values = values;
    }

    public LongArray getBegin() {
        return begin;
    }

    public GenericArray<String> getValue() {
        return values;
    }

    /**
     * Returns a new pool holding every value, in the order of the values array.
     */
    public StringPool genStringPool() {
        StringPool pool = StringPool.createPoolAllStringPool();
        for (long i = 0; i < values.length(); i++) {
            String value = values.get(i);
            if (value != null) {
                pool.store(value);
            }
        }
        return pool;
    }

    /**
     * Returns the strings of the element in their stored order, as an unmodifiable set.
     */
    @Override
    public Set<String> GET(long index) {
        return csrStringSet(begin, values, index);
    }

    @Override
    long estimateSizeInBytes() {
        long bytes = begin.length() * Long.BYTES + values.length() * REFERENCE_BYTES;
        for (long i = 0; i < values.length(); i++) {
            bytes += estimateStringBytes(values.get(i));
        }
        return bytes;
    }
}
