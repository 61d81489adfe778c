package oracle.pgx.runtime.graphconstruction;

/**
 * Is told how many vertices, edges and rows a load has added, for progress reports.
 */
public interface GraphBuilderListener {

    void onVertexAdded(long count);

    void onEdgeAdded(long count);

    void onRowAdded(long count);
}
