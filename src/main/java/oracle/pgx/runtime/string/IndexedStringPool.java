package oracle.pgx.runtime.string;

/**
 * A fixed list of strings addressed by their index {@code 0 .. size() - 1}.
 */
public interface IndexedStringPool {

    /**
     * Returns the string at {@code index}.
     */
    String get(int index);

    /**
     * Returns the number of strings.
     */
    int size();
}
