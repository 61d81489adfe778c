package oracle.pgx.loaders.api.entity;

/**
 * An edge read by a parser: its key (null when the parser gives none), the keys of its source
 * and destination vertices, its label and its property values.
 */
public class LoaderEdge extends LoaderElement {

    private Long edgeKey;

    private Object sourceVertex;

    private Object destinationVertex;

    private String edgeLabel;

    public LoaderEdge(int numProperties) {
        super(numProperties);
    }

    @Override
    public void clear() {
        super.clear();
        edgeKey = null;
        sourceVertex = null;
        destinationVertex = null;
        edgeLabel = null;
    }

    public void setEdgeKey(Long edgeKey) {
        this.edgeKey = edgeKey;
    }

    public Long getEdgeKey() {
        return edgeKey;
    }

    public void setSourceVertex(Object sourceVertex) {
        this.sourceVertex = sourceVertex;
    }

    public Object getSourceVertex() {
        return sourceVertex;
    }

    public void setDestinationVertex(Object destinationVertex) {
        this.destinationVertex = destinationVertex;
    }

    public Object getDestinationVertex() {
        return destinationVertex;
    }

    public void setEdgeLabel(String edgeLabel) {
        this.edgeLabel = edgeLabel;
    }

    public String getEdgeLabel() {
        return edgeLabel;
    }
}
