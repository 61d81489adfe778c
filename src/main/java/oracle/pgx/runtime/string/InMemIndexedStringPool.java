package oracle.pgx.runtime.string;

import java.util.List;

import oracle.pgx.common.util.ErrorMessages;

/**
 * {@link IndexedStringPool} held in a Java array.
 */
public final class InMemIndexedStringPool implements IndexedStringPool {

    private final String[] strings;

    private InMemIndexedStringPool(String[] strings) {
        this.strings = strings;
    }

    /**
     * Creates a pool whose index {@code i} is {@code strings.get(i)}. Throws an
     * {@link IllegalArgumentException} if the list has more than {@code maxSize} strings.
     */
    public static IndexedStringPool createIndexedPoolFromList(List<String> strings, int maxSize) {
        if (strings.size() > maxSize) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("STRING_POOL_SIZE_EXCEEDED", maxSize));
        }
        return new InMemIndexedStringPool(strings.toArray(new String[0]));
    }

    @Override
    public String get(int index) {
        return strings[index];
    }

    @Override
    public int size() {
        return strings.length;
    }
}
