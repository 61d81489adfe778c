package oracle.pgx.runtime.util.arrays;

import oracle.pgx.common.util.MemoryResource;

/**
 * Fixed-length array of {@code int} values with {@code long} indices.
 */
public interface IntArray extends MemoryResource {

    int get(long index);

    void set(long index, int value);

    long length();
}
