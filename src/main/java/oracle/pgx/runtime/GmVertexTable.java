package oracle.pgx.runtime;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.vertexkeymapping.IdentityVertexKeyMapping;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

/**
 * The vertices of one vertex type: dense ids {@code 0..numVertices()-1} and their key mapping.
 * Without a key mapping (or with an identity mapping) the key of a vertex is its id.
 */
public class GmVertexTable implements MemoryResource {

    /**
     * False for a view on the vertices of a graph; the graph owns the key mapping then.
     */
    private final boolean ownsData;
    private VertexKeyMapping vertexKeyMapping;
    /**
     * -1 until set; then {@link #numVertices()} falls back to the size of the key mapping.
     */
    private int numVertices = -1;
    private boolean closed;

    /**
     * The table allocates nothing itself, so it does not keep the factory.
     */
    public GmVertexTable(DataStructureFactory dataStructureFactory) {
        this(dataStructureFactory, true);
    }

    GmVertexTable(DataStructureFactory dataStructureFactory, boolean ownsData) {
        this.ownsData = ownsData;
    }

    /**
     * Sets the key mapping; null or an {@link IdentityVertexKeyMapping} means the key of a vertex is
     * its id. The table takes ownership of the mapping.
     */
    public void overrideVertexKeyMapping(VertexKeyMapping vertexKeyMapping) {
        this.vertexKeyMapping = vertexKeyMapping;
    }

    public void overrideNumVertices(int numVertices) {
        this.numVertices = numVertices;
    }

    /**
     * Returns the number set by {@link #overrideNumVertices(int)}, else the size of the key mapping,
     * else 0.
     */
    public int numVertices() {
        if (numVertices >= 0) {
            return numVertices;
        }
        return vertexKeyMapping == null ? 0 : vertexKeyMapping.size();
    }

    /**
     * Returns the key mapping as set (null if none was set).
     */
    public VertexKeyMapping getVertexKeyMapping() {
        return vertexKeyMapping;
    }

    public boolean isIdentityVertexKeyMapping() {
        return vertexKeyMapping == null || vertexKeyMapping instanceof IdentityVertexKeyMapping;
    }

    /**
     * Returns the type of the keys; INTEGER without a key mapping.
     */
    public IdType getVertexKeyType() {
        return vertexKeyMapping == null ? IdType.INTEGER : vertexKeyMapping.getType();
    }

    /**
     * Returns the boxed key of the vertex (Integer, Long or String); without a key mapping the
     * Integer id.
     */
    public Object idToKey(int id) {
        return vertexKeyMapping == null ? Integer.valueOf(id) : vertexKeyMapping.idToKey(id);
    }

    /**
     * Releases the key mapping, unless the table is a view on a graph's vertices.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (ownsData && vertexKeyMapping != null) {
            vertexKeyMapping.close();
        }
        vertexKeyMapping = null;
    }
}
