package oracle.pgx.runtime.property;

import java.time.LocalTime;

/**
 * A property of times of day; {@link #getTime(long)} gives milliseconds of the day.
 */
public interface GmTimeProperty extends GmProperty<LocalTime> {

    int getTime(long index);
}
