package oracle.pgx.runtime.property;

import java.time.OffsetDateTime;

import oracle.pgx.runtime.util.arrays.MultiByteArray;

/**
 * A property of timestamps with a zone offset, held as 12-byte records: the milliseconds since
 * the epoch of the instant ({@code long}) at offset 0 and the zone offset in seconds ({@code int})
 * after it.
 */
public interface GmTimestampWithTimezoneProperty extends GmProperty<OffsetDateTime> {

    MultiByteArray getArray();
}
