package oracle.pgx.loaders.files;

import java.util.HashMap;
import java.util.Map;

import oracle.pgx.runtime.property.GmProperty;

/**
 * Process-wide map from properties to their shared ids.
 */
public class Property2SharedIdMap {
    /**
     * One static HashMap for the whole process; HashMap does no locking, so concurrent users must
     * coordinate.
     */
    private static Map<GmProperty<?>, Integer> instance = new HashMap<>();

    static Map<GmProperty<?>, Integer> getMap() {
        return instance;
    }
}
