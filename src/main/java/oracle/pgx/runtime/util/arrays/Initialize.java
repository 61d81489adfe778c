package oracle.pgx.runtime.util.arrays;

/**
 * Whether a new array is filled with zeros (false, null) or left as the allocator gives it.
 */
public enum Initialize {
    NO_INIT,
    ZERO_INIT
}
