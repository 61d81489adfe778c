/*
 * Writes vertex, edge and row tables to text files, splitting each table into contiguous index
 * ranges with one output URI per range. Each store method takes its URIs either from the table's
 * own URI list, when the storing config is empty, or builds them from the storing config's base
 * path, partition count and extension. For each range it calls storeTablePartition, which opens a
 * buffered writer in the runtime charset through the virtual file manager and passes it to the
 * subclass's abstract writer method. Subclasses format only the rows; opening, closing and
 * wrapping IOException are handled here.
 */
package oracle.pgx.loaders.files.text;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Map;

import oracle.pgx.common.util.Constants;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.AbstractFileTableConfig;
import oracle.pgx.config.FileGraphStoringConfig;
import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.loaders.api.AbstractTableStorer;
import oracle.pgx.loaders.api.StorerException;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmEntityTableWithProperties;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.vfs.VirtualFileManager;

import org.apache.commons.io.FilenameUtils;

public abstract class FileTableStorer extends AbstractTableStorer {

  /**
   * Platform line separator, for subclasses to end each written line with.
   */
  protected static final String LINE_SEPARATOR = System.lineSeparator();
  protected final VirtualFileManager vfm = VirtualFileManager.getInstance();
  protected final Charset charset;
  protected final AbstractFileTableConfig tableConfig;
  protected final FileGraphStoringConfig storingConfig;
  /**
   * Read once at construction; it decides, for every store call, whether the URI list or the
   * storing config names the output files.
   */
  protected final boolean emptyStoringConfig;
  /**
   * Not final, so a subclass constructor may replace the separator chosen below.
   */
  protected char singleSeparator;

  public FileTableStorer(TaskContext origin, GraphTableConfig tableConfig) {
    super(origin, tableConfig);
    // The table config must be an AbstractFileTableConfig, or this cast throws ClassCastException.
    this.tableConfig = (AbstractFileTableConfig) tableConfig;
    this.storingConfig = this.tableConfig.getStoring();
    this.emptyStoringConfig = storingConfig.isEmpty();
    this.charset = Charset.forName(getRuntimeConfig().getCharacterSet());
    String separator = this.tableConfig.getSeparator();
    // Only the first character of the configured separator is kept, so ";|" gives ';'; with no
    // separator the default constant is used.
    this.singleSeparator = separator == null
        ? Constants.DEFAULT_FILE_STORING_SEPARATOR : separator.charAt(0);
  }

  @Override
  public void storeVertexTable(GmVertexTableWithProperties vertexTable, boolean overwrite)
      throws StorerException {
    final int numVertices = vertexTable.getVertexTable().numVertices();
    if (emptyStoringConfig) {
      // One partition per configured URI; with an empty URI list the loop does not run and nothing
      // is written.
      int numPartitions = tableConfig.getUris().size();
      for (int partitionIndex = 0; partitionIndex < numPartitions; partitionIndex++) {
        String uri = tableConfig.getUris().get(partitionIndex);
        // The product is taken in long so index * count cannot overflow int before dividing. With
        // 10 vertices and 3 partitions the ranges are [0,3), [3,6) and [6,10); each end equals the
        // next start, so every vertex lands in exactly one range.
        int partitionStart = (int) ((long) partitionIndex * numVertices / numPartitions);
        int partitionEnd = (int) ((long) (partitionIndex + 1) * numVertices / numPartitions);
        storeTablePartition(vertexTable, uri, overwrite, partitionStart, partitionEnd);
      }
    } else {
      // Here the partition count comes from the storing config, and getPartitionUri builds each
      // name from the vertex extension.
      int numPartitions = storingConfig.getNumPartitions();
      for (int partitionIndex = 0; partitionIndex < numPartitions; partitionIndex++) {
        String uri = getPartitionUri(partitionIndex, storingConfig.getVertexExtension());
        int partitionStart = (int) ((long) partitionIndex * numVertices / numPartitions);
        int partitionEnd = (int) ((long) (partitionIndex + 1) * numVertices / numPartitions);
        storeTablePartition(vertexTable, uri, overwrite, partitionStart, partitionEnd);
      }
    }
  }

  @Override
  public void storeEdgeTable(GmEdgeTableWithProperties edgeTable, boolean overwrite)
      throws StorerException {
    // Edge ranges are bounds over the source vertex count, not the edge count, so the subclass
    // decides which edges a vertex range covers.
    final int numVertices = edgeTable.getEdgeTable().getSourceTable().numVertices();
    if (emptyStoringConfig) {
      int numPartitions = tableConfig.getUris().size();
      for (int partitionIndex = 0; partitionIndex < numPartitions; partitionIndex++) {
        String uri = tableConfig.getUris().get(partitionIndex);
        int partitionStart = (int) ((long) partitionIndex * numVertices / numPartitions);
        int partitionEnd = (int) ((long) (partitionIndex + 1) * numVertices / numPartitions);
        storeTablePartition(edgeTable, uri, overwrite, partitionStart, partitionEnd);
      }
    } else {
      int numPartitions = storingConfig.getNumPartitions();
      for (int partitionIndex = 0; partitionIndex < numPartitions; partitionIndex++) {
        String uri = getPartitionUri(partitionIndex, storingConfig.getEdgeExtension());
        int partitionStart = (int) ((long) partitionIndex * numVertices / numPartitions);
        int partitionEnd = (int) ((long) (partitionIndex + 1) * numVertices / numPartitions);
        storeTablePartition(edgeTable, uri, overwrite, partitionStart, partitionEnd);
      }
    }
  }

  @Override
  public void storeRowTable(GmRowTableWithProperties rowTable, boolean overwrite)
      throws StorerException {
    // The row count is already long, so the range arithmetic below needs no widening cast.
    final long numRows = rowTable.getEntityTable().numElements();
    if (emptyStoringConfig) {
      int numPartitions = tableConfig.getUris().size();
      for (int partitionIndex = 0; partitionIndex < numPartitions; partitionIndex++) {
        String uri = tableConfig.getUris().get(partitionIndex);
        long partitionStart = partitionIndex * numRows / numPartitions;
        long partitionEnd = (partitionIndex + 1) * numRows / numPartitions;
        storeTablePartition(rowTable, uri, overwrite, partitionStart, partitionEnd);
      }
    } else {
      int numPartitions = storingConfig.getNumPartitions();
      for (int partitionIndex = 0; partitionIndex < numPartitions; partitionIndex++) {
        String uri = getPartitionUri(partitionIndex, storingConfig.getRowExtension());
        long partitionStart = partitionIndex * numRows / numPartitions;
        long partitionEnd = (partitionIndex + 1) * numRows / numPartitions;
        storeTablePartition(rowTable, uri, overwrite, partitionStart, partitionEnd);
      }
    }
  }

  /**
   * For example, base path "out/g", 3 partitions and extension "csv" give "out/g_1.csv". With a
   * single partition the index is omitted, giving "out/g.csv". Without a base path, the first URI
   * minus its extension is used.
   */
  private String getPartitionUri(int partitionId, String extension) {
    // Partition ids are used as given, so the first partition gets "_0".
    // FilenameUtils.removeExtension strips only the last extension, so "data/t.csv.gz" becomes
    // "data/t.csv" before the suffix is added.
    String basePath = storingConfig.getBasePath();
    return (basePath == null ? FilenameUtils.removeExtension(tableConfig.getUris().get(0)) : basePath)
        + (storingConfig.getNumPartitions() > 1 ? "_" + partitionId : "")
        + "." + extension;
  }

  protected final void storeTablePartition(GmEntityTableWithProperties<?> table, String uri,
      boolean overwrite, long partitionStart, long partitionEnd) throws StorerException {
    // try-with-resources closes and flushes the writer even when the subclass throws. IOException
    // from opening, writing or closing is rewrapped with the URI, while StorerException passes
    // through unchanged.
    try (BufferedWriter writer = getWriter(uri, overwrite);) {
      storeTablePartition(table, writer, partitionStart, partitionEnd);
    } catch (IOException e) {
      throw new StorerException(
          ErrorMessages
              .getMessage("CANNOT_WRITE_THE_GRAPH", uri),
          e);
    }
  }

  /**
   * Subclasses write rows in [partitionStart, partitionEnd) to the writer; the caller owns it and
   * closes it.
   */
  protected abstract void storeTablePartition(GmEntityTableWithProperties<?> table,
      BufferedWriter writer, long partitionStart, long partitionEnd) throws StorerException,
      IOException;

  protected final BufferedWriter getWriter(String uri, boolean overwrite)
      throws StorerException, IOException {
    return new BufferedWriter(new OutputStreamWriter(getOutputStream(uri, overwrite), charset));
  }

  protected final OutputStream getOutputStream(String uri, boolean overwrite) throws IOException {
    // The overwrite flag and the table config's attributes go straight to the virtual file
    // manager, which decides how an existing file is handled.
    return vfm.getOutputStream(uri, overwrite, getAttributes());
  }

  private final Map<String, String> getAttributes() {
    return tableConfig.getAttributes();
  }
}
