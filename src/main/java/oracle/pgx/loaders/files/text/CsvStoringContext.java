/*
 * Lays out CSV columns once at construction, then writes table partitions row by row. The
 * constructors create the id, source, destination and label columns in a fixed order, each
 * appending to the header or taking an index. prepareStoring then places each property after them
 * or at its configured index. storeTablePartition sizes one record to the highest index, blanks it
 * per row, fills it by the table's runtime type and writes it with a fresh CsvParser. Column state
 * is shared across calls, while parser, record and writer are replaced on each call.
 */
package oracle.pgx.loaders.files.text;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import oracle.opgutils.CsvParser;
import oracle.opgutils.CsvParserBuilder;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.Constants;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.FileGraphConfig;
import oracle.pgx.config.FileTableConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmEntityTableWithProperties;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.property.impl.DateProperty;

/**
 * A class to store property graphs in CSV format. After construction, the same {@link CsvStoringContext} instance can be
 * used for multiple calls to
 * {@link #storeTablePartition(GmEntityTableWithProperties, BufferedWriter, long, long, GmProperty, PropertyMap)}. It
 * should be re-constructed if the graph configuration changes.
 *
 */
public class CsvStoringContext {

  /**
   * Column names in output order, filled first by the Column constructors and then by
   * prepareStoring; it is written only when hasHeader is true.
   */
  private List<String> header = new ArrayList<>();
  /**
   * Maps a property name to its record index; a property missing here is never written.
   */
  private LinkedHashMap<String, Integer> columns = new LinkedHashMap<>();
  /**
   * Indices held by the id, source, destination or label columns.
   */
  private IntSet metadataColumns = new IntOpenHashSet();

  private final boolean hasHeader;
  private final List<GraphPropertyConfig> propConfigs;
  private final Column idColumn;
  private final Column srcColumn;
  private final Column destColumn;
  private final Column labelColumn;
  private final String labelsSeparator;
  private final Character delimiter;

  private CsvParser parser; // created anew for every partition save
  private String[] record; // re-used for every tuple
  private Writer writer;

  // configurable (at property level) / internal column inference
  private boolean inferColumnIndices = true;
  /**
   * The next inferred index. The Column constructors and prepareStoring both advance it, so the
   * order of those calls fixes the layout.
   */
  private int currentColumnIndex = 0;

  public CsvStoringContext(FileGraphConfig graphConfig, boolean vertexTable) {
    hasHeader = graphConfig.isHeader();
    if (vertexTable) { // vertices table
      propConfigs = graphConfig.getVertexProps();
      // Each stored Column claims the next header slot or inferred index, so reordering these
      // constructions changes the CSV layout. ignoredColumn is already set here because field
      // initializers run before the constructor body.
      idColumn = new Column(graphConfig.getVertexIdColumn(), true);
      srcColumn = ignoredColumn;
      destColumn = ignoredColumn;
      labelColumn =
          new Column(graphConfig.getVertexLabelsColumn(), graphConfig.isVertexLabelsLoadingEnabled());
    } else { // edges table
      propConfigs = graphConfig.getEdgeProps();
      idColumn = new Column(graphConfig.getEdgeIdColumn(), graphConfig.isLoadEdgeKeys());
      srcColumn = new Column(graphConfig.getEdgeSourceColumn(), true);
      destColumn = new Column(graphConfig.getEdgeDestinationColumn(), true);
      labelColumn =
          new Column(graphConfig.getEdgeLabelColumn(), graphConfig.isEdgeLabelLoadingEnabled());
    }
    labelsSeparator = graphConfig.getLoading().getPropertyValueDelimiter();
    delimiter =
        selectDelimiter(graphConfig.getStoring().getSeparator(), graphConfig.getSeparator());
    prepareStoring();
  }

  /**
   * In the table variant, source and destination get columns only when the matching vertex table
   * is configured. The id gets one only with key mapping enabled and keys present, and labels are
   * never written.
   */
  public CsvStoringContext(FileTableConfig tableConfig) {
    hasHeader = tableConfig.isHeader();
    propConfigs = tableConfig.getProps();
    idColumn = new Column(tableConfig.getIdColumn(),
        tableConfig.isKeyMappingEnabled() && tableConfig.hasKeys());
    srcColumn = new Column(tableConfig.getSourceColumn(), tableConfig.getSourceVertexTable() != null);
    destColumn =
        new Column(tableConfig.getDestinationColumn(), tableConfig.getDestinationVertexTable() != null);
    labelColumn = ignoredColumn;
    labelsSeparator = null;
    delimiter =
        selectDelimiter(tableConfig.getStoring().getSeparator(), tableConfig.getSeparator());
    // With no header and no stored metadata column, a single property with an explicit column
    // switches prepareStoring to explicit indices. Every property must then name its column, which
    // is checked only by assertion.
    if (!hasHeader && idColumn.index == Column.INVALID_COLUMN && srcColumn.index == Column.INVALID_COLUMN
        && destColumn.index == Column.INVALID_COLUMN) {
      for (GraphPropertyConfig prop : tableConfig.getProps()) {
        if (prop.getColumn() != null) {
          inferColumnIndices = false;
          break;
        }
      }
    }
    prepareStoring();
  }

  /**
   * The storing separator wins, then the first character of the loading separator, then the
   * default. For example, with no storing separator, a loading separator of "|" yields '|'.
   */
  private Character selectDelimiter(Character storingSeparator, String loadingSeparator) {
    if (storingSeparator != null) {
      return storingSeparator;
    } else if (loadingSeparator != null) {
      return loadingSeparator.charAt(0);
    }
    return Constants.DEFAULT_CSV_STORING_SEPARATOR;
  }

  /**
   * Stores a partition of a data table (either vertex or edges) as a CSV to the given writer and closes the writer.
   *
   * @param table the table to store
   * @param writer the writer to write to
   * @param partitionStart start of the partition (inclusive)
   * @param partitionEnd end of the partition (exclusive)
   * @param labels the set property containing the vertex labels, or the edge label property if we are storing an
   *        edge table
   * @param props the property map of all properties
   * @throws IOException if any I/O exception occurs
   */
  public void storeTablePartition(GmEntityTableWithProperties<?> table, BufferedWriter writer, long partitionStart,
      long partitionEnd, GmProperty<?> labels, PropertyMap props) throws IOException {
    // The writer, parser and record are per-call state, so one context must not store two
    // partitions at once; the writer is also closed at the end, so each call needs a new one.
    this.writer = writer;
    parser = new CsvParserBuilder().withDelimiterChar(delimiter).build();
    // The header is repeated at the start of every partition file.
    if (hasHeader) {
      String[] headerArray = new String[header.size()];
      parser.writeRecord(writer, header.toArray(headerArray));
    }
    // The size comes from the highest mapped index, not the column count, so gaps left by explicit
    // indices become empty fields.
    record = allocatePropertiesArray();
    for (long i = partitionStart; i < partitionEnd; i++) {
      // Blanking keeps values from the previous row out of gaps and unmapped indices.
      Arrays.fill(record, "");
      // The table types are checked in this order. Vertex and edge tables use int ids, so
      // toIntExact throws ArithmeticException for bounds beyond the int range.
      if (table instanceof GmRowTableWithProperties<?>) {
        storeRowTableData((GmRowTableWithProperties<?>) table, i, props);
      } else if (table instanceof GmVertexTableWithProperties) {
        int vertex = Math.toIntExact(i);
        storeVertexTableData((GmVertexTableWithProperties) table, vertex, (GmSetProperty<String>) labels,
            props);
      } else if (table instanceof GmEdgeTableWithProperties) {
        // Here the loop index is a source vertex, so one pass may write zero or many records.
        int vertex = Math.toIntExact(i);
        storeEdgeTableData((GmEdgeTableWithProperties) table, vertex, (GmProperty<String>) labels, props);
      } else {
        throw new IllegalArgumentException(
            ErrorMessages.getMessage("UNSUPPORTED_ENTITY_TYPE", ""));
      }
    }
    writer.flush();
    writer.close();
  }

  private void storeRowTableData(GmRowTableWithProperties<?> table, long row, PropertyMap props) throws IOException {
    if (idColumn.store) {
      record[idColumn.index] = String.valueOf(table.getRowTable().idToKey(row));
    }
    fillProperties(propConfigs, props, row);
    parser.writeRecord(writer, record);
  }

  private void storeVertexTableData(GmVertexTableWithProperties<?> table, int vertex, GmSetProperty<String> labelsProp,
      PropertyMap props) throws IOException {
    if (idColumn.store) {
      record[idColumn.index] = String.valueOf(table.getVertexTable().idToKey(vertex));
    }
    if (labelColumn.store) {
      // All labels go into one field joined by the loading property value delimiter; for example,
      // labels A and B with ";" give "A;B".
      record[labelColumn.index] = String.join(labelsSeparator, labelsProp.GET(vertex));
    }
    fillProperties(propConfigs, props, vertex);
    parser.writeRecord(writer, record);
  }

  private void storeEdgeTableData(GmEdgeTableWithProperties<?> table, int vertex, GmProperty<String> labelProp,
      PropertyMap props) throws IOException {
    GmEdgeTable<?, ?, ?> edgeTable = table.getEdgeTable();
    // The record is blanked once per vertex, not per edge. This is enough because each edge
    // rewrites every mapped slot.
    for (long e = edgeTable.begin(vertex); e < edgeTable.begin(vertex + 1); e++) {
      if (idColumn.store) {
        record[idColumn.index] = String.valueOf(edgeTable.edgeId2LongKey(e));
      }
      // Source and destination keys come from their own tables, which may be different vertex
      // tables.
      record[srcColumn.index] = String.valueOf(edgeTable.getSourceTable().idToKey(vertex));
      record[destColumn.index] =
          String.valueOf(edgeTable.getDestinationTable().idToKey(edgeTable.nodeIdx(e)));
      if (labelColumn.store) {
        record[labelColumn.index] = String.valueOf(labelProp.GET(e));
      }
      fillProperties(propConfigs, props, e);
      parser.writeRecord(writer, record);
    }
  }

  /**
   * In header mode, every header index so far belongs to a metadata column, so properties follow
   * them. A property whose name is already in the header is skipped. For example, src, dst and
   * label plus weight give metadata {0, 1, 2} and put weight at 3.
   */
  private void prepareStoring() {
    if (hasHeader) {
      for (int i = 0; i < header.size(); i++) {
        metadataColumns.add(i);
      }
      propConfigs.forEach(property -> {
        String name = property.getColumn() == null ? property.getName() : property.getColumn().toString();
        if (!header.contains(name)) {
          columns.put(property.getName(), header.size());
          header.add(name);
        }
      });
    } else {
      // Without a header, a property takes the next counted index or its configured number. It is
      // dropped if that index is a metadata column.
      propConfigs.forEach(property -> {
        int columnIndex;
        if (inferColumnIndices) {
          assert property.getColumn() == null;
          columnIndex = currentColumnIndex++;
        } else {
          assert property.getColumn() != null;
          inferColumnIndices = false;
          columnIndex = Integer.parseInt(property.getColumn().toString());
        }
        if (!metadataColumns.contains(columnIndex)) {
          columns.put(property.getName(), columnIndex);
        }
      });
    }
  }

  /**
   * The size is one more than the highest used index, so two empty sets give 0.
   */
  private String[] allocatePropertiesArray() {
    int topColumn = columns.isEmpty() ? -1 : Collections.max(columns.values());
    int topMetaDataColumn = metadataColumns.isEmpty() ? -1 : Collections.max(metadataColumns);
    int recordSize = Math.max(topMetaDataColumn, topColumn) + 1;
    return new String[recordSize];
  }

  /**
   * Only properties present in columns are written. DATE values go through
   * PropertyType.formatDate, and every other type goes through String.valueOf.
   */
  private void fillProperties(List<GraphPropertyConfig> propConfigs, PropertyMap props, long id)
      throws IOException {
    for (GraphPropertyConfig property : propConfigs) {
      String name = property.getName();
      if (columns.containsKey(name)) {
        switch (property.getType()) {
          case DATE:
            record[columns.get(name)] =
                PropertyType.formatDate(((DateProperty) props.get(name)).GET(id));
            break;
          default:
            record[columns.get(name)] =
                String.valueOf(props.get(name).GET(id));
        }
      }
    }
  }

  /**
   * This is an inner class because its constructor reads and changes the enclosing context's
   * header, counters and metadataColumns.
   */
  private class Column {

    private static final int INVALID_COLUMN = -1;

    private final boolean store;
    private final String name;
    private final int index;

    private Column() { // column is invalid
      store = false;
      name = null;
      index = INVALID_COLUMN;
    }

    /**
     * With a header, a stored column takes the next header slot by name. Without one, it takes its
     * configured index or the next counted one and is marked as metadata. An explicit index is
     * expected only before any index has been counted.
     */
    private Column(Object column, boolean store) {
      this.store = store;
      if (store) {
        if (hasHeader) {
          name = column.toString();
          index = header.size();
          header.add(name);
        } else {
          name = null;
          if (column != null) {
            inferColumnIndices = false;
            assert currentColumnIndex == 0;
            index = Integer.parseInt(column.toString());
          } else {
            assert inferColumnIndices;
            index = currentColumnIndex++;
          }
          metadataColumns.add(index);
        }
      } else {
        name = null;
        index = INVALID_COLUMN;
      }
    }
  }

  /**
   * A shared placeholder for absent columns; it holds INVALID_COLUMN and is never stored.
   */
  private final Column ignoredColumn = new Column();

}
