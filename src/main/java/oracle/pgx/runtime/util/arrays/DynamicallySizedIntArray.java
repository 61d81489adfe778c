package oracle.pgx.runtime.util.arrays;

import oracle.pgx.common.util.MemoryResource;

/**
 * Fixed-length array of ids in {@code [0, numDistinctValues)}, or -1 for a missing value, that uses
 * as few bytes per element as those ids need: one byte for up to 255 distinct values, two bytes
 * for up to 65535, else four. The narrow widths store ids unsigned and keep the all-ones pattern
 * for -1. {@code set} may be called from several threads on disjoint indices.
 */
public class DynamicallySizedIntArray implements MemoryResource {

    private static final int BYTE_MISSING = 0xFF;
    private static final int SHORT_MISSING = 0xFFFF;

    private final long length;
    private byte[] bytes;
    private short[] shorts;
    private IntArray ints;

    public DynamicallySizedIntArray(DataStructureFactory dataStructureFactory, long length, int numDistinctValues) {
        this.length = length;
        if (numDistinctValues <= BYTE_MISSING) {
            bytes = new byte[DataStructureFactory.checkLength(length)];
        } else if (numDistinctValues <= SHORT_MISSING) {
            shorts = new short[DataStructureFactory.checkLength(length)];
        } else {
            ints = dataStructureFactory.allocateIntArray(length);
        }
    }

    public int get(long index) {
        if (bytes != null) {
            int value = Byte.toUnsignedInt(bytes[(int) index]);
            return value == BYTE_MISSING ? -1 : value;
        } else if (shorts != null) {
            int value = Short.toUnsignedInt(shorts[(int) index]);
            return value == SHORT_MISSING ? -1 : value;
        } else {
            return ints.get(index);
        }
    }

    public void set(long index, int value) {
        if (bytes != null) {
            assert value >= -1 && value < BYTE_MISSING : "value does not fit in one byte";
            bytes[(int) index] = (byte) value;
        } else if (shorts != null) {
            assert value >= -1 && value < SHORT_MISSING : "value does not fit in two bytes";
            shorts[(int) index] = (short) value;
        } else {
            ints.set(index, value);
        }
    }

    public long length() {
        return length;
    }

    /**
     * Drops the backing array; the length stays readable.
     */
    @Override
    public void close() {
        bytes = null;
        shorts = null;
        if (ints != null) {
            ints.close();
            ints = null;
        }
    }
}
