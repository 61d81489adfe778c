package oracle.pgx.runtime.property.impl;

import java.util.Date;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmDateProperty;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * A property of {@link Date} values, held as milliseconds since the epoch in a {@link LongArray}.
 */
public class DateProperty extends AbstractProperty<Date> implements GmDateProperty {

    private final LongArray values;

    public DateProperty(LongArray values) {
        super(PropertyType.DATE, values.length(), values);
        this.values = values;
    }

    @Override
    public long getTime(long index) {
        return values.get(index);
    }

    @Override
    public Date GET(long index) {
        return new Date(values.get(index));
    }

    @Override
    long estimateSizeInBytes() {
        return size() * Long.BYTES;
    }
}
