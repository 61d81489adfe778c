package oracle.pgx.runtime.util.arrays;

import oracle.pgx.common.util.MemoryResource;

/**
 * Fixed-length array of {@code boolean} values with {@code long} indices.
 */
public interface BooleanArray extends MemoryResource {

    boolean get(long index);

    void set(long index, boolean value);

    long length();
}
