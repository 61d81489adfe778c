package oracle.pgx.runtime.property;

import java.time.LocalDateTime;

/**
 * A property of timestamps without time zone; {@link #getTime(long)} gives milliseconds since the epoch (as in UTC).
 */
public interface GmTimestampProperty extends GmProperty<LocalDateTime> {

    long getTime(long index);
}
