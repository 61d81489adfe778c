package oracle.pgx.runtime.util.arrays;

import oracle.pgx.common.util.MemoryResource;

/**
 * Fixed-length array of {@code float} values with {@code long} indices.
 */
public interface FloatArray extends MemoryResource {

    float get(long index);

    void set(long index, float value);

    long length();
}
