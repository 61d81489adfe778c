package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.util.arrays.GenericArray;

/**
 * A property of strings in which every element has the same value (null allowed, for example an
 * edge label that no edge has). It uses a fallback when it holds one value per element instead.
 */
public class SingleValueStringProperty extends AbstractProperty<String> implements GmStringProperty {

    private final String value;
    /**
     * One value per element, set only when the property no longer has a single value; null while
     * it does. No code of this library switches a property to per-element values.
     */
    private final GenericArray<String> fallbackValues;

    public SingleValueStringProperty(long size, String value) {
        this(size, value, null);
    }

    private SingleValueStringProperty(long size, String value, GenericArray<String> fallbackValues) {
        super(PropertyType.STRING, size, fallbackValues);
        this.value = value;
        this.fallbackValues = fallbackValues;
    }

    /**
     * Returns the value every element has.
     */
    public String getValue() {
        return value;
    }

    /**
     * Tells whether the property holds per-element values instead of the single value.
     */
    public boolean isUsingFallback() {
        return fallbackValues != null;
    }

    @Override
    public String get(long index) {
        return isUsingFallback() ? fallbackValues.get(index) : value;
    }

    @Override
    public String GET(long index) {
        return get(index);
    }

    @Override
    long estimateSizeInBytes() {
        if (!isUsingFallback()) {
            return estimateStringBytes(value);
        }
        long bytes = size() * REFERENCE_BYTES;
        for (long i = 0; i < size(); i++) {
            bytes += estimateStringBytes(fallbackValues.get(i));
        }
        return bytes;
    }
}
