package oracle.pgx.loaders.files.text;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.loaders.api.StorerException;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.GmProperty;

/**
 * Responsible for writing the data contained in a {@link GmGraph} and possibly one or more {@link PropertyMap
 * PropertyMaps} to text files in two table format, that is one describing the vertices and one the edges.
 * <p>
 * Two types of headers may be used: a descriptive header (in which case, the first row of each file can read
 * {@code NodeId*Prop0*Prop1*...} and {@code FromNodeId*ToNodeId*Prop0*Prop1*...} respectively for the vertex and edge
 * files} or a nondescriptive header (in which case, each of these files begins with a {@code #}).
 */
public final class TwoTablesTextStorer extends FileStorer {

    private static final String START_FILE = "#";

    private static final String NODE_ID = "NodeId";

    private static final String FROM_NODE_ID = "FromNodeId";

    private static final String TO_NODE_ID = "ToNodeId";

    /**
     * Constructs a TwoTablesTextStorer object for the specified {@link TaskContext} and {@link GraphConfig}
     * containing possible configurations for storing a graph.
     * <p>
     * The emitted text files are constructed from the vertex and edge column specifications contained in the
     * {@link GraphConfig}.
     *
     * @param taskContext the {@link TaskContext} that performs the file writing
     * @param graphConfig the description of graph data to be in the emitted text file
     */
    public TwoTablesTextStorer(TaskContext taskContext, GraphConfig graphConfig) {
        super(taskContext, graphConfig);
    }

    @Override
    protected void storeGraphAndProperties(GmGraphWithProperties graph, boolean overwrite)
            throws StorerException {
        // Without partitioning, only the first vertex URI and the first edge URI are used, and the
        // whole vertex range from 0 to numNodes goes into one pair of files.
        final String vertexUri = graphConfig.getVertexUris().get(0);
        final String edgeUri = graphConfig.getEdgeUris().get(0);
        storeGraphAndProperties(graph, vertexUri, edgeUri, overwrite, 0, graph.getGraph().numNodes());
    }

    @Override
    protected void storeGraphAndProperties(GmGraphWithProperties graph, int partitionIndex, int partitionStart,
            int partitionEnd, boolean overwrite) throws StorerException {
        // Each partition gets its own pair of files, and each file starts with its own header.
        final String vertexUri = constructPartitionedVertexFilePath(partitionIndex);
        final String edgeUri = constructPartitionedEdgeFilePath(partitionIndex);
        storeGraphAndProperties(graph, vertexUri, edgeUri, overwrite, partitionStart, partitionEnd);
    }

    @Override
    protected void storeVertexPartition(GmGraphWithProperties graph, BufferedWriter writer, int partitionStart,
            int partitionEnd) throws IOException, StorerException {
        final StringBuilder builder = new StringBuilder();
        // The header stays in the builder and goes out with the first row, so an empty vertex
        // range writes no header at all.
        appendHeader(builder, this::appendVertexHeaderInfo, graphConfig.getVertexProps());

        final List<GraphPropertyConfig> propConfigs = graphConfig.getVertexProps();
        final List<GmProperty<?>> props = graph.getVertexProps();

        // partitionEnd is exclusive.
        for (int vertex = partitionStart; vertex < partitionEnd; ++vertex) {
            final String vertexKey = vertexKeyToString(graph.getGraph(), vertex);
            builder.append(vertexKey);
            appendProperties(builder, propConfigs, props, vertex);
            storeStringAndResetBuilder(writer, builder);
        }
    }

    @Override
    protected void storeEdgePartition(GmGraphWithProperties graph, BufferedWriter writer, int partitionStart,
            int partitionEnd) throws IOException, StorerException {

        final StringBuilder builder = new StringBuilder();
        final GmGraph gmGraph = graph.getGraph();
        appendHeader(builder, this::appendEdgeHeaderInfo, graphConfig.getEdgeProps());

        final List<GraphPropertyConfig> propConfigs = graphConfig.getEdgeProps();
        final List<GmProperty<?>> props = graph.getEdgeProps();

        // Edges are grouped by source, so a partition holds exactly the out-edges of its vertex
        // range. Each edge is written once, in the partition of its source.
        for (int vertex = partitionStart; vertex < partitionEnd; ++vertex) {
            for (long edge = gmGraph.begin(vertex); edge < gmGraph.begin(vertex + 1); ++edge) {
                final String sourceKey = vertexKeyToString(gmGraph, vertex);
                final String destinationKey = vertexKeyToString(gmGraph, gmGraph.nodeIdx(edge));
                builder.append(sourceKey);
                builder.append(singleSeparator);
                builder.append(destinationKey);

                appendProperties(builder, propConfigs, props, edge);
                storeStringAndResetBuilder(writer, builder);
            }
        }
    }

    private void appendHeader(StringBuilder builder, Consumer<StringBuilder> headerInfoAppender,
            List<GraphPropertyConfig> propConfigs) {
        // When descriptive headers are off, the row is prefixed with #. With a comma separator and
        // properties age and name, the vertex header reads NodeId,age,name, or #NodeId,age,name
        // when headers are off.
        if (!graphConfig.isHeader()) {
            builder.append(START_FILE);
        }
        headerInfoAppender.accept(builder);

        for (GraphPropertyConfig propertyConfig : propConfigs) {
            builder.append(singleSeparator);
            builder.append(propertyConfig.getName());
        }

        builder.append(LINE_SEPARATOR);
    }

    private void appendEdgeHeaderInfo(StringBuilder builder) {
        builder.append(FROM_NODE_ID);
        builder.append(singleSeparator);
        builder.append(TO_NODE_ID);
    }

    private void appendVertexHeaderInfo(StringBuilder builder) {
        builder.append(NODE_ID);
    }

    /**
     * Every row, the header included, ends with a line separator. Clearing the builder lets it be
     * reused for the next row.
     */
    private void storeStringAndResetBuilder(BufferedWriter writer, StringBuilder builder) throws IOException {
        builder.append(LINE_SEPARATOR);
        writer.append(builder.toString());
        builder.setLength(0);
    }
}
