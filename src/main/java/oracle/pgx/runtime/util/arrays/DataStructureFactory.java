package oracle.pgx.runtime.util.arrays;

import oracle.pgx.common.util.ErrorMessages;

/**
 * Allocates the arrays that graphs and properties keep their data in. The arrays are plain Java
 * arrays on the heap, so an array holds at most {@link #MAX_ARRAY_LENGTH} elements, and a
 * {@link MultiByteArray} at most that many bytes.
 *
 * <p>Java zero-fills every new array, so {@link Initialize#NO_INIT} and
 * {@link Initialize#ZERO_INIT} give the same result here.
 */
public class DataStructureFactory {

    /**
     * The largest length an on-heap array may have.
     */
    public static final long MAX_ARRAY_LENGTH = Integer.MAX_VALUE - 8;

    public DataStructureFactory() {
        // No state: every allocation is a new Java array.
    }

    public IntArray allocateIntArray(long length) {
        return allocateIntArray(length, Initialize.NO_INIT);
    }

    public IntArray allocateIntArray(long length, Initialize initialize) {
        return new OnHeapIntArray(checkLength(length));
    }

    public LongArray allocateLongArray(long length) {
        return allocateLongArray(length, Initialize.NO_INIT);
    }

    public LongArray allocateLongArray(long length, Initialize initialize) {
        return new OnHeapLongArray(checkLength(length));
    }

    public FloatArray allocateFloatArray(long length, Initialize initialize) {
        return new OnHeapFloatArray(checkLength(length));
    }

    public DoubleArray allocateDoubleArray(long length, Initialize initialize) {
        return new OnHeapDoubleArray(checkLength(length));
    }

    public BooleanArray allocateBooleanArray(long length, Initialize initialize) {
        return new OnHeapBooleanArray(checkLength(length));
    }

    public <T> GenericArray<T> allocateGenericArray(long length, Class<T> elementType) {
        return allocateGenericArray(length, elementType, Initialize.NO_INIT);
    }

    /**
     * Allocates an array of {@code elementType} elements, all null at first.
     */
    public <T> GenericArray<T> allocateGenericArray(long length, Class<T> elementType, Initialize initialize) {
        return new OnHeapGenericArray<>(checkLength(length), elementType);
    }

    /**
     * Allocates {@code length} records of {@code recordSizeInBytes} bytes each, all zero at first.
     */
    public MultiByteArray allocateMultiByteArray(long length, int recordSizeInBytes) {
        if (length < 0 || recordSizeInBytes <= 0 || length > MAX_ARRAY_LENGTH / recordSizeInBytes) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("MULTI_BYTE_ARRAY_TOO_LARGE", length,
                    recordSizeInBytes, MAX_ARRAY_LENGTH));
        }
        return new OnHeapMultiByteArray((int) length, recordSizeInBytes);
    }

    /**
     * Returns {@code length} as an int, or throws if it is negative or above
     * {@link #MAX_ARRAY_LENGTH}.
     */
    static int checkLength(long length) {
        if (length < 0 || length > MAX_ARRAY_LENGTH) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("ARRAY_LENGTH_OUT_OF_RANGE", length,
                    MAX_ARRAY_LENGTH));
        }
        return (int) length;
    }
}
