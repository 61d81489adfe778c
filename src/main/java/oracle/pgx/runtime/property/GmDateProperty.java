package oracle.pgx.runtime.property;

import java.util.Date;

/**
 * A property of dates; {@link #getTime(long)} gives milliseconds since the epoch.
 */
public interface GmDateProperty extends GmProperty<Date> {

    long getTime(long index);
}
