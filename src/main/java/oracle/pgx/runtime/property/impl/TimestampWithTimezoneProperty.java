package oracle.pgx.runtime.property.impl;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmTimestampWithTimezoneProperty;
import oracle.pgx.runtime.util.arrays.MultiByteArray;

/**
 * A property of {@link OffsetDateTime} values in 12-byte records: the milliseconds since the epoch
 * of the instant ({@code long}, byte 0) and the zone offset in seconds ({@code int}, byte
 * {@link #TIMEZONE_PART_OFFSET}).
 */
public class TimestampWithTimezoneProperty extends AbstractProperty<OffsetDateTime>
        implements GmTimestampWithTimezoneProperty {

    /** Byte offset of the zone offset inside a record. */
    public static final int TIMEZONE_PART_OFFSET = 8;

    private static final int RECORD_BYTES = 12;

    private final MultiByteArray values;

    public TimestampWithTimezoneProperty(MultiByteArray values) {
        super(PropertyType.TIMESTAMP_WITH_TIMEZONE, values.length(), values);
        this.values = values;
    }

    @Override
    public MultiByteArray getArray() {
        return values;
    }

    @Override
    public OffsetDateTime GET(long index) {
        Instant instant = Instant.ofEpochMilli(values.getLong(index, 0));
        ZoneOffset offset = ZoneOffset.ofTotalSeconds(values.getInt(index, TIMEZONE_PART_OFFSET));
        return instant.atOffset(offset);
    }

    @Override
    long estimateSizeInBytes() {
        return size() * RECORD_BYTES;
    }
}
