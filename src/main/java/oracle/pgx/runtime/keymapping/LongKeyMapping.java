package oracle.pgx.runtime.keymapping;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import oracle.pgx.common.types.IdType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Row keys of type LONG: an array from id to key and a hash map from key to id.
 */
public class LongKeyMapping implements KeyMapping {

    /**
     * Upper bound for the initial size of the key map; larger maps grow on demand.
     */
    private static final int MAX_EXPECTED_SIZE = 1 << 29;

    private final long size;
    private LongArray idToKey;
    private Long2LongOpenHashMap keyToId;

    public LongKeyMapping(DataStructureFactory dataStructureFactory, long numRows) {
        this.size = numRows;
        this.idToKey = dataStructureFactory.allocateLongArray(numRows, Initialize.ZERO_INIT);
        this.keyToId = new Long2LongOpenHashMap((int) Math.min(numRows, MAX_EXPECTED_SIZE));
        this.keyToId.defaultReturnValue(-1L);
    }

    @Override
    public IdType getType() {
        return IdType.LONG;
    }

    @Override
    public long size() {
        return size;
    }

    public long idToLongKey(long id) {
        return idToKey.get(id);
    }

    @Override
    public Long idToKey(long id) {
        return idToKey.get(id);
    }

    public void setId2Key(long id, long key) {
        idToKey.set(id, key);
    }

    public void setKey2Id(long key, long id) {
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
