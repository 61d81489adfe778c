package oracle.pgx.loaders.api.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A vertex read by a parser: its key (Integer, Long or String by the vertex id type), its labels
 * and its property values.
 */
public class LoaderVertex extends LoaderElement {

    private final List<String> labels = new ArrayList<>();

    private Object vertexKey;

    public LoaderVertex(int numProperties) {
        super(numProperties);
    }

    @Override
    public void clear() {
        super.clear();
        vertexKey = null;
        labels.clear();
    }

    public void setVertexKey(Object vertexKey) {
        this.vertexKey = vertexKey;
    }

    public Object getVertexKey() {
        return vertexKey;
    }

    /**
     * Adds a label; labels accumulate until {@link #clear()}.
     */
    public void addLabel(String label) {
        labels.add(label);
    }

    /**
     * Returns the labels in the order they were added (a read-only view).
     */
    public List<String> getLabels() {
        return Collections.unmodifiableList(labels);
    }
}
