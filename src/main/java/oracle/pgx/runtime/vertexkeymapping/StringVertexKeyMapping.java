package oracle.pgx.runtime.vertexkeymapping;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import oracle.pgx.common.types.IdType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.Initialize;

/**
 * Vertex keys of type STRING: an array from id to key and a hash map from key to id.
 */
public class StringVertexKeyMapping implements VertexKeyMapping {

    /**
     * Upper bound for the initial size of the key map; larger maps grow on demand.
     */
    private static final int MAX_EXPECTED_SIZE = 1 << 29;

    private final int size;
    private GenericArray<String> idToKey;
    private Object2IntOpenHashMap<String> keyToId;

    public StringVertexKeyMapping(DataStructureFactory dataStructureFactory, int numVertices) {
        this.size = numVertices;
        this.idToKey = dataStructureFactory.allocateGenericArray(numVertices, String.class, Initialize.ZERO_INIT);
        this.keyToId = new Object2IntOpenHashMap<>(Math.min(numVertices, MAX_EXPECTED_SIZE));
        this.keyToId.defaultReturnValue(-1);
    }

    @Override
    public IdType getType() {
        return IdType.STRING;
    }

    @Override
    public int size() {
        return size;
    }

    /**
     * Records both directions: id to key and key to id.
     */
    public void addMapping(String key, int id) {
        idToKey.set(id, key);
        keyToId.put(key, id);
    }

    @Override
    public String idToKey(int id) {
        return idToKey.get(id);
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
