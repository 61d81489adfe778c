package oracle.pgx.runtime.util.arrays;

/**
 * {@link LongArray} over a Java {@code long[]}.
 */
final class OnHeapLongArray implements LongArray {

    private final long length;
    private long[] data;

    OnHeapLongArray(int length) {
        this.length = length;
        this.data = new long[length];
    }

    @Override
    public long get(long index) {
        return data[(int) index];
    }

    @Override
    public void set(long index, long value) {
        data[(int) index] = value;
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
        data = null;
    }
}
