package oracle.pgx.runtime.vertexkeymapping;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import oracle.pgx.common.types.IdType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Vertex keys of type LONG: an array from id to key and a hash map from key to id.
 */
public class LongVertexKeyMapping implements VertexKeyMapping {

    /**
     * Upper bound for the initial size of the key map; larger maps grow on demand.
     */
    private static final int MAX_EXPECTED_SIZE = 1 << 29;

    private final int size;
    private LongArray idToKey;
    private Long2IntOpenHashMap keyToId;

    public LongVertexKeyMapping(DataStructureFactory dataStructureFactory, int numVertices) {
        this.size = numVertices;
        this.idToKey = dataStructureFactory.allocateLongArray(numVertices, Initialize.ZERO_INIT);
        this.keyToId = new Long2IntOpenHashMap(Math.min(numVertices, MAX_EXPECTED_SIZE));
        this.keyToId.defaultReturnValue(-1);
    }

    @Override
    public IdType getType() {
        return IdType.LONG;
    }

    @Override
    public int size() {
        return size;
    }

    public long idToLongKey(int id) {
        return idToKey.get(id);
    }

    @Override
    public Long idToKey(int id) {
        return idToKey.get(id);
    }

    public void setId2Key(int id, long key) {
        idToKey.set(id, key);
    }

    public void setKey2Id(long key, int id) {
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
