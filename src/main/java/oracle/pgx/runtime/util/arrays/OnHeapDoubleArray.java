package oracle.pgx.runtime.util.arrays;

/**
 * {@link DoubleArray} over a Java {@code double[]}.
 */
final class OnHeapDoubleArray implements DoubleArray {

    private final long length;
    private double[] data;

    OnHeapDoubleArray(int length) {
        this.length = length;
        this.data = new double[length];
    }

    @Override
    public double get(long index) {
        return data[(int) index];
    }

    @Override
    public void set(long index, double value) {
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
