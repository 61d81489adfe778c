package oracle.pgx.runtime.keymapping;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import oracle.pgx.common.types.IdType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;

/**
 * Row keys of type INTEGER: an array from id to key and a hash map from key to id.
 */
public class IntKeyMapping implements KeyMapping {

    /**
     * Upper bound for the initial size of the key map; larger maps grow on demand.
     */
    private static final int MAX_EXPECTED_SIZE = 1 << 29;

    private final long size;
    private IntArray idToKey;
    private Int2LongOpenHashMap keyToId;

    public IntKeyMapping(DataStructureFactory dataStructureFactory, long numRows) {
        this.size = numRows;
        this.idToKey = dataStructureFactory.allocateIntArray(numRows, Initialize.ZERO_INIT);
        this.keyToId = new Int2LongOpenHashMap((int) Math.min(numRows, MAX_EXPECTED_SIZE));
        this.keyToId.defaultReturnValue(-1L);
    }

    @Override
    public IdType getType() {
        return IdType.INTEGER;
    }

    @Override
    public long size() {
        return size;
    }

    public int idToIntKey(long id) {
        return idToKey.get(id);
    }

    @Override
    public Integer idToKey(long id) {
        return idToKey.get(id);
    }

    public void setIdToKey(long id, int key) {
        idToKey.set(id, key);
    }

    public void setKeyToId(int key, long id) {
        keyToId.put(key, id);
    }

    @Override
    public void close() {
        if (idToKey != null) {
            idToKey.close();
            idToKey = null;
            keyToId = null;
        }
    }
}
