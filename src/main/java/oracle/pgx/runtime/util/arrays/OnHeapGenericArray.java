package oracle.pgx.runtime.util.arrays;

import java.lang.reflect.Array;

/**
 * {@link GenericArray} over a Java array of the element type; null elements are allowed.
 */
final class OnHeapGenericArray<T> implements GenericArray<T> {

    private final long length;
    private T[] data;

    @SuppressWarnings("unchecked")
    OnHeapGenericArray(int length, Class<T> elementType) {
        this.length = length;
        this.data = (T[]) Array.newInstance(elementType, length);
    }

    @Override
    public T get(long index) {
        return data[(int) index];
    }

    @Override
    public void set(long index, T value) {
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
