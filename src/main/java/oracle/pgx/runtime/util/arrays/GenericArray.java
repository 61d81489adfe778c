package oracle.pgx.runtime.util.arrays;

import oracle.pgx.common.util.MemoryResource;

/**
 * Fixed-length array of objects with {@code long} indices; elements may be null.
 */
public interface GenericArray<T> extends MemoryResource {

    T get(long index);

    void set(long index, T value);

    long length();
}
