/*
 * Stores fixed-size records in one byte array and reads or writes int and long fields inside them.
 * Each accessor asks position for the field's byte index, then a little-endian VarHandle view
 * reads or writes Integer.BYTES or Long.BYTES bytes there.
 */
package oracle.pgx.runtime.util.arrays;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;

/**
 * {@link MultiByteArray} over one Java {@code byte[]}: record {@code i} takes the bytes
 * {@code [i * recordSize, (i + 1) * recordSize)}; values are stored little endian.
 */
final class OnHeapMultiByteArray implements MultiByteArray {

    /**
     * Byte-array views accept any byte index, so fields need not be aligned.
     */
    private static final VarHandle INT_VIEW =
            MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);
    private static final VarHandle LONG_VIEW =
            MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.LITTLE_ENDIAN);

    private final long length;
    private final int recordSize;
    private byte[] data;

    OnHeapMultiByteArray(int length, int recordSize) {
        this.length = length;
        this.recordSize = recordSize;
        this.data = new byte[length * recordSize];
    }

    @Override
    public int getInt(long index, int offset) {
        return (int) INT_VIEW.get(data, position(index, offset, Integer.BYTES));
    }

    @Override
    public long getLong(long index, int offset) {
        return (long) LONG_VIEW.get(data, position(index, offset, Long.BYTES));
    }

    @Override
    public void setInt(long index, int offset, int value) {
        INT_VIEW.set(data, position(index, offset, Integer.BYTES), value);
    }

    @Override
    public void setLong(long index, int offset, long value) {
        LONG_VIEW.set(data, position(index, offset, Long.BYTES), value);
    }

    @Override
    public long length() {
        return length;
    }

    /**
     * Drops the backing array; the length stays readable.
     */
    @Override
    public void close() {
        // Any later get or set then throws NullPointerException.
        data = null;
    }

    private int position(long index, int offset, int valueSize) {
        // With assertions on, a field may not spill into the next record: with recordSize 12, a
        // long fits at offset 4 but not at offset 8.
        assert offset >= 0 && offset + valueSize <= recordSize : "value outside the record";
        // For index 3, recordSize 12 and offset 4, this gives byte 40.
        return (int) (index * recordSize + offset);
    }
}
