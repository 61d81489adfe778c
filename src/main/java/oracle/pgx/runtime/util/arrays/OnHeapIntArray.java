package oracle.pgx.runtime.util.arrays;

/**
 * {@link IntArray} over a Java {@code int[]}.
 */
final class OnHeapIntArray implements IntArray {

    private final long length;
    private int[] data;

    OnHeapIntArray(int length) {
        this.length = length;
        this.data = new int[length];
    }

    @Override
    public int get(long index) {
        return data[(int) index];
    }

    @Override
    public void set(long index, int value) {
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
