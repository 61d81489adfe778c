/*
 * Exposes an IntArray of epoch-day counts as a LOCAL_DATE property: getTime hands out the raw
 * count, GET converts it, and AbstractProperty closes the array on the first close().
 */
package oracle.pgx.runtime.property.impl;

import java.time.LocalDate;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmLocalDateProperty;
import oracle.pgx.runtime.util.arrays.IntArray;

/**
 * A property of {@link LocalDate} values, held as days since the epoch in an {@link IntArray}.
 */
public class LocalDateProperty extends AbstractProperty<LocalDate> implements GmLocalDateProperty {

    private final IntArray values;

    public LocalDateProperty(IntArray values) {
        super(PropertyType.LOCAL_DATE, values.length(), values);
        this.values = values;
    }

    @Override
    public int getTime(long index) {
        return values.get(index);
    }

    @Override
    public LocalDate GET(long index) {
        // Converts the stored day count, so 0 gives the epoch day itself and -1 the day before it.
        return LocalDate.ofEpochDay(values.get(index));
    }

    @Override
    long estimateSizeInBytes() {
        return size() * Integer.BYTES;
    }
}
