package oracle.pgx.runtime.vertexkeymapping;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import oracle.pgx.common.types.IdType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;

/**
 * Vertex keys of type INTEGER: an array from id to key and a hash map from key to id.
 */
public class IntVertexKeyMappingImpl implements VertexKeyMapping {

    /**
     * Upper bound for the initial size of the key map; larger maps grow on demand.
     */
    private static final int MAX_EXPECTED_SIZE = 1 << 29;

    private final int size;
    private IntArray idToKey;
    private Int2IntOpenHashMap keyToId;

    public IntVertexKeyMappingImpl(DataStructureFactory dataStructureFactory, int numVertices) {
        this.size = numVertices;
        this.idToKey = dataStructureFactory.allocateIntArray(numVertices, Initialize.ZERO_INIT);
        this.keyToId = new Int2IntOpenHashMap(Math.min(numVertices, MAX_EXPECTED_SIZE));
        this.keyToId.defaultReturnValue(-1);
    }

    @Override
    public IdType getType() {
        return IdType.INTEGER;
    }

    @Override
    public int size() {
        return size;
    }

    public int idToIntKey(int id) {
        return idToKey.get(id);
    }

    @Override
    public Integer idToKey(int id) {
        return idToKey.get(id);
    }

    public void setIdToKey(int id, int key) {
        idToKey.set(id, key);
    }

    public void setKeyToId(int key, int id) {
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
