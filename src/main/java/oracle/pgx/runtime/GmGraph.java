package oracle.pgx.runtime;

import java.util.Arrays;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.vertexkeymapping.IdentityVertexKeyMapping;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

/**
 * A directed graph in CSR form. Vertex ids are {@code 0..numNodes()-1}; the out-edges of vertex
 * {@code v} are {@code begin(v) .. begin(v+1)-1} and {@code nodeIdx(e)} is the destination of edge
 * {@code e}, so edge ids are positions in {@code nodeIdx}. Key mappings translate ids to the user's
 * keys; without one (or with an identity mapping) the key is the id. The graph owns its arrays and
 * key mappings and releases them in {@link #close()}.
 */
public class GmGraph implements MemoryResource {

    private final DataStructureFactory dataStructureFactory;
    private LongArray begin;
    private IntArray nodeIdx;
    private VertexKeyMapping vertexKeyMapping;
    private EdgeKeyMapping edgeKeyMapping;
    private boolean semiSorted;
    /**
     * Reverse CSR, null until {@link #makeReverseEdges()}: the in-edges of {@code v} are
     * {@code rBegin[v] .. rBegin[v+1]-1}, {@code rNodeIdx} holds their sources and {@code rEdgeIdx}
     * their forward edge ids.
     */
    private LongArray rBegin;
    private IntArray rNodeIdx;
    private LongArray rEdgeIdx;
    private boolean closed;

    public GmGraph(DataStructureFactory dataStructureFactory) {
        this.dataStructureFactory = dataStructureFactory;
    }

    /**
     * Sets the topology: {@code begin} has {@code numNodes + 1} entries, {@code nodeIdx} one
     * destination per edge. The graph takes ownership of both arrays. Reverse edges built before
     * are released and the graph counts as not semi-sorted.
     */
    public void overrideGraphData(LongArray begin, IntArray nodeIdx) {
        closeReverseEdges();
        this.begin = begin;
        this.nodeIdx = nodeIdx;
        this.semiSorted = false;
    }

    /**
     * Sets the vertex key mapping; null or an {@link IdentityVertexKeyMapping} means the key of a
     * vertex is its id. The graph takes ownership of the mapping.
     */
    public void overrideVertexKeyMapping(VertexKeyMapping vertexKeyMapping) {
        this.vertexKeyMapping = vertexKeyMapping;
    }

    /**
     * Sets the edge key mapping; null means the key of an edge is its id. The graph takes ownership
     * of the mapping.
     */
    public void overrideEdgeKeyMapping(EdgeKeyMapping edgeKeyMapping) {
        this.edgeKeyMapping = edgeKeyMapping;
    }

    /**
     * Records whether the out-edges of every vertex are sorted by destination id.
     */
    public void overrideSemiSorted(boolean semiSorted) {
        this.semiSorted = semiSorted;
    }

    /**
     * Returns the number of vertices, {@code begin.length() - 1} (0 before the topology is set).
     */
    public int numNodes() {
        return begin == null || begin.length() == 0 ? 0 : (int) (begin.length() - 1);
    }

    /**
     * Returns the number of edges, the length of {@code nodeIdx} (0 before the topology is set).
     */
    public long numEdges() {
        return nodeIdx == null ? 0 : nodeIdx.length();
    }

    /**
     * Returns the id of the first out-edge of the vertex; {@code begin(numNodes())} is
     * {@code numEdges()}.
     */
    public long begin(int vertex) {
        return begin.get(vertex);
    }

    /**
     * Returns the destination of the edge.
     */
    public int nodeIdx(long edge) {
        return nodeIdx.get(edge);
    }

    public LongArray getBegin() {
        return begin;
    }

    public IntArray getNodeIdx() {
        return nodeIdx;
    }

    /**
     * Returns the vertex key mapping as set (null if none was set).
     */
    public VertexKeyMapping getVertexKeyMapping() {
        return vertexKeyMapping;
    }

    /**
     * Returns the edge key mapping as set (null if none was set).
     */
    public EdgeKeyMapping getEdgeKeyMapping() {
        return edgeKeyMapping;
    }

    public boolean isIdentityVertexKeyMapping() {
        return vertexKeyMapping == null || vertexKeyMapping instanceof IdentityVertexKeyMapping;
    }

    public boolean isIdentityEdgeKeyMapping() {
        return edgeKeyMapping == null;
    }

    /**
     * Returns the type of the vertex keys; INTEGER without a key mapping.
     */
    public IdType getVertexKeyType() {
        return vertexKeyMapping == null ? IdType.INTEGER : vertexKeyMapping.getType();
    }

    /**
     * Returns the type of the edge keys; LONG without a key mapping.
     */
    public IdType getEdgeKeyType() {
        return edgeKeyMapping == null ? IdType.LONG : edgeKeyMapping.getType();
    }

    /**
     * Returns the boxed key of the vertex (Integer, Long or String); without a key mapping the
     * Integer id.
     */
    public Object vertexIdToKey(int vertex) {
        return vertexKeyMapping == null ? Integer.valueOf(vertex) : vertexKeyMapping.idToKey(vertex);
    }

    /**
     * Returns the key of the edge as a Long; without a key mapping the edge id.
     */
    public Object edgeId2Key(long edge) {
        return edgeKeyMapping == null ? edge : edgeKeyMapping.idToLongKey(edge);
    }

    /**
     * Sorts the out-edges of every vertex by destination id, keeping the order of edges with the
     * same destination, and reorders the edge keys the same way. Other edge-indexed data (edge
     * properties) is not touched. Reverse edges built before are rebuilt. Does nothing if the graph
     * is already semi-sorted.
     */
    public void doSemiSort() {
        if (semiSorted) {
            return;
        }
        int numNodes = numNodes();
        int maxDegree = 0;
        for (int v = 0; v < numNodes; v++) {
            maxDegree = (int) Math.max(maxDegree, begin.get(v + 1) - begin.get(v));
        }
        // Each entry is (destination << 32 | position in the range): sorting the longs orders by
        // destination and keeps the original order among equal destinations.
        long[] sortKeys = new long[maxDegree];
        int[] order = new int[maxDegree];
        for (int v = 0; v < numNodes; v++) {
            long start = begin.get(v);
            int degree = (int) (begin.get(v + 1) - start);
            if (isSortedRange(start, degree)) {
                continue;
            }
            for (int i = 0; i < degree; i++) {
                sortKeys[i] = ((long) nodeIdx.get(start + i) << 32) | i;
            }
            Arrays.sort(sortKeys, 0, degree);
            for (int i = 0; i < degree; i++) {
                order[i] = (int) sortKeys[i];
                nodeIdx.set(start + i, (int) (sortKeys[i] >>> 32));
            }
            if (edgeKeyMapping != null) {
                edgeKeyMapping.permuteRange(start, order, degree);
            }
        }
        semiSorted = true;
        if (hasReverseEdges()) {
            closeReverseEdges();
            makeReverseEdges();
        }
    }

    private boolean isSortedRange(long start, int degree) {
        for (int i = 1; i < degree; i++) {
            if (nodeIdx.get(start + i - 1) > nodeIdx.get(start + i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the reverse CSR: for every vertex its in-edges, ordered by source id (and by forward
     * edge id for one source). Does nothing if it is already built.
     */
    public void makeReverseEdges() {
        if (hasReverseEdges()) {
            return;
        }
        int numNodes = numNodes();
        long numEdges = numEdges();
        LongArray reverseBegin = dataStructureFactory.allocateLongArray(numNodes + 1L, Initialize.ZERO_INIT);
        for (long e = 0; e < numEdges; e++) {
            int destination = nodeIdx.get(e);
            reverseBegin.set(destination + 1L, reverseBegin.get(destination + 1L) + 1);
        }
        for (int v = 0; v < numNodes; v++) {
            reverseBegin.set(v + 1L, reverseBegin.get(v + 1L) + reverseBegin.get(v));
        }
        IntArray reverseNodeIdx = dataStructureFactory.allocateIntArray(numEdges, Initialize.NO_INIT);
        LongArray reverseEdgeIdx = dataStructureFactory.allocateLongArray(numEdges, Initialize.NO_INIT);
        try (LongArray next = dataStructureFactory.allocateLongArray(numNodes, Initialize.NO_INIT)) {
            for (int v = 0; v < numNodes; v++) {
                next.set(v, reverseBegin.get(v));
            }
            for (int source = 0; source < numNodes; source++) {
                long end = begin.get(source + 1);
                for (long e = begin.get(source); e < end; e++) {
                    int destination = nodeIdx.get(e);
                    long position = next.get(destination);
                    next.set(destination, position + 1);
                    reverseNodeIdx.set(position, source);
                    reverseEdgeIdx.set(position, e);
                }
            }
        }
        rBegin = reverseBegin;
        rNodeIdx = reverseNodeIdx;
        rEdgeIdx = reverseEdgeIdx;
    }

    public boolean hasReverseEdges() {
        return rBegin != null;
    }

    /**
     * Returns a vertex table over the graph's vertices with the graph's key mapping. It is a view:
     * closing it releases nothing, the graph keeps owning the mapping.
     */
    public GmVertexTable getMainVertexTable() {
        GmVertexTable table = new GmVertexTable(dataStructureFactory, false);
        table.overrideVertexKeyMapping(vertexKeyMapping);
        table.overrideNumVertices(numNodes());
        return table;
    }

    /**
     * Returns an edge table over the graph's CSR with the main vertex table at both ends and the
     * graph's edge key mapping. It is a view: closing it releases nothing.
     */
    public GmEdgeTable<GmVertexTable, GmVertexTable, EdgeKeyMapping> getMainEdgeTable() {
        return createMainEdgeTable(getMainVertexTable());
    }

    /**
     * Returns an edge-table view over the graph's CSR with the given table at both ends.
     */
    GmEdgeTable<GmVertexTable, GmVertexTable, EdgeKeyMapping> createMainEdgeTable(GmVertexTable vertexTable) {
        GmEdgeTable<GmVertexTable, GmVertexTable, EdgeKeyMapping> table =
                new GmEdgeTable<>(dataStructureFactory, vertexTable, vertexTable, false);
        table.overrideGraphData(begin, nodeIdx);
        table.overrideEdgeKeyMapping(edgeKeyMapping);
        return table;
    }

    private void closeReverseEdges() {
        if (rBegin != null) {
            rBegin.close();
            rNodeIdx.close();
            rEdgeIdx.close();
            rBegin = null;
            rNodeIdx = null;
            rEdgeIdx = null;
        }
    }

    /**
     * Releases the topology, the reverse edges and both key mappings.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        closeReverseEdges();
        if (begin != null) {
            begin.close();
            begin = null;
        }
        if (nodeIdx != null) {
            nodeIdx.close();
            nodeIdx = null;
        }
        if (vertexKeyMapping != null) {
            vertexKeyMapping.close();
            vertexKeyMapping = null;
        }
        if (edgeKeyMapping != null) {
            edgeKeyMapping.close();
            edgeKeyMapping = null;
        }
    }
}
