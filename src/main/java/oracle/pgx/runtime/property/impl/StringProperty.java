/*
 * Exposes a GenericArray of strings as a STRING property with one value per element; get and GET
 * both return the stored reference unchanged.
 */
package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.util.arrays.GenericArray;

/**
 * A property of strings, one per element in a {@link GenericArray}; a value may be null.
 */
public class StringProperty extends AbstractProperty<String> implements GmStringProperty {

    private final GenericArray<String> values;

    public StringProperty(GenericArray<String> values) {
        super(PropertyType.STRING, values.length(), values);
        this.values = values;
    }

    @Override
    public String get(long index) {
        return values.get(index);
    }

    @Override
    public String GET(long index) {
        return values.get(index);
    }

    @Override
    long estimateSizeInBytes() {
        // Each element costs one reference plus the estimate for its own string; for three
        // elements that is 3 * REFERENCE_BYTES plus three string estimates.
        long bytes = size() * REFERENCE_BYTES;
        for (long i = 0; i < size(); i++) {
            // Reads every element, so the estimate takes time linear in the number of elements.
            bytes += estimateStringBytes(values.get(i));
        }
        return bytes;
    }
}
