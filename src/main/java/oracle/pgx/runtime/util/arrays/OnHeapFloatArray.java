package oracle.pgx.runtime.util.arrays;

/**
 * {@link FloatArray} over a Java {@code float[]}.
 */
final class OnHeapFloatArray implements FloatArray {

    private final long length;
    private float[] data;

    OnHeapFloatArray(int length) {
        this.length = length;
        this.data = new float[length];
    }

    @Override
    public float get(long index) {
        return data[(int) index];
    }

    @Override
    public void set(long index, float value) {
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
