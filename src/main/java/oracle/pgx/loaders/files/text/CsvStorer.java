/*
 * Stores a graph as a vertex CSV file and an edge CSV file per partition, each written by its own
 * CsvStoringContext built once from the same config. The overloads funnel down: the whole graph
 * becomes partition 0 spanning vertices 0 to numNodes, and the partition index picks both file
 * paths. The path-based overload from FileStorer then receives the bounds.
 */
package oracle.pgx.loaders.files.text;

import java.io.BufferedWriter;
import java.io.IOException;

import oracle.pgx.config.FileGraphConfig;
import oracle.pgx.loaders.api.StorerException;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.TaskContext;

public class CsvStorer extends FileStorer {

  /**
   * The contexts keep the header and column layout, so they are built once and reused for every
   * partition.
   */
  private final CsvStoringContext vertexStoringContext;
  private final CsvStoringContext edgeStoringContext;

  public CsvStorer(TaskContext origin, FileGraphConfig graphConfig) {
    super(origin, graphConfig);
    vertexStoringContext = new CsvStoringContext(graphConfig, true);
    edgeStoringContext = new CsvStoringContext(graphConfig, false);
  }

  public void storeGraphAndProperties(GmGraphWithProperties graph) throws StorerException {
    // This public entry point always overwrites existing output.
    storeGraphAndProperties(graph, true);
  }

  @Override
  protected void storeGraphAndProperties(GmGraphWithProperties graph, boolean overwrite)
      throws StorerException {
    storeGraphAndProperties(graph, 0, 0, graph.getGraph().numNodes(), overwrite);
  }

  @Override
  protected void storeGraphAndProperties(GmGraphWithProperties graph, int partitionIndex,
      int partitionStart, int partitionEnd, boolean overwrite) throws StorerException {
    String vertexUri = constructPartitionedVertexFilePath(partitionIndex);
    String edgeUri = constructPartitionedEdgeFilePath(partitionIndex);
    storeGraphAndProperties(graph, vertexUri, edgeUri, overwrite, partitionStart, partitionEnd);
  }

  @Override
  protected void storeVertexPartition(GmGraphWithProperties graph, BufferedWriter writer,
      int partitionStart, int partitionEnd) throws IOException {
    vertexStoringContext.storeTablePartition(graph.getMainVertexTable(),
        writer, partitionStart, partitionEnd, graph.getVertexLabels(),
        graph.getVertexPropertiesWithNames());
  }

  @Override
  protected void storeEdgePartition(GmGraphWithProperties graph, BufferedWriter writer,
      int partitionStart, int partitionEnd) throws IOException {
    // Passes the same bounds as the vertex side. When the table is a GmEdgeTableWithProperties,
    // CsvStoringContext reads them as source vertex ids and writes every outgoing edge of each
    // one.
    edgeStoringContext.storeTablePartition(graph.getMainEdgeTable(),
        writer, partitionStart, partitionEnd, graph.getEdgeLabel(),
        graph.getEdgePropertiesWithNames());
  }

}
