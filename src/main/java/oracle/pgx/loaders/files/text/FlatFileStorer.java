/*
 * Writes a whole graph in flat file form: one vertex file and one edge file, either at the first
 * configured URIs or at per-partition paths. Each element gets one line per property, and each
 * line repeats the element description (vertex key, or edge key, source, destination and encoded
 * label) before the property name, type code and value. An element without properties gets a
 * single line carrying the no-properties code. The constructor sets the comma delimiter in place
 * of any configured separator.
 */
package oracle.pgx.loaders.files.text;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.loaders.api.StorerException;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;

public final class FlatFileStorer extends FileStorer {

  public FlatFileStorer(TaskContext origin, GraphConfig graphConfig) {
    super(origin, graphConfig);
    // Replaces the inherited separator, so a configured separator never affects this format.
    this.singleSeparator = FlatFileUtils.FLAT_FILE_DELIMITER;
  }

  @Override
  protected void storeGraphAndProperties(GmGraphWithProperties graph, boolean overwrite)
      throws StorerException {
    String vertexUri = graphConfig.getVertexUris().get(0);
    String edgeUri = graphConfig.getEdgeUris().get(0);
    // Unpartitioned storing writes all vertices [0, numNodes) and their edges to the first vertex
    // and edge URIs only.
    storeGraphAndProperties(graph, vertexUri, edgeUri, overwrite, 0, graph.getGraph().numNodes());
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
      int partitionStart, int partitionEnd) throws IOException, StorerException {
    StringBuilder builder = new StringBuilder();
    // String vertex keys are rejected before any line is written.
    if (graph.getGraph().getVertexKeyType() == IdType.STRING) {
      throw new StorerException(ErrorMessages.getMessage("STRING_NODE_KEYS_NOT_SUPPORTED"));
    }

    for (int vertexId = partitionStart; vertexId < partitionEnd; vertexId++) {
      String vertexKey = vertexKeyToString(graph.getGraph(), vertexId);
      builder.setLength(0);
      createVertexDescription(builder, vertexKey);

      // Properties output
      if (graph.getVertexProps().size() == 0) {
        writeElementWithNoProperties(writer, builder);
      } else {
        storeProperties(writer, builder, graph.getVertexProps(), graphConfig.getVertexProps(),
            vertexId);
      }
    }
  }

  @Override
  protected void storeEdgePartition(GmGraphWithProperties graph, BufferedWriter writer,
      int partitionStart, int partitionEnd)
      throws IOException, StorerException {

    StringBuilder builder = new StringBuilder();
    GmGraph gmGraph = graph.getGraph();
    for (int vertexId = partitionStart; vertexId < partitionEnd; vertexId++) {
      // Edges of a vertex are the index range begin(v) to begin(v + 1), and nodeIdx gives each
      // edge's destination; with begin(2)=5 and begin(3)=8, vertex 2 owns edges 5, 6 and 7.
      for (long edge = gmGraph.begin(vertexId); edge < gmGraph.begin(vertexId + 1); edge++) {
        String edgeKey = edgeKeyToString(gmGraph, edge);
        String sourceKey = vertexKeyToString(gmGraph, vertexId);
        String destinationKey = vertexKeyToString(gmGraph, gmGraph.nodeIdx(edge));
        // With no label property, the label column is written empty.
        String label = getLabel(graph.getEdgeLabel(), edge);
        builder.setLength(0);
        createEdgeDescription(builder, edgeKey, sourceKey, destinationKey, label);

        // Properties output
        if (graph.getEdgeProps().size() == 0) {
          writeElementWithNoProperties(writer, builder);
        } else {
          storeProperties(writer, builder, graph.getEdgeProps(), graphConfig.getEdgeProps(), edge);
        }
      }
    }
  }

  private void storeProperties(BufferedWriter writer, StringBuilder builder,
      List<GmProperty<?>> properties, List<GraphPropertyConfig> propertyConfigs, long elementId)
      throws IOException, StorerException {
    // The element description's length is saved so each property line can truncate back to it and
    // reuse the same prefix. Vertex 7 with int "age" 30 and string "name" "Ann" gives
    // "7,age,2,,30," and "7,name,1,Ann,,".
    int elementDescriptionLength = builder.length();
    for (int propertyId = 0; propertyId < properties.size(); propertyId++) {
      // Properties and their configs are paired by index, so both lists must be in the same order
      // and the config list at least as long.
      GraphPropertyConfig propertyConfig = propertyConfigs.get(propertyId);
      String keyName = propertyConfig.getName();
      PropertyType propertyType = propertyConfig.getType();
      GmProperty<?> property = properties.get(propertyId);
      String value = valueToString(property, elementId);
      int valueType = FlatFileUtils.convertPropertyTypeToValueType(propertyType);
      createPropertyDescription(builder, keyName, valueType, value);
      builder.append(LINE_SEPARATOR);
      writer.append(builder.toString());

      builder.setLength(elementDescriptionLength);
    }
  }

  private void writeElementWithNoProperties(BufferedWriter writer, StringBuilder builder)
      throws IOException {
    createEmptyPropertyDescription(builder);
    builder.append(LINE_SEPARATOR);
    writer.append(builder.toString());
  }

  private String getLabel(GmStringProperty edgeLabel, long edge) {
    return edgeLabel == null ? "" : edgeLabel.GET(edge);
  }

  private void createVertexDescription(StringBuilder builder, String vertexKey) {
    builder.append(vertexKey);
    builder.append(singleSeparator);
  }

  private void createEdgeDescription(StringBuilder builder, String edgeKey, String sourceKey,
      String destinationKey, String edgeLabel) {
    builder.append(edgeKey);
    builder.append(singleSeparator);
    builder.append(sourceKey);
    builder.append(singleSeparator);
    builder.append(destinationKey);
    builder.append(singleSeparator);
    builder.append(FlatFileEncoder.encode(edgeLabel));
    builder.append(singleSeparator);
  }

  /**
   * After the name and type code come three value slots (string, numeric, date), and exactly one
   * is filled: numeric gives "age,2,,30,", date gives "d,5,,,v", and other types give
   * "name,1,Ann,,". Only names, labels and values in the string slot are encoded; numeric and date
   * values are written raw.
   */
  private void createPropertyDescription(StringBuilder builder, String keyName, int valueType,
      String value) {
    builder.append(FlatFileEncoder.encode(keyName));
    builder.append(singleSeparator);
    builder.append(valueType);
    builder.append(singleSeparator);
    if (FlatFileUtils.isValueTypeNumeric(valueType)) {
      builder.append(singleSeparator);
      builder.append(value);
      builder.append(singleSeparator);
    } else if (FlatFileUtils.isValueTypeDate(valueType)) {
      builder.append(singleSeparator);
      builder.append(singleSeparator);
      builder.append(value);
    } else {
      builder.append(FlatFileEncoder.encode(value));
      builder.append(singleSeparator);
      builder.append(singleSeparator);
    }
  }

  /**
   * Yields "%20,,,,": the no-properties code takes the name column, followed by empty type and
   * value slots, so the line keeps the same column count as a property line.
   */
  private void createEmptyPropertyDescription(StringBuilder builder) {
    builder.append(FlatFileUtils.NO_PROPS_CODE);
    builder.append(singleSeparator);
    builder.append(singleSeparator);
    builder.append(singleSeparator);
    builder.append(singleSeparator);
  }
}
