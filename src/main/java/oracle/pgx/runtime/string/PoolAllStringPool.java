package oracle.pgx.runtime.string;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@link StringPool} that keeps every string stored in it. Lookups do not lock; adding a new
 * string locks, so that the insertion order list and the map always agree. An iterator walks a
 * snapshot taken when it is created.
 */
final class PoolAllStringPool implements StringPool {

    private final ConcurrentHashMap<String, String> canonical = new ConcurrentHashMap<>();
    private final List<String> insertionOrder = new ArrayList<>();

    @Override
    public String store(String string) {
        if (string == null) {
            return null;
        }
        String existing = canonical.get(string);
        if (existing != null) {
            return existing;
        }
        synchronized (insertionOrder) {
            existing = canonical.putIfAbsent(string, string);
            if (existing != null) {
                return existing;
            }
            insertionOrder.add(string);
            return string;
        }
    }

    @Override
    public String get(String string) {
        return string == null ? null : canonical.get(string);
    }

    @Override
    public int size() {
        synchronized (insertionOrder) {
            return insertionOrder.size();
        }
    }

    @Override
    public Iterator<String> iterator() {
        synchronized (insertionOrder) {
            return List.copyOf(insertionOrder).iterator();
        }
    }
}
