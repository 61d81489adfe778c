package oracle.pgx.runtime.property;

import java.time.LocalDate;

/**
 * A property of local dates; {@link #getTime(long)} gives days since the epoch.
 */
public interface GmLocalDateProperty extends GmProperty<LocalDate> {

    int getTime(long index);
}
