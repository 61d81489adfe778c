/*
 * Reads vertices, edges or table rows from delimited text, one record per element. Each
 * prepare*Loading call opens the stream and resets column state. It reads the header if there is
 * one, resolves each key, label and property column to a record index, and builds the record
 * parser. The getNext* methods then copy each record's fields into a reused vertex, edge or row
 * object. hasMoreElements reads one record ahead and getNextRecord hands that record out, so
 * callers alternate the two. Column indices come from header names, explicit numbers or, when
 * neither is given, consecutive positions in the order columns are resolved.
 */
package oracle.pgx.loaders.files.text.parsers;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import oracle.opgutils.CsvParserBuilder;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.AbstractFileGraphConfig;
import oracle.pgx.config.AbstractFileTableConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.loaders.api.SeparatedParser;
import oracle.pgx.loaders.api.entity.LoaderEdge;
import oracle.pgx.loaders.api.entity.LoaderElement;
import oracle.pgx.loaders.api.entity.LoaderRow;
import oracle.pgx.loaders.api.entity.LoaderVertex;
import oracle.pgx.loaders.files.text.FileGraphParsingContext;
import oracle.pgx.loaders.files.text.FileTableParsingContext;
import oracle.pgx.runtime.LoaderException;

import org.apache.commons.lang3.StringUtils;

public class CsvParser extends AbstractFileParser implements SeparatedParser {

  /**
   * Marks a column that could not be resolved; getColumnIndex rejects any index below zero with an
   * error.
   */
  private static final int UNDEFINED_COLUMN = -1;

  private oracle.opgutils.CsvParser parser;

  private BufferedReader reader;

  /**
   * Counter of records handed out, starting at 1; a header record takes 1, so the first data
   * record then gets 2.
   */
  private int lineIdx = 1;

  /**
   * Record already read by hasMoreElements and not yet returned, or null when none is pending.
   */
  private String[] nextRecord;

  /**
   * Record index of each property's column, filled by prepareProperties and read by
   * loadProperties.
   */
  private Object2IntMap<GraphPropertyConfig> columnIds = new Object2IntOpenHashMap<>();

  /**
   * Highest index resolved so far; without a header the parser is built to return at least
   * largestColumnId + 1 fields per record.
   */
  private int largestColumnId = UNDEFINED_COLUMN;

  /**
   * Set to false once any column is given an explicit number; after that, a column left
   * unspecified gets no consecutive index and fails.
   */
  private boolean inferColumnIds = true;

  /**
   * Next index handed out when columns are inferred by position.
   */
  private int currentColumnId = 0;

  private int rowIdColumnIndex;

  private int vertexIdColumnIndex;

  private int vertexLabelsColumnIndex;

  private int edgeIdColumnIndex;

  private int edgeSrcColumnIndex;

  private int edgeDestColumnIndex;

  private int edgeLabelColumnIndex;

  private final KeyParser<?> edgeSrcKeyReader;

  private final KeyParser<?> edgeDestKeyReader;

  private final Object rowIdColumn;

  private final Object vertexIdColumn;

  private final Object vertexLabelsColumn;

  private final Object edgeIdColumn;

  private final Object edgeSrcColumn;

  private final Object edgeDestColumn;

  private final Object edgeLabelColumn;

  private final boolean loadEdgeId;

  private final String separator;

  /**
   * Graph files: edge endpoints use the same key reader as vertex keys, and there is no row id
   * column.
   */
  public CsvParser(FileGraphParsingContext context, int partition) {
    super(context.getGraphConfig(), partition);
    AbstractFileGraphConfig config = context.getGraphConfig();
    this.edgeSrcKeyReader = this.vertexKeyReader;
    this.edgeDestKeyReader = this.vertexKeyReader;
    this.loadEdgeId = config.isLoadEdgeKeys();
    this.rowIdColumn = null;
    this.vertexIdColumn = config.getVertexIdColumn();
    this.vertexLabelsColumn = config.getVertexLabelsColumn();
    this.edgeIdColumn = config.getEdgeIdColumn();
    this.edgeSrcColumn = config.getEdgeSourceColumn();
    this.edgeDestColumn = config.getEdgeDestinationColumn();
    this.edgeLabelColumn = config.getEdgeLabelColumn();
    this.separator = config.getSeparator() != null ? config.getSeparator() : ",";
  }

  /**
   * Table files: one id column serves as row, vertex and edge key, endpoint key types come from
   * the table config, and labels are not read.
   */
  public CsvParser(FileTableParsingContext context, int partition) {
    super(context.getTableConfig(), partition);
    AbstractFileTableConfig config = context.getTableConfig();
    this.edgeSrcKeyReader = KeyParser.forType(config.getSourceVertexIdType());
    this.edgeDestKeyReader = KeyParser.forType(config.getDestinationVertexIdType());
    this.loadEdgeId = config.getLoading().isCreateKeyMapping();
    Object idColumn = config.getIdColumn();
    this.rowIdColumn = idColumn;
    this.edgeIdColumn = idColumn;
    this.vertexIdColumn = idColumn;
    this.edgeSrcColumn = config.getSourceColumn();
    this.edgeDestColumn = config.getDestinationColumn();
    this.edgeLabelColumn = null;
    this.vertexLabelsColumn = null;
    this.separator = config.getSeparator() != null ? config.getSeparator() : ",";
  }

  @Override
  public LoaderVertex getNextVertex()
      throws Exception {
    String[] record = getNextRecord();
    // The same vertex object is reused for every record, so it is cleared before it is filled.
    vertex.clear();
    String key = record[vertexIdColumnIndex];
    if (isStrictModeEnabled) {
      assertVertexIsUnique(key);
    }
    vertex.setVertexKey(readVertexKey(key));

    if (isVertexLabelsLoadingEnabled) {
      // The whole field is added as a single label; an empty field adds none.
      String vertexLabels = record[vertexLabelsColumnIndex];
      if (StringUtils.isNotEmpty(vertexLabels)) {
        vertex.addLabel(vertexLabels);
      }
    }
    loadProperties(record, vertex, vertexProps);
    return vertex;
  }

  @Override
  public LoaderEdge getNextEdge()
      throws Exception {
    String[] record = getNextRecord();
    edge.clear();

    // The id column is read only when edge keys are loaded; otherwise no key is set here.
    if (loadEdgeId) {
      String key = record[edgeIdColumnIndex];
      if (isStrictModeEnabled) {
        assertEdgeIsUnique(key);
      }
      edge.setEdgeKey(readEdgeKey(key));
    }
    // Endpoints are parsed with their own key readers, which for table files may differ from the
    // vertex key type.
    edge.setSourceVertex(readVertexKey(edgeSrcKeyReader, record[edgeSrcColumnIndex]));
    edge.setDestinationVertex(readVertexKey(edgeDestKeyReader, record[edgeDestColumnIndex]));

    if (isEdgeLabelLoadingEnabled) {
      edge.setEdgeLabel(record[edgeLabelColumnIndex]);
    }
    loadProperties(record, edge, edgeProps);

    return edge;
  }


  @Override
  public LoaderRow getNextRow()
      throws Exception {
    String[] record = getNextRecord();
    row.clear();
    // Rows get a key only when a row key reader exists.
    if (rowKeyReader != null) {
      String key = record[rowIdColumnIndex];
      if (isStrictModeEnabled) {
        assertRowIsUnique(key);
      }
      row.setKey(readRowKey(key));
    }
    loadProperties(record, row, rowProps);
    return row;
  }


  private void loadProperties(String[] record,
      LoaderElement element,
      List<GraphPropertyConfig> properties)
      throws Exception {
    for (int i = 0; i < properties.size(); i++) {
      GraphPropertyConfig property = properties.get(i);
      // Property i of the element comes from the column resolved for the i-th property config, so
      // the order of the list fixes the property slots.
      String value = record[columnIds.get(property)];
      element.setProperty(i, value);
    }
  }

  @Override
  public void prepareVertexLoading()
      throws LoaderException {
    try {
      prepareRecords(getVertexStreamReader());
    } catch (IOException e) {
      throw new LoaderException(ErrorMessages.getMessage("CANNOT_READ_THE_FILE", filename), e);
    }
    // header is null when the file has none, which makes getColumnIndex use explicit or positional
    // indices.
    Map<String, Integer> header = prepareParserIfHeader();

    // Without a header and with no numbered columns, resolution order sets positions: vertex key
    // 0, labels 1 if enabled, then the properties in order.
    vertexIdColumnIndex = getColumnIndex(vertexIdColumn, "vertex key", header);
    if (isVertexLabelsLoadingEnabled) {
      vertexLabelsColumnIndex = getColumnIndex(vertexLabelsColumn, "vertex labels", header);
    }
    prepareProperties(vertexProps, header);

    // The headerless parser is built last because its minimum record size depends on every column
    // resolved above.
    prepareParserIfNoHeader();
  }

  @Override
  public void prepareEdgeLoading()
      throws LoaderException {
    try {
      prepareRecords(getEdgeStreamReader());
    } catch (IOException e) {
      throw new LoaderException(ErrorMessages.getMessage("CANNOT_READ_THE_FILE", filename), e);
    }
    Map<String, Integer> header = prepareParserIfHeader();

    if (loadEdgeId) {
      edgeIdColumnIndex = getColumnIndex(edgeIdColumn, "edge id", header);
    }
    // In a headerless edge file with no numbered columns and no ids or labels, source is column 0
    // and destination column 1, and properties follow.
    edgeSrcColumnIndex = getColumnIndex(edgeSrcColumn, "edge source", header);
    edgeDestColumnIndex = getColumnIndex(edgeDestColumn, "edge destination", header);
    if (isEdgeLabelLoadingEnabled) {
      edgeLabelColumnIndex = getColumnIndex(edgeLabelColumn, "edge label", header);
    }
    prepareProperties(edgeProps, header);

    prepareParserIfNoHeader();
  }

  @Override
  public void prepareRowLoading()
      throws LoaderException {
    try {
      prepareRecords(getRowStreamReader());
    } catch (IOException e) {
      throw new LoaderException(ErrorMessages.getMessage("CANNOT_READ_THE_FILE", filename), e);
    }
    Map<String, Integer> header = prepareParserIfHeader();

    if (rowKeyReader != null) {
      rowIdColumnIndex = getColumnIndex(rowIdColumn, "row id", header);
    }

    prepareProperties(rowProps, header);
    prepareParserIfNoHeader();
  }

  private void prepareRecords(InputStreamReader reader)
      throws IOException {
    // Column positions and the record count are reset per load phase so that one phase's columns
    // do not affect the next.
    columnIds.clear();
    largestColumnId = UNDEFINED_COLUMN;
    inferColumnIds = true;
    currentColumnId = 0;
    lineIdx = 1;
    this.reader = new BufferedReader(reader);
  }

  private Map<String, Integer> prepareParserIfHeader()
      throws LoaderException {
    if (hasHeader) {
      // Only the separator's first character is used as delimiter; the parser is built before the
      // header is read because reading the header needs it.
      parser = new CsvParserBuilder()
          .withDelimiterChar(separator.charAt(0))
          .build();
      return getHeaderFromFirstRecord();
    } else {
      return null;
    }
  }

  private void prepareParserIfNoHeader() {
    if (!hasHeader) {
      parser = new CsvParserBuilder()
          .withDelimiterChar(separator.charAt(0))
          .withMinRecordSize(largestColumnId + 1)
          .build();
    }
  }

  private void prepareProperties(List<GraphPropertyConfig> properties,
      @Nullable Map<String, Integer> header)
      throws LoaderException {
    for (GraphPropertyConfig prop : properties) {
      Object column = prop.getColumn();
      if (header != null && column == null) {
        // In files with headers, by default use column header if the property doesn't have a
        // column specified
        column = prop.getName();
      }
      columnIds.put(prop, getColumnIndex(column, "property \"" + prop.getName() + "\"", header));
    }
  }

  private int getColumnIndex(Object column, String errorMsg,
      @Nullable Map<String, Integer> header)
      throws LoaderException {
    int columnId = UNDEFINED_COLUMN;
    if (header != null) {
      // With a header, the column is looked up by name; a name missing from the header gives
      // UNDEFINED_COLUMN and so an error.
      columnId = column != null ?
          header.getOrDefault(column.toString(), UNDEFINED_COLUMN) : UNDEFINED_COLUMN;
    } else if (column != null) {
      // An explicit number turns inference off; it is rejected if a position was already inferred.
      inferColumnIds = false;
      if (currentColumnId > 0) {
        throw new LoaderException(
            ErrorMessages.getMessage("CSV_PARTIAL_COLUMN_INDICES", filename));
      }
      // Integer.parseInt throws NumberFormatException for a non-numeric value, and a negative
      // number fails the check below.
      columnId = Integer.parseInt(column.toString());
    } else if (inferColumnIds) {
      // Example: a vertex key and two properties, all unspecified, get 0, 1 and 2, so
      // largestColumnId ends at 2 and records must have three fields.
      columnId = currentColumnId++;
    }

    if (columnId < 0) {
      throw new LoaderException(
          ErrorMessages.getMessage("CSV_UNSPECIFIED_COLUMN", errorMsg, filename));
    } else {
      if (columnId > largestColumnId) {
        largestColumnId = columnId;
      }
    }
    return columnId;
  }

  private Map<String, Integer> getHeaderFromFirstRecord()
      throws LoaderException {
    if (!hasMoreElements()) {
      throw new LoaderException(ErrorMessages.getMessage("CSV_MISSING_HEADER", filename));
    } else {
      Map<String, Integer> header = new HashMap<>();
      String[] record = getNextRecord();
      for (int i = 0; i < record.length; i++) {
        // If a name repeats in the header, its last position wins because later puts overwrite
        // earlier ones.
        header.put(record[i], i);
      }
      return header;
    }
  }

  private String[] getNextRecord()
      throws LoaderException {
    // Returns the record peeked by hasMoreElements if there is one, otherwise reads a new one.
    String[] record = nextRecord == null ? readRecord() : nextRecord;
    // lineNumber, used in element and error reporting, is taken from the record counter.
    lineNumber = lineIdx++;
    nextRecord = null;
    return record;
  }

  @Override
  public boolean hasMoreElements()
      throws LoaderException {
    // Peeks at most one record; repeated calls do not advance the stream until getNextRecord takes
    // the pending record.
    if (nextRecord == null) {
      nextRecord = readRecord();
    }
    // A null from the parser's readRecord is treated as end of input.
    return nextRecord != null;
  }

  private String[] readRecord()
      throws LoaderException {
    try {
      return parser.readRecord(reader);
    } catch (IllegalArgumentException e) {
      throw new LoaderException(ErrorMessages.getMessage("CSV_PARSING_ERROR", "record",
          e.getMessage(), lineIdx, filename));
    } catch (IOException e) {
      throw new LoaderException(ErrorMessages.getMessage("CANNOT_READ_THE_FILE", filename), e);
    }
  }

  @Override
  public void parseHeader() {
  }

  @Override
  public void close() {
    AutoCloseableHelper.closeAll(reader);
  }
}
