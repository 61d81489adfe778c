package oracle.pgx.runtime.property;

import java.time.OffsetTime;

import oracle.pgx.runtime.util.arrays.MultiByteArray;

/**
 * A property of times of day with a zone offset, held as 8-byte records: the milliseconds of the
 * day ({@code int}) at offset 0 and the zone offset in seconds ({@code int}) after it.
 */
public interface GmTimeWithTimezoneProperty extends GmProperty<OffsetTime> {

    MultiByteArray getArray();
}
