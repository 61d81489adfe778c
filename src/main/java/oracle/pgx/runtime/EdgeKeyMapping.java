package oracle.pgx.runtime;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.MemoryResource;

/**
 * Translates the edge ids of a graph or edge table (positions in its {@code nodeIdx} array) to the
 * user's edge keys.
 */
public interface EdgeKeyMapping extends MemoryResource {

    /**
     * Returns the type of the keys.
     */
    IdType getType();

    /**
     * Returns the key of the edge with the given id.
     */
    long idToLongKey(long edgeId);

    /**
     * Reorders the keys of the edges {@code start .. start+length-1}: afterwards edge
     * {@code start+i} has the key that edge {@code start+order[i]} had before. Used when the edges
     * of a vertex are sorted.
     */
    void permuteRange(long start, int[] order, int length);
}
