package oracle.pgx.runtime.vertexkeymapping;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Translates the dense vertex ids {@code 0..size()-1} of a graph or vertex table to the user's
 * vertex keys and back.
 */
public interface VertexKeyMapping extends MemoryResource {

    /**
     * Creates an empty mapping for {@code numVertices} vertices: an {@link IntVertexKeyMappingImpl},
     * {@link LongVertexKeyMapping} or {@link StringVertexKeyMapping} for INTEGER, LONG or STRING keys.
     */
    static VertexKeyMapping createVertexKeyMapping(DataStructureFactory dataStructureFactory, int numVertices,
            IdType idType) {
        switch (idType) {
            case INTEGER:
                return new IntVertexKeyMappingImpl(dataStructureFactory, numVertices);
            case LONG:
                return new LongVertexKeyMapping(dataStructureFactory, numVertices);
            case STRING:
                return new StringVertexKeyMapping(dataStructureFactory, numVertices);
            default:
                throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_NODE_KEY_TYPE", idType));
        }
    }

    /**
     * Returns the type of the keys.
     */
    IdType getType();

    /**
     * Returns the number of vertex ids the mapping covers.
     */
    int size();

    /**
     * Returns the key of the vertex with the given id, boxed (Integer, Long or String).
     */
    Object idToKey(int id);
}
