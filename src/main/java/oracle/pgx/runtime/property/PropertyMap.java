package oracle.pgx.runtime.property;

import java.util.LinkedHashMap;

/**
 * Properties by name, in insertion order; the order is the order of the property configs.
 */
public class PropertyMap extends LinkedHashMap<String, GmProperty<?>> {
}
