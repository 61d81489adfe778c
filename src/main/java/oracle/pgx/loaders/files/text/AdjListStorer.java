/*
 * Writes vertices in adjacency-list text, one line per vertex: the vertex key, its vertex
 * properties, then for each outgoing edge a separator, the destination key and that edge's
 * properties. The partition bounds and the writer come from FileStorer.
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

/**
 * Storing logic specific to ADJ_LIST format.
 *
 */
public final class AdjListStorer extends FileStorer {

  public AdjListStorer(TaskContext origin, GraphConfig graphConfig) {
    super(origin, graphConfig);
  }

  @Override
  protected void storeVertexPartition(GmGraphWithProperties graph, BufferedWriter writer,
      int partitionStart, int partitionEnd) throws IOException, StorerException {
    // One builder is reused for the whole partition; setLength(0) at the end of each pass clears
    // it, so lines do not pile up.
    StringBuilder builder = new StringBuilder();
    List<GraphPropertyConfig> propConfigs = graphConfig.getVertexProps();
    List<GmProperty<?>> props = graph.getVertexProps();
    for (int source = partitionStart; source < partitionEnd; source++) {
      String sourceKey = vertexKeyToString(graph.getGraph(), source);
      builder.append(sourceKey);
      appendProperties(builder, propConfigs, props, source);
      storeEdgesForVertex(source, graph.getGraph(), graph.getEdgeProps(), builder);
      builder.append(LINE_SEPARATOR);
      writer.append(builder.toString());
      builder.setLength(0);
    }
  }

  private void storeEdgesForVertex(int source, GmGraph graph, List<GmProperty<?>> edgeProperties,
      StringBuilder builder) throws StorerException {
    List<GraphPropertyConfig> propConfigs = graphConfig.getEdgeProps();
    // The outgoing edges of source are the ids from begin(source) up to begin(source + 1),
    // exclusive. For example, begin(3)=10 and begin(4)=12 give edges 10 and 11. Equal bounds mean
    // no edges, so the line holds only the key and properties.
    for (long edge = graph.begin(source); edge < graph.begin(source + 1); edge++) {
      builder.append(singleSeparator);
      int dstId = graph.nodeIdx(edge);
      String dstKey = vertexKeyToString(graph, dstId);
      builder.append(dstKey);
      appendProperties(builder, propConfigs, edgeProperties, edge);
    }
  }
}
