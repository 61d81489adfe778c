package oracle.pgx.runtime.string;

/**
 * A set of strings that hands out one canonical instance per distinct value. Iteration visits the
 * strings in the order they were first stored. Null is never pooled: {@code store(null)} and
 * {@code get(null)} return null.
 */
public interface StringPool extends Iterable<String> {

    /**
     * Creates an empty pool that keeps every string stored in it; safe for use from several
     * threads.
     */
    static StringPool createPoolAllStringPool() {
        return new PoolAllStringPool();
    }

    /**
     * Adds the string if it is new and returns the pool's instance of it.
     */
    String store(String string);

    /**
     * Returns the pool's instance of the string, or null if the pool does not hold it.
     */
    String get(String string);

    /**
     * Returns the number of distinct strings in the pool.
     */
    int size();
}
