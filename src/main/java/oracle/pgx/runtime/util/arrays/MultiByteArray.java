package oracle.pgx.runtime.util.arrays;

import oracle.pgx.common.util.MemoryResource;

/**
 * Fixed-length array of fixed-width records. Values are read and written at a byte offset inside
 * the record with the given index.
 */
public interface MultiByteArray extends MemoryResource {

    int getInt(long index, int offset);

    long getLong(long index, int offset);

    void setInt(long index, int offset, int value);

    void setLong(long index, int offset, long value);

    /**
     * Returns the number of records.
     */
    long length();
}
