package oracle.pgx.runtime.util.arrays;

/**
 * A {@link LongArray} view of an {@link IntArray}: {@code get} widens the int (sign-extended),
 * {@code set} narrows the long to an int. It is a {@code LongArray} only, so overloads taking
 * either array type stay unambiguous.
 */
public class IntArrayToLongArrayWrapper implements LongArray {

    private final IntArray array;

    public IntArrayToLongArrayWrapper(IntArray array) {
        this.array = array;
    }

    @Override
    public long get(long index) {
        return array.get(index);
    }

    @Override
    public void set(long index, long value) {
        array.set(index, (int) value);
    }

    @Override
    public long length() {
        return array.length();
    }

    /**
     * Closes the wrapped array.
     */
    @Override
    public void close() {
        array.close();
    }
}
