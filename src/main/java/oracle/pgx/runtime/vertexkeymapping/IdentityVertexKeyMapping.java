package oracle.pgx.runtime.vertexkeymapping;

import oracle.pgx.common.types.IdType;

/**
 * The mapping of a graph without vertex keys: the key of a vertex is its id, an INTEGER.
 */
public class IdentityVertexKeyMapping implements VertexKeyMapping {

    private final int size;

    public IdentityVertexKeyMapping(int size) {
        this.size = size;
    }

    @Override
    public IdType getType() {
        return IdType.INTEGER;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public Integer idToKey(int id) {
        return id;
    }

    /**
     * Holds no memory, so there is nothing to release.
     */
    @Override
    public void close() {
    }
}
