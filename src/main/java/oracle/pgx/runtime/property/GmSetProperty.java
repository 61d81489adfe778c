package oracle.pgx.runtime.property;

import java.util.Set;

/**
 * A property whose value is a set for each element, such as vertex labels.
 */
public interface GmSetProperty<T> extends GmProperty<Set<T>> {
}
