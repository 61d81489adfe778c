package oracle.pgx.runtime.property.impl;

import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmTimeWithTimezoneProperty;
import oracle.pgx.runtime.util.arrays.MultiByteArray;

/**
 * A property of {@link OffsetTime} values in 8-byte records: the milliseconds of the day of the
 * time at offset 0 ({@code int}, byte 0) and the zone offset in seconds ({@code int}, byte
 * {@link #TIMEZONE_PART_OFFSET}).
 */
public class TimeWithTimezoneProperty extends AbstractProperty<OffsetTime> implements GmTimeWithTimezoneProperty {

    /** Byte offset of the zone offset inside a record. */
    public static final int TIMEZONE_PART_OFFSET = 4;

    private static final int RECORD_BYTES = 8;
    private static final long NANOS_PER_MILLI = 1_000_000L;

    private final MultiByteArray values;

    public TimeWithTimezoneProperty(MultiByteArray values) {
        super(PropertyType.TIME_WITH_TIMEZONE, values.length(), values);
        this.values = values;
    }

    @Override
    public MultiByteArray getArray() {
        return values;
    }

    @Override
    public OffsetTime GET(long index) {
        LocalTime timeAtUtc = LocalTime.ofNanoOfDay(values.getInt(index, 0) * NANOS_PER_MILLI);
        ZoneOffset offset = ZoneOffset.ofTotalSeconds(values.getInt(index, TIMEZONE_PART_OFFSET));
        return OffsetTime.of(timeAtUtc, ZoneOffset.UTC).withOffsetSameInstant(offset);
    }

    @Override
    long estimateSizeInBytes() {
        return size() * RECORD_BYTES;
    }
}
