package oracle.pgx.runtime.util.arrays;

import oracle.pgx.common.util.MemoryResource;

/**
 * Fixed-length array of {@code double} values with {@code long} indices.
 */
public interface DoubleArray extends MemoryResource {

    double get(long index);

    void set(long index, double value);

    long length();
}
