/*
 * Writes a graph as edge-list text, one file per vertex partition. Each file gets a three-line
 * comment header, then a line per vertex in the range with its key, a "*" marker, optional labels
 * and property values. Then comes a line per outgoing edge of those vertices, with source key,
 * destination key, optional label and properties. Fields are split by the inherited separator, and
 * FileStorer formats the keys and values.
 */
package oracle.pgx.loaders.files.text;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.loaders.api.StorerException;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;

public final class EdgeListStorer extends FileStorer {

    public EdgeListStorer(TaskContext origin, GraphConfig graphConfig) {
        super(origin, graphConfig);
    }

    @Override
    protected void storeVertexPartition(GmGraphWithProperties graph, BufferedWriter writer, int partitionStart,
            int partitionEnd) throws IOException, StorerException {
        // The header goes into every partition file, and its counts are for the whole graph, not
        // the partition.
        storeHeader(graph.getGraph(), writer);
        storeVertices(graph, writer, partitionStart, partitionEnd);
        storeEdges(graph, writer, partitionStart, partitionEnd);
    }

    private void storeHeader(GmGraph graph, BufferedWriter writer) throws IOException {
        StringBuilder builder = new StringBuilder();

        builder.append("# Directed graph ");
        builder.append("(each unordered pair of vertices is saved once)");
        builder.append(LINE_SEPARATOR);
        builder.append("# Nodes: ").append(graph.numNodes()).append(" Edges: ").append(graph.numEdges());
        builder.append(LINE_SEPARATOR);
        // The column names are split by the same separator as the data lines that follow.
        builder.append("# FromNodeId").append(singleSeparator).append("ToNodeId");
        builder.append(LINE_SEPARATOR);

        writer.append(builder.toString());
    }

    protected void storeVertices(GmGraphWithProperties graph, BufferedWriter writer, int partitionStart,
            int partitionEnd)
            throws IOException, StorerException {
        StringBuilder builder = new StringBuilder();
        List<GraphPropertyConfig> propConfigs = graphConfig.getVertexProps();
        List<GmProperty<?>> props = graph.getVertexProps();
        for (int vertex = partitionStart; vertex < partitionEnd; vertex++) {
            String vertexKey = vertexKeyToString(graph.getGraph(), vertex);
            builder.append(vertexKey); //1st key
            builder.append(singleSeparator);
            // Vertex lines put "*" in the second key column, where edge lines hold the destination
            // key.
            builder.append("*"); //2nd key
            appendVertexLabels(builder, graph.getVertexLabels(), vertex);
            appendProperties(builder, propConfigs, props, vertex);
            builder.append(LINE_SEPARATOR);
            writer.append(builder.toString());
            // Resetting the length reuses one buffer for every line instead of allocating a new
            // builder.
            builder.setLength(0);
        }
    }

    protected void storeEdges(GmGraphWithProperties graph, BufferedWriter writer, int partitionStart, int partitionEnd)
            throws IOException, StorerException {
        StringBuilder builder = new StringBuilder();
        GmGraph gmGraph = graph.getGraph();
        List<GraphPropertyConfig> propConfigs = graphConfig.getEdgeProps();
        List<GmProperty<?>> props = graph.getEdgeProps();
        for (int vertex = partitionStart; vertex < partitionEnd; vertex++) {
            // A vertex's outgoing edges are the contiguous index range from begin(vertex) up to
            // begin(vertex + 1). For example, begin values 4 and 7 give edges 4, 5 and 6, and
            // equal values give none.
            for (long edge = gmGraph.begin(vertex); edge < gmGraph.begin(vertex + 1); edge++) {
                String sourceKey = vertexKeyToString(gmGraph, vertex);
                // nodeIdx maps the edge index to its destination vertex, whose key is formatted
                // the same way as the source's.
                String destinationKey = vertexKeyToString(gmGraph, gmGraph.nodeIdx(edge));
                builder.append(sourceKey);
                builder.append(singleSeparator);
                builder.append(destinationKey);
                appendEdgeLabel(builder, graph.getEdgeLabel(), edge);
                appendProperties(builder, propConfigs, props, edge);
                builder.append(LINE_SEPARATOR);
                writer.append(builder.toString());
                builder.setLength(0);
            }
        }
    }

    private void appendVertexLabels(StringBuilder builder, GmSetProperty<String> vertexLabels, long index)
            throws IOException, StorerException {
        // A graph without vertex labels writes nothing here, so the properties follow the "*"
        // directly.
        if (vertexLabels == null) {
            return;
        }
        builder.append(singleSeparator);
        // Braces are separate fields around the labels, and because the set is joined with the
        // same separator, each label is its own field between them.
        builder.append("{");
        builder.append(singleSeparator);
        String labels = valueToString(vertexLabels, index);
        builder.append(labels);
        builder.append(singleSeparator);
        builder.append("}");
    }

    private void appendEdgeLabel(StringBuilder builder, GmStringProperty edgeLabel, long index)
            throws IOException, StorerException {
        // Without an edge label, the line goes straight from the destination key to the
        // properties.
        if (edgeLabel == null) {
            return;
        }
        builder.append(singleSeparator);
        String label = valueToString(edgeLabel, index);
        builder.append(label);
    }
}
