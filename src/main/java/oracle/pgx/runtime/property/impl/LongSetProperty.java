package oracle.pgx.runtime.property.impl;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * A property of long sets in CSR form: the set of element {@code i} is
 * {@code values[begin[i], begin[i + 1])}. A PGB load uses it for string sets stored as ids into a
 * shared dictionary, until the ids are turned into strings.
 */
public class LongSetProperty extends AbstractProperty<Set<Long>> implements GmSetProperty<Long> {

    private final LongArray begin;
    private final LongArray values;

    public LongSetProperty(LongArray begin, LongArray values) {
        super(PropertyType.LONG_SET, csrSize(begin), begin, values);
        this.begin = begin;
        this.values = values;
    }

    public LongArray getBegin() {
        return begin;
    }

    public LongArray getValue() {
        return values;
    }

    /**
     * Returns the values of the element in their stored order, as an unmodifiable set.
     */
    @Override
    public Set<Long> GET(long index) {
        Set<Long> set = new LinkedHashSet<>();
        for (long i = begin.get(index); i < begin.get(index + 1); i++) {
            set.add(values.get(i));
        }
        return Collections.unmodifiableSet(set);
    }

    @Override
    long estimateSizeInBytes() {
        return (begin.length() + values.length()) * Long.BYTES;
    }
}
