package oracle.pgx.runtime.util.arrays;

import oracle.pgx.common.util.MemoryResource;

/**
 * Fixed-length array of {@code long} values with {@code long} indices.
 */
public interface LongArray extends MemoryResource {

    long get(long index);

    void set(long index, long value);

    long length();
}
