package oracle.pgx.runtime;

import oracle.pgx.common.types.IdType;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Edge keys of type LONG in one array: element {@code i} is the key of edge {@code i}.
 */
public class EdgeKeyMappingImpl implements EdgeKeyMapping {

    private LongArray keys;

    public EdgeKeyMappingImpl(LongArray keys) {
        this.keys = keys;
    }

    /**
     * Returns the key array; element {@code i} is the key of edge {@code i}.
     */
    public LongArray getArray() {
        return keys;
    }

    @Override
    public IdType getType() {
        return IdType.LONG;
    }

    @Override
    public long idToLongKey(long edgeId) {
        return keys.get(edgeId);
    }

    @Override
    public void permuteRange(long start, int[] order, int length) {
        long[] old = new long[length];
        for (int i = 0; i < length; i++) {
            old[i] = keys.get(start + i);
        }
        for (int i = 0; i < length; i++) {
            keys.set(start + i, old[order[i]]);
        }
    }

    @Override
    public void close() {
        if (keys != null) {
            keys.close();
            keys = null;
        }
    }
}
