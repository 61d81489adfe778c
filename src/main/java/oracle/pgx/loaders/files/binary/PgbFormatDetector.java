/*
 * Recognises PGB files by extension and by a leading magic int, and builds a FileGraphConfig by
 * walking the file's layout without loading the graph. doAnalyze reads the header, skips the
 * fixed-size topology arrays, reads a flags byte, then skips or reads node and edge keys, property
 * headers, label and shared-pool sections and optional property names; every step must consume
 * exactly the bytes the format places there, or later reads go out of step. Each call to
 * getReadAdapter closes any earlier adapter and reopens the file from the start, and close
 * releases the last adapter along with the base class resources.
 */
package oracle.pgx.loaders.files.binary;

import com.google.common.collect.ImmutableList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.pgx.common.PgxCharset;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.FileGraphConfig;
import oracle.pgx.config.FileGraphConfigBuilder;
import oracle.pgx.config.Format;
import oracle.pgx.loaders.files.FileFormatDetector;
import oracle.pgx.loaders.location.FileGraphLocation;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.vfs.VirtualFileManager;

class PgbFormatDetector extends FileFormatDetector {

  /**
   * Upper bound on the buffer used to read a property name, so a large declared length does not
   * allocate its full size before any bytes arrive.
   */
  private static final int READ_CHUNK_SIZE = 8192;

  /**
   * The one open read adapter; it is replaced on each getReadAdapter call and closed in close.
   */
  private PgbReadAdapter adapter = null;

  PgbFormatDetector(FileGraphLocation location) {
    super(location);
  }

  @Override
  public void close() throws IOException {
    AutoCloseableHelper.closeAll(IOException.class, adapter, () -> super.close());
  }

  private PgbReadAdapter getReadAdapter() throws IOException {
    // Both matchesContents and doAnalyze read from the start of the file, so a fresh adapter is
    // opened each time, and the old one is closed first so only one stays open.
    if (adapter != null) {
      adapter.close();
    }

    VirtualFileManager vfm = VirtualFileManager.getInstance();

    adapter = PgbLoaderUtils.getDataAdapterForRead(vfm, getUri(), getLocation().getAttributes());
    return adapter;
  }

  @Override
  protected List<String> getFileExtensions() {
    return ImmutableList.of("pgb", "ebin");
  }

  public boolean matchesContents() throws LoaderException {
    try {
      PgbReadAdapter data = getReadAdapter();
      // Only the first four bytes are checked.
      return data.readInt() == PgbConstants.MAGIC_WORD;
    } catch (IOException e) {
      throw new LoaderException(ErrorMessages.getMessage("CANNOT_READ_THE_FILE", getUri()), e);
    }
  }

  @Override
  public FileGraphConfig doAnalyze() throws LoaderException {
    IdType vertexKeyType = null;
    IdType edgeKeyType = null;
    String[] vertexPropertyNames = null;
    String[] edgePropertyNames = null;
    List<PropertyTypeAndDimensionHolder> vertexProperties;
    List<PropertyTypeAndDimensionHolder> edgeProperties;
    ComponentFlags flags;
    try {
      PgbReadAdapter data = getReadAdapter();

      PgbFileHeader header = PgbLoader.readFileHeader(data, Collections.emptyList(), PgbConstants.MAGIC_WORD, false);
      // The counts are widened to long before multiplying so large graphs do not overflow int; for
      // example numNodes 3, edgeSize 4, nodeSize 4 and numEdges 5 skip (3 + 1) * 4 + 4 * 5 = 36
      // bytes.
      data.skip((header.numNodes + 1L) * header.edgeSize + header.nodeSize * header.numEdges);
      flags = ComponentFlags.fromByte(data.readByte());

      if (flags.hasNodeKey) {
        vertexKeyType = PgbLoaderUtils.readNodeKeyType(data);
        // Integer and long keys are fixed width, so 1000 long node keys take 8000 bytes; other key
        // types stop the analysis.
        switch (vertexKeyType) {
          case INTEGER:
            data.skip((long) header.numNodes * Integer.BYTES);
            break;
          case LONG:
            data.skip((long) header.numNodes * Long.BYTES);
            break;
          case STRING:
            // String keys: the int is read and discarded, then the long is the total key byte count,
            // and each key also has a 4-byte length prefix.
            data.readInt();
            // For example 10 nodes with 50 key bytes in total skip 50 + 4 * 10 = 90 bytes.
            data.skip(data.readLong() + (long) Integer.BYTES * header.numNodes);
            break;

          default:
            throw new LoaderException(ErrorMessages.getMessage("UNSUPPORTED_NODE_KEY_TYPE", vertexKeyType));
        }
      }

      if (flags.hasEdgeKey) {
        edgeKeyType = PgbLoaderUtils.readEdgeKeyType(data);
        // Only long edge keys are accepted, which is why buildGraphConfig never sets an edge id
        // type; each takes 8 bytes.
        if (edgeKeyType != IdType.LONG) {
          throw new LoaderException(ErrorMessages.getMessage("UNSUPPORTED_EDGE_KEY_TYPE", edgeKeyType));
        }
        data.skip(header.numEdges * Long.BYTES);
      }

      // The vertex property section comes before the edge section, so this order must match the
      // file.
      vertexProperties = readPropertyTypesAndDimensions(data);
      edgeProperties = readPropertyTypesAndDimensions(data);

      // Names come after the label and shared-pool sections, so those are skipped first; without
      // names, buildGraphConfig uses index-based fallback names.
      if (flags.hasPropertyNames) {
        skipToPropertyNames(data, flags);
        vertexPropertyNames = readPropertyNames(data, vertexProperties.size());
        edgePropertyNames = readPropertyNames(data, edgeProperties.size());
      }
    } catch (IOException e) {
      throw new LoaderException(ErrorMessages.getMessage("CANNOT_READ_THE_FILE", getUri()), e);
    }
    return buildGraphConfig(getUri(),
      flags,
      vertexKeyType,
      edgeKeyType,
      edgeProperties,
      vertexProperties,
      vertexPropertyNames,
      edgePropertyNames);
  }

  /**
   * Each name is an int byte count followed by that many bytes, decoded with PgxCharset's charset;
   * a count of zero gives an empty name.
   */
  private String[] readPropertyNames(PgbReadAdapter data, int length) throws IOException {
    String[] propertyNames = new String[length];
    Charset charset = PgxCharset.getCharset();
    for (int i = 0; i < length; ++i) {
      int numBytes = data.readInt();
      byte[] stringBytes = readBytes(data, numBytes);
      propertyNames[i] = new String(stringBytes, charset);
    }
    return propertyNames;
  }

  /**
   * Reads in chunks of at most 8192 bytes and shrinks the last chunk to fit: for 20000 bytes it
   * reads 8192, 8192, then 3616. A negative length is rejected, and zero returns an empty array.
   */
  private static byte[] readBytes(PgbReadAdapter data, int numBytes) throws IOException {
    if (numBytes < 0) {
      throw new IOException("invalid property name length: " + numBytes);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(numBytes, READ_CHUNK_SIZE));
    byte[] chunk = new byte[Math.min(numBytes, READ_CHUNK_SIZE)];
    int remaining = numBytes;
    while (remaining > 0) {
      if (remaining < chunk.length) {
        chunk = new byte[remaining];
      }
      data.copyIntoArray(chunk);
      out.write(chunk, 0, chunk.length);
      remaining -= chunk.length;
    }
    return out.toByteArray();
  }

  /**
   * Skips, in file order, the node label section, the edge label section, the shared pools (an int
   * count, then one section each), and finally one long that is read and discarded.
   */
  private void skipToPropertyNames(PgbReadAdapter data, ComponentFlags flags) throws IOException {
    if (flags.hasNodeLabels) {
      skipWithHeaderAndDataSize(data, Integer.BYTES);
    }
    if (flags.hasEdgeLabel) {
      skipWithHeaderAndDataSize(data, Integer.BYTES);
    }

    int numSharedPools = data.readInt();
    for (int i = 0; i < numSharedPools; ++i) {
      skipWithHeaderAndDataSize(data, Integer.BYTES);
    }
    data.readLong();
  }

  /**
   * Each section is a fixed header, a long data size and the data itself; with a 4-byte header and
   * a data size of 100, this moves 4 + 8 + 100 = 112 bytes forward.
   */
  private void skipWithHeaderAndDataSize(PgbReadAdapter data, long headerSize) throws IOException {
    data.skip(headerSize);
    long dataSize = data.readLong();
    data.skip(dataSize);
  }

  /**
   * A dimension of 0 marks a scalar property; a positive dimension marks a vector property whose
   * type is the component type.
   */
  private static final class PropertyTypeAndDimensionHolder {
    final PropertyType type;
    final int dimension;

    public PropertyTypeAndDimensionHolder(PropertyType type, int dimension) {
      this.type = type;
      this.dimension = dimension;
    }
  }

  /**
   * Each property header is an int type tag and a long data size, followed by the data, which is
   * skipped; for a vector, the component type and dimension ints sit inside that data, so a size
   * of 808 leaves 800 bytes to skip after reading them.
   */
  private static List<PropertyTypeAndDimensionHolder> readPropertyTypesAndDimensions(PgbReadAdapter data) throws IOException, LoaderException {
    int numProperties = data.readInt();
    List<PropertyTypeAndDimensionHolder> properties = new ArrayList<>();
    for (int i = 0; i < numProperties; i++) {
      final int fileType = data.readInt();
      long dataSize = data.readLong();
      if (fileType == PgbConstants.VECTOR_TYPE) {
        final int componentFileType = data.readInt();
        final int dimension = data.readInt();

        properties.add(new PropertyTypeAndDimensionHolder(PgbLoaderUtils.fileTypeToPropertyType(componentFileType), dimension));
        // the data size includes the two header ints that were already read
        dataSize -= 2L * UnsafeUtils.SIZE_OF_Int;
      } else {
        properties.add(new PropertyTypeAndDimensionHolder(PgbLoaderUtils.fileTypeToPropertyType(fileType), 0));
      }
      data.skip(dataSize);
    }
    return properties;
  }

  /**
   * Used when the file carries no names; the third vertex property becomes "__2".
   */
  private static String getFallbackPropertyName(int i) {
    return "__" + i;
  }

  private static FileGraphConfig buildGraphConfig(String uri,
    ComponentFlags flags,
    IdType vertexKeyType,
    IdType edgeKeyType,
    List<PropertyTypeAndDimensionHolder> edgeProperties,
    List<PropertyTypeAndDimensionHolder> vertexProperties,
    String[] vertexPropertyNames,
    String[] edgePropertyNames) {
    // The flags decide whether labels load and whether id indexes and mappings are built; a node
    // key also sets the vertex id type.
    FileGraphConfigBuilder builder = FileGraphConfigBuilder.forFormat(Format.PGB)
      .setUri(uri)
      .setLoadEdgeLabel(flags.hasEdgeLabel)
      .setLoadVertexLabels(flags.hasNodeLabels);
    if (flags.hasNodeKey) {
      builder.setNodeIdType(vertexKeyType);
      builder.setCreateVertexIdIndex(true);
      builder.setCreateVertexIdMapping(true);
    }
    if (flags.hasEdgeKey) {
      assert edgeKeyType == IdType.LONG;
      builder.setCreateEdgeIdIndex(true);
      builder.setCreateEdgeIdMapping(true);
    }
    for (int i = 0; i < vertexProperties.size(); i++) {
      PropertyType propertyType = vertexProperties.get(i).type;
      int dimension = vertexProperties.get(i).dimension;
      String propertyName = getPropertyName(vertexPropertyNames, i);
      // A positive dimension selects the vector variant of the property.
      if (dimension > 0) {
        builder.addVertexVectorProperty(propertyName, propertyType, dimension);
      } else {
        builder.addNodeProperty(propertyName, propertyType);
      }
    }
    for (int i = 0; i < edgeProperties.size(); i++) {
      PropertyType propertyType = edgeProperties.get(i).type;
      int dimension = edgeProperties.get(i).dimension;
      String propertyName = getPropertyName(edgePropertyNames, i);
      if (dimension > 0) {
        builder.addEdgeVectorProperty(propertyName, propertyType, dimension);
      } else {
        builder.addEdgeProperty(propertyName, propertyType);
      }
    }
    return builder.build();
  }

  private static String getPropertyName(String[] propertyNames, int i) {
    // When names were read, the array was sized from the same property list, so index i is always
    // in range.
    if (propertyNames == null) {
      return getFallbackPropertyName(i);
    } else {
      return propertyNames[i];
    }
  }
}
