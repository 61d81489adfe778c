package oracle.pgx.runtime.property.impl;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmTimestampProperty;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * A property of {@link LocalDateTime} values, held as milliseconds since the epoch (read as UTC) in
 * a {@link LongArray}.
 */
public class TimestampProperty extends AbstractProperty<LocalDateTime> implements GmTimestampProperty {

    private final LongArray values;

    public TimestampProperty(LongArray values) {
        super(PropertyType.TIMESTAMP, values.length(), values);
        this.values = values;
    }

    @Override
    public long getTime(long index) {
        return values.get(index);
    }

    @Override
    public LocalDateTime GET(long index) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(values.get(index)), ZoneOffset.UTC);
    }

    @Override
    long estimateSizeInBytes() {
        return size() * Long.BYTES;
    }
}
