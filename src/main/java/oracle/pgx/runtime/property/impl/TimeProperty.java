/*
 * Keeps times of day as int milliseconds in an IntArray; getTime returns the raw milliseconds and
 * GET converts them to a LocalTime.
 */
package oracle.pgx.runtime.property.impl;

import java.time.LocalTime;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmTimeProperty;
import oracle.pgx.runtime.util.arrays.IntArray;

/**
 * A property of {@link LocalTime} values, held as milliseconds of the day in an {@link IntArray}.
 */
public class TimeProperty extends AbstractProperty<LocalTime> implements GmTimeProperty {

    /**
     * Scales stored milliseconds to the nanoseconds that LocalTime.ofNanoOfDay takes.
     */
    private static final long NANOS_PER_MILLI = 1_000_000L;

    private final IntArray values;

    public TimeProperty(IntArray values) {
        super(PropertyType.TIME, values.length(), values);
        this.values = values;
    }

    @Override
    public int getTime(long index) {
        return values.get(index);
    }

    @Override
    public LocalTime GET(long index) {
        // The product is a long because the constant is long, so it cannot overflow an int:
        // 45_296_789 ms gives 45_296_789_000_000 ns, which is 12:34:56.789. Values outside
        // 0..86_399_999 make ofNanoOfDay throw a DateTimeException.
        return LocalTime.ofNanoOfDay(values.get(index) * NANOS_PER_MILLI);
    }

    @Override
    long estimateSizeInBytes() {
        // Four bytes per element, the width of an int.
        return size() * Integer.BYTES;
    }
}
