package oracle.pgx.runtime.util.arrays;

/**
 * An {@link IntArray} view of a {@link LongArray}: {@code get} narrows the long to an int,
 * {@code set} widens the int (sign-extended). It is an {@code IntArray} only, so overloads taking
 * either array type stay unambiguous.
 */
public class LongArrayToIntArrayWrapper implements IntArray {

    private final LongArray array;

    public LongArrayToIntArrayWrapper(LongArray array) {
        this.array = array;
    }

    @Override
    public int get(long index) {
        return (int) array.get(index);
    }

    @Override
    public void set(long index, int value) {
        array.set(index, value);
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
