package oracle.pgx.runtime;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * The edges of one edge type in CSR form over the vertices of the source table: the out-edges of
 * source vertex {@code v} are {@code begin(v) .. begin(v+1)-1}, and {@code nodeIdx(e)} is the id of
 * the destination of edge {@code e} in the destination table. Without an edge key mapping the key of
 * an edge is its id.
 *
 * @param <S> the type of the source vertex table
 * @param <D> the type of the destination vertex table
 * @param <M> the type of the edge key mapping
 */
public class GmEdgeTable<S extends GmVertexTable, D extends GmVertexTable, M extends EdgeKeyMapping>
        implements MemoryResource {

    private final S sourceTable;
    private final D destinationTable;
    /**
     * False for a view on the edges of a graph; the graph owns the arrays and the key mapping then.
     */
    private final boolean ownsData;
    private LongArray begin;
    private IntArray nodeIdx;
    private M edgeKeyMapping;
    private boolean closed;

    /**
     * The table allocates nothing itself, so it does not keep the factory.
     */
    public GmEdgeTable(DataStructureFactory dataStructureFactory, S sourceTable, D destinationTable) {
        this(dataStructureFactory, sourceTable, destinationTable, true);
    }

    GmEdgeTable(DataStructureFactory dataStructureFactory, S sourceTable, D destinationTable, boolean ownsData) {
        this.sourceTable = sourceTable;
        this.destinationTable = destinationTable;
        this.ownsData = ownsData;
    }

    /**
     * Sets the topology: {@code begin} has one entry per source vertex plus one, {@code nodeIdx} one
     * destination id per edge. The table takes ownership of both arrays.
     */
    public void overrideGraphData(LongArray begin, IntArray nodeIdx) {
        this.begin = begin;
        this.nodeIdx = nodeIdx;
    }

    /**
     * Sets the edge key mapping; null means the key of an edge is its id. The table takes ownership
     * of the mapping.
     */
    public void overrideEdgeKeyMapping(M edgeKeyMapping) {
        this.edgeKeyMapping = edgeKeyMapping;
    }

    /**
     * Takes the loader's finding whether the out-edges of every source vertex are sorted by
     * destination id; the table keeps no such flag, since nothing reads it.
     */
    public void overrideSemiSorted(boolean semiSorted) {
    }

    /**
     * The source vertex table; it is declared as a {@link GmVertexTable} also for the raw type.
     */
    public S getSourceTable() {
        return sourceTable;
    }

    public D getDestinationTable() {
        return destinationTable;
    }

    public LongArray getBegin() {
        return begin;
    }

    public IntArray getNodeIdx() {
        return nodeIdx;
    }

    /**
     * Returns the number of edges, the length of {@code nodeIdx} (0 before the topology is set).
     */
    public long numEdges() {
        return nodeIdx == null ? 0 : nodeIdx.length();
    }

    /**
     * Returns the id of the first out-edge of the source vertex; {@code begin(numVertices)} is the
     * number of edges.
     */
    public long begin(int vertex) {
        return begin.get(vertex);
    }

    /**
     * Returns the destination vertex id of the edge.
     */
    public int nodeIdx(long edge) {
        return nodeIdx.get(edge);
    }

    /**
     * Returns the key mapping as set (null if none was set).
     */
    public M getEdgeKeyMapping() {
        return edgeKeyMapping;
    }

    public boolean isIdentityEdgeKeyMapping() {
        return edgeKeyMapping == null;
    }

    /**
     * Returns the type of the keys; LONG without a key mapping.
     */
    public IdType getEdgeKeyType() {
        return edgeKeyMapping == null ? IdType.LONG : edgeKeyMapping.getType();
    }

    /**
     * Returns the key of the edge; without a key mapping the edge id.
     */
    public long edgeId2LongKey(long edge) {
        return edgeKeyMapping == null ? edge : edgeKeyMapping.idToLongKey(edge);
    }

    /**
     * Releases the topology arrays and the key mapping, unless the table is a view on a graph's
     * edges. The source and destination tables are not closed.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (ownsData) {
            if (begin != null) {
                begin.close();
            }
            if (nodeIdx != null) {
                nodeIdx.close();
            }
            if (edgeKeyMapping != null) {
                edgeKeyMapping.close();
            }
        }
        begin = null;
        nodeIdx = null;
        edgeKeyMapping = null;
    }
}
