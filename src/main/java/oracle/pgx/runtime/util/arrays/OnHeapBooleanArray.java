package oracle.pgx.runtime.util.arrays;

/**
 * {@link BooleanArray} over a Java {@code boolean[]}.
 */
final class OnHeapBooleanArray implements BooleanArray {

    private final long length;
    private boolean[] data;

    OnHeapBooleanArray(int length) {
        this.length = length;
        this.data = new boolean[length];
    }

    @Override
    public boolean get(long index) {
        return data[(int) index];
    }

    @Override
    public void set(long index, boolean value) {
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
