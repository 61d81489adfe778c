package oracle.pgx.runtime.util;

/**
 * Sizes in bytes of primitive values as they are laid out in memory and in binary files.
 */
public final class UnsafeUtils {

    public static final int SIZE_OF_Int = Integer.BYTES;

    private UnsafeUtils() {
        // Constants only.
    }
}
