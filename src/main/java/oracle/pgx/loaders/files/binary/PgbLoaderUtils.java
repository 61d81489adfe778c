/*
 * Static helpers that read the parts of a binary graph file through a PgbReadAdapter: CSR offset
 * and neighbor arrays, vertex, edge and row key mappings, typed property blocks, and shared string
 * pools. Each helper consumes bytes from the adapter's current position, so callers must invoke
 * them in the order the sections appear in the file. String properties backed by shared pools are
 * first loaded as long id arrays and recorded in property2SharedIdMap. After loadAllSharedPools
 * fills the DictionaryForLoadingPool, transformProperties swaps those id arrays for string
 * properties. getDataAdapterForRead chooses between memory-mapped and streamed reading.
 */
package oracle.pgx.loaders.files.binary;

import static oracle.pgx.common.types.IdType.INTEGER;
import static oracle.pgx.common.types.IdType.LONG;
import static oracle.pgx.common.types.IdType.STRING;
import static oracle.pgx.common.util.ErrorMessages.getMessage;
import static oracle.pgx.runtime.util.arrays.Initialize.ZERO_INIT;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.pgx.common.PgxCharset;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.EdgeKeyMapping;
import oracle.pgx.runtime.EdgeKeyMappingImpl;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.keymapping.IdentityKeyMapping;
import oracle.pgx.runtime.keymapping.IntKeyMapping;
import oracle.pgx.runtime.keymapping.KeyMapping;
import oracle.pgx.runtime.keymapping.LongKeyMapping;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.property.impl.CsrPooledStringSetProperty;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.property.impl.LongSetProperty;
import oracle.pgx.runtime.property.impl.PooledStringProperty;
import oracle.pgx.runtime.property.impl.PrefixedPooledStringProperty;
import oracle.pgx.runtime.property.impl.StringProperty;
import oracle.pgx.runtime.property.impl.StringSetProperty;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.IntArrayToLongArrayWrapper;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.LongArrayToIntArrayWrapper;
import oracle.pgx.runtime.vertexkeymapping.IdentityVertexKeyMapping;
import oracle.pgx.runtime.vertexkeymapping.IntVertexKeyMappingImpl;
import oracle.pgx.runtime.vertexkeymapping.LongVertexKeyMapping;
import oracle.pgx.runtime.vertexkeymapping.StringVertexKeyMapping;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;
import oracle.pgx.vfs.VirtualFileManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods and a logger, so each method works solely on the adapter and arguments
 * it is given.
 */
class PgbLoaderUtils {
  private static final Logger LOG = LoggerFactory.getLogger(PgbLoaderUtils.class);

  /**
   * Allocates numSourceVertices + 1 zeroed offsets, so the edges of vertex v are the range
   * begin[v] up to begin[v + 1]. edgeSize is the byte width of each stored offset. When it equals
   * Integer.BYTES the adapter is handed an int-array view of begin; otherwise it gets begin
   * itself.
   */
  static LongArray readBeginArray(
      DataStructureFactory dataStructureFactory,
      PgbReadAdapter dataAdapter,
      long numSourceVertices,
      long edgeSize
  ) throws IOException {
    LongArray begin = dataStructureFactory.allocateLongArray(numSourceVertices + 1, ZERO_INIT);
    if (edgeSize == Integer.BYTES) {
      dataAdapter.copyIntoArray(new LongArrayToIntArrayWrapper(begin));
    } else {
      dataAdapter.copyIntoArray(begin);
    }
    return begin;
  }

  /**
   * The result is always an int array with one neighbor index per edge. nodeSize is the byte width
   * of each stored index: 4-byte values are copied directly, and wider values go through a
   * long-array view of nodeIdx.
   */
  static IntArray readNodeIdxArray(
      DataStructureFactory dataStructureFactory,
      PgbReadAdapter dataAdapter,
      long numEdges,
      long nodeSize
  ) throws IOException {
    IntArray nodeIdx = dataStructureFactory.allocateIntArray(numEdges);
    if (nodeSize == Integer.BYTES) {
      dataAdapter.copyIntoArray(nodeIdx);
    } else {
      dataAdapter.copyIntoArray(new IntArrayToLongArrayWrapper(nodeIdx));
    }
    return nodeIdx;
  }

  /**
   * Returns true when the neighbors of every vertex are non-decreasing. Equal neighbors are
   * allowed, so 2,5,5,7 passes while 3,1 fails. A graph with no vertices returns true. Vertex
   * ranges are split across threads, and a shared AtomicBoolean lets every segment stop once any
   * violation is found.
   */
  static boolean isSemiSorted(LongArray begin, IntArray nodeIdx) {
    // check if edge array is semi-sorted, i.e. neighbor ids are ascending
    AtomicBoolean signal = new AtomicBoolean(false);
    // begin holds one more entry than there are vertices, so length() - 1 is the vertex count.
    Parallel.foreach(new ThreadPool.ForEachLong(begin.length() - 1) {
      @Override
      public void doSegment(long from, long to) {
        for (long node = from; node < to; node++) {
          // Checked once per vertex so other segments stop soon after one of them has found a
          // violation.
          if (signal.get()) {
            // a violation was already detected
            return;
          }

          // Starting at -1 means any non-negative first neighbor passes the check.
          int last = -1;
          final long edgeEnd = begin.get(node + 1);
          for (long edge = begin.get(node); edge < edgeEnd; edge++) {
            final int current = nodeIdx.get(edge);

            // Strictly less than, so duplicate neighbor ids do not count as a violation.
            if (current < last) {
              signal.set(true);
              return;
            }

            last = current;
          }
        }
      }
    });
    return !signal.get();
  }

  /**
   * If the file has no vertex keys, an identity mapping is returned. The exception is when
   * vertices exist and the config both defines keys and asks to load them, which throws. Otherwise
   * the key type tag is read and checked against the configured type, and the keys are then read
   * into a freshly created mapping. A LONG config accepts INTEGER file keys: strict mode throws,
   * and otherwise a warning is logged. Any other mismatch throws a LoaderException.
   */
  static VertexKeyMapping loadVertexKeys(
      DataStructureFactory dataStructureFactory,
      PgbReadAdapter dataAdapter,
      boolean fileHasNodeKeys,
      boolean configHasKeys,
      boolean loadVertexKeys,
      boolean strictMode,
      IdType vertexIdType,
      int numVertices
  ) throws LoaderException, IOException {
    if (!fileHasNodeKeys) {
      if (numVertices > 0) {
        if (configHasKeys && loadVertexKeys) {
          throw new IllegalArgumentException(getMessage("NO_NODE_KEY_MAPPING_IN_FILE"));
        }
      }
      // Also used when numVertices is zero, whatever the config says.
      return new IdentityVertexKeyMapping(numVertices);
    }

    VertexKeyMapping keyMapping =
        VertexKeyMapping.createVertexKeyMapping(dataStructureFactory, numVertices, vertexIdType);

    // Consumes one int from the adapter, so this must come right before the key data.
    IdType actualNodeKeyType = readNodeKeyType(dataAdapter);

    if (vertexIdType == LONG && actualNodeKeyType == INTEGER) {
      String msg = getMessage("PGB_LOADING_VERTEX_INT_KEYS_AS_LONG_KEYS");
      if (strictMode) {
        throw new IllegalArgumentException(msg);
      } else {
        LOG.warn(msg);
      }
    } else if (vertexIdType != actualNodeKeyType) {
      throw new LoaderException(getMessage("NODE_ID_UNEXPECTED_TYPE", vertexIdType, actualNodeKeyType));
    }

    // Dispatches on the configured type. The LONG branch also gets the file's type, so it knows
    // whether to read ints or longs.
    switch (vertexIdType) {
      case INTEGER:
        loadVertexKeys(dataAdapter, (IntVertexKeyMappingImpl)keyMapping, numVertices);
        break;
      case LONG:
        loadVertexKeys(dataAdapter, (LongVertexKeyMapping)keyMapping, actualNodeKeyType, numVertices);
        break;
      case STRING:
        loadVertexKeys(dataAdapter, (StringVertexKeyMapping)keyMapping, numVertices);
        break;
      default:
        throw new LoaderException(getMessage("UNSUPPORTED_NODE_KEY_TYPE", vertexIdType));
    }

    return keyMapping;
  }

  /**
   * Returns null, not an identity mapping, when the file has no edge keys, so callers must handle
   * null. It throws only when edges exist and the config both defines keys and asks to load them.
   * Edge keys are always stored as longs.
   */
  static EdgeKeyMapping loadEdgeKeys(
      DataStructureFactory dataStructureFactory,
      PgbReadAdapter dataAdapter,
      boolean fileHasEdgeKeys,
      boolean configHasKeys,
      boolean loadEdgeKeys,
      long numEdges
  ) throws LoaderException, IOException {
    if (!fileHasEdgeKeys) {
      if (numEdges > 0) {
        if (configHasKeys && loadEdgeKeys) {
          throw new IllegalArgumentException(getMessage("NO_EDGE_KEY_MAPPING_IN_FILE"));
        }
      }
      return null;
    }

    // Consumes the type tag and throws a LoaderException for any tag other than LONG_TYPE; the
    // returned type itself is not needed.
    readEdgeKeyType(dataAdapter);
    LongArray edgeKeys = dataStructureFactory.allocateLongArray(numEdges);
    dataAdapter.copyIntoArray(edgeKeys);
    return new EdgeKeyMappingImpl(edgeKeys);
  }

  /**
   * Follows the same steps as loadVertexKeys, but for rows: counts are long and only INTEGER or
   * LONG ids are accepted. A STRING id type reaches the default branch and throws
   * UNSUPPORTED_ROW_KEY_TYPE.
   */
  static KeyMapping loadRowKeys(
      DataStructureFactory dataStructureFactory,
      PgbReadAdapter dataAdapter,
      boolean fileHasKeys,
      boolean configHasKeys,
      boolean loadKeys,
      boolean strictMode,
      IdType idType,
      long numRows
  ) throws LoaderException, IOException {
    if (!fileHasKeys) {
      if (numRows > 0) {
        if (configHasKeys && loadKeys) {
          throw new IllegalArgumentException(getMessage("NO_ROW_KEY_MAPPING_IN_FILE"));
        }
      }
      return new IdentityKeyMapping(numRows);
    }

    KeyMapping keyMapping = KeyMapping.createRowKeyMapping(dataStructureFactory, numRows, idType);

    IdType actualRowKeyType = readRowKeyType(dataAdapter);

    if (idType == LONG && actualRowKeyType == INTEGER) {
      String msg = getMessage("PGB_LOADING_ROW_INT_KEYS_AS_LONG_KEYS");
      if (strictMode) {
        throw new IllegalArgumentException(msg);
      } else {
        LOG.warn(msg);
      }
    } else if (idType != actualRowKeyType) {
      throw new LoaderException(getMessage("ROW_ID_UNEXPECTED_TYPE", idType, actualRowKeyType));
    }

    switch (idType) {
      case INTEGER:
        loadRowKeys(dataAdapter, (IntKeyMapping)keyMapping, numRows);
        break;
      case LONG:
        loadRowKeys(dataAdapter, (LongKeyMapping)keyMapping, actualRowKeyType, numRows);
        break;
      default:
        throw new LoaderException(getMessage("UNSUPPORTED_ROW_KEY_TYPE", idType));
    }

    return keyMapping;
  }

  /**
   * Reads one int tag. Both signed and unsigned long tags map to LONG, and any tag without a match
   * throws.
   */
  static IdType readNodeKeyType(PgbReadAdapter dataAdapter) throws LoaderException, IOException {
    int nodeKeyType = dataAdapter.readInt();
    if (nodeKeyType == PgbConstants.INT_TYPE) {
      return INTEGER;
    } else if (nodeKeyType == PgbConstants.LONG_TYPE || nodeKeyType == PgbConstants.ULONG_TYPE) {
      return LONG;
    } else if (nodeKeyType == PgbConstants.STRING_TYPE) {
      return STRING;
    } else {
      throw new LoaderException(getMessage("UNSUPPORTED_NODE_KEY_TYPE", nodeKeyType));
    }
  }

  /**
   * Only the signed long tag is accepted for edge keys; ULONG_TYPE is rejected here, unlike for
   * vertex and row keys.
   */
  static IdType readEdgeKeyType(PgbReadAdapter dataAdapter) throws LoaderException, IOException {
    int edgeKeyType = dataAdapter.readInt();
    if (edgeKeyType == PgbConstants.LONG_TYPE) {
      return LONG;
    } else {
      throw new LoaderException(getMessage("UNSUPPORTED_EDGE_KEY_TYPE", edgeKeyType));
    }
  }

  /**
   * Same as readNodeKeyType, except that string keys are rejected.
   */
  static IdType readRowKeyType(PgbReadAdapter dataAdapter) throws LoaderException, IOException {
    int rowKeyType = dataAdapter.readInt();
    if (rowKeyType == PgbConstants.INT_TYPE) {
      return INTEGER;
    } else if (rowKeyType == PgbConstants.LONG_TYPE || rowKeyType == PgbConstants.ULONG_TYPE) {
      return LONG;
    } else {
      throw new LoaderException(getMessage("UNSUPPORTED_ROW_KEY_TYPE", rowKeyType));
    }
  }

  /**
   * First fills the id-to-key side from numVertices ints, then builds key-to-id by reading each
   * key back. The second loop depends on the first having finished.
   */
  private static void loadVertexKeys(
      PgbReadAdapter dataAdapter,
      IntVertexKeyMappingImpl keyMapping,
      int numVertices
  ) throws IOException {
    dataAdapter.readArrayInt(numVertices, (index, value) -> keyMapping.setIdToKey((int)index, value));

    // create backward mapping
    for (int id = 0; id < numVertices; ++id) {
      keyMapping.setKeyToId(keyMapping.idToIntKey(id), id);
    }
  }

  /**
   * idType is the type found in the file. For INTEGER, int values are read and stored as long
   * keys. For example, a file int 42 becomes long key 42 for vertex index i.
   */
  private static void loadVertexKeys(
      PgbReadAdapter dataAdapter,
      LongVertexKeyMapping keyMapping,
      IdType idType,
      int numVertices
  ) throws IOException {
    switch (idType) {
      case INTEGER:
        dataAdapter.readArrayInt(numVertices, (index, value) -> keyMapping.setId2Key((int)index, value));
        break;
      case LONG:
        dataAdapter.readArrayLong(numVertices, (index, value) -> keyMapping.setId2Key((int)index, value));
        break;
      default:
        throw new UnsupportedOperationException("Trying to load Object vertex keys as long.");
    }

    // create backward mapping
    for (int id = 0; id < numVertices; ++id) {
      keyMapping.setKey2Id(keyMapping.idToLongKey(id), id);
    }
  }

  /**
   * Layout: an int storage format, a long storage size, then numVertices entries, each an int byte
   * length followed by that many bytes. The bytes are decoded with the PgxCharset charset, and key
   * i is mapped to vertex i.
   */
  private static void loadVertexKeys(
      PgbReadAdapter dataAdapter,
      StringVertexKeyMapping keyMapping,
      int numVertices
  ) throws IOException {
    Charset charset = PgxCharset.getCharset();
    // storage format of the keys; only format 0 is expected
    int nodeKeyStorageFormat = dataAdapter.readInt();
    // Only checked when Java assertions are enabled; without them any format value is read as the
    // simple layout.
    assert nodeKeyStorageFormat == PgbConstants.STORE_STRING_NODE_KEYS_SIMPLE;

    // skip the storage size field
    dataAdapter.readLong();

    for (int i = 0; i < numVertices; i++) {
      // A length of 0 yields an empty string key.
      int size = dataAdapter.readInt();
      byte[] content = new byte[size];
      // Sequential copy, because each entry's length is known only after reading its prefix.
      dataAdapter.copyIntoArraySequential(content);
      String string = new String(content, charset);
      keyMapping.addMapping(string, i);
    }
  }

  /**
   * Same two-pass approach as the int vertex keys, but with long indices so the row count may
   * exceed the int range.
   */
  private static void loadRowKeys(
      PgbReadAdapter dataAdapter,
      IntKeyMapping keyMapping,
      long numRows
  ) throws IOException {
    dataAdapter.readArrayInt(numRows, (index, value) -> keyMapping.setIdToKey(index, value));

    // create backward mapping
    for (long id = 0; id < numRows; ++id) {
      keyMapping.setKeyToId(keyMapping.idToIntKey(id), id);
    }
  }

  /**
   * idType is the file's key type. INTEGER values are widened into long keys, and the reverse
   * mapping is built after all keys are stored.
   */
  private static void loadRowKeys(
      PgbReadAdapter dataAdapter,
      LongKeyMapping keyMapping,
      IdType idType,
      long numRows
  ) throws IOException {
    switch (idType) {
      case INTEGER:
        dataAdapter.readArrayInt(numRows, (index, value) -> keyMapping.setId2Key(index, value));
        break;
      case LONG:
        dataAdapter.readArrayLong(numRows, (index, value) -> keyMapping.setId2Key(index, value));
        break;
      default:
        throw new UnsupportedOperationException("Trying to load Object rows keys as long.");
    }

    // create backward mapping
    for (long id = 0; id < numRows; ++id) {
      keyMapping.setKey2Id(keyMapping.idToLongKey(id), id);
    }
  }

  /**
   * Fewer properties in the file than in the config is an error. For example, 3 in the file and 5
   * configured throws, while 5 in the file and 3 configured only logs a warning. Equal counts do
   * nothing.
   */
  static void validatePropertyCount(int numActualProps, int numConfigProps, EntityType propType)
      throws LoaderException {
    if (numActualProps < numConfigProps) {
      throw new LoaderException(
          getMessage("PROPERTY_COUNT_MISMATCH", numConfigProps, propType, numActualProps)
      );
    } else if (numActualProps > numConfigProps) {
      LOG.warn(
          "Found {} {} properties but config defines only {} properties. Loaded data might be incorect. Please check your config.",
          numActualProps, propType, numConfigProps
      );
    }
  }

  /**
   * Walks the config entries in order, pairing config entry i with the i-th property block in the
   * file. Each block starts with an int type tag and a long data size, which is only logged. After
   * validation, a BinPropertyLoader reads the data into properties under the config name. The
   * returned name-to-type map is what transformProperties later iterates.
   */
  static Map<String, PropertyType> loadProperties(
      PgbReadAdapter dataAdapter,
      DataStructureFactory dataStructureFactory,
      PropertyMap properties,
      long numElements,
      List<GraphPropertyConfig> propertySpecs,
      boolean semiSorted,
      RuntimeConfig runtimeConfig,
      Map<GmProperty<?>, Integer> property2SharedIdMap
  ) throws LoaderException, IOException {
    Map<String, PropertyType> propertyTypes = new HashMap<>();
    int numProperties = propertySpecs.size();

    for (int i = 0; i < numProperties; i++) {
      int propertyType = dataAdapter.readInt();
      long dataSize = dataAdapter.readLong();

      LOG.debug("load property index {}, type {}, dataSize {}", i, getTypeString(propertyType), dataSize);

      GraphPropertyConfig propertyConfig = propertySpecs.get(i);
      PropertyType type = propertyConfig.getType();
      int dimension = propertyConfig.getDimension();
      // Must come before the loader is created, because vector validation consumes two more ints
      // from the adapter.
      validatePropertyType(dataAdapter, type, dimension, propertyType, propertyConfig.getName(), semiSorted);
      propertyTypes.put(propertyConfig.getName(), type);
      BinPropertyLoader<?> propLoader = BinPropertyLoader.createBinPropertyLoader(
          dataStructureFactory, runtimeConfig, type, dimension, dataAdapter, numElements, property2SharedIdMap
      );

      properties.put(propertyConfig.getName(), propLoader.loadProperty());
    }
    return propertyTypes;
  }

  /**
   * A positive dimension marks a vector property; zero or less means a scalar.
   */
  private static void validatePropertyType(
      PgbReadAdapter dataAdapter,
      PropertyType configType,
      int dimension,
      int fileType,
      String name,
      boolean semiSorted
  ) throws LoaderException, IOException {
    if (dimension > 0) {
      validateVectorPropertyType(dataAdapter, configType, dimension, fileType, name);
    } else {
      validateScalarPropertyType(configType, fileType, name, semiSorted);
    }
  }

  /**
   * A vector header is the VECTOR_TYPE tag, then an int component type, then an int dimension, and
   * all three must match the config. For example, a config dimension of 128 with 64 in the file
   * throws INVALID_PGB_VECTOR_PROPERTY_DIMENSION.
   */
  private static void validateVectorPropertyType(
      PgbReadAdapter dataAdapter,
      PropertyType configType,
      int dimension,
      int fileType,
      String name
  ) throws LoaderException, IOException {
    if (fileType != PgbConstants.VECTOR_TYPE) {
      throw new LoaderException(
          getMessage("FILTER_EXPECTED_OTHER_PROPERTY_TYPE", name, configType, fileTypeToPropertyType(fileType)));
    }

    int vectorComponentFileType = dataAdapter.readInt();
    // If configType has no file tag, propertyTypeToFileType throws UNSUPPORTED_PROPERTY_TYPE here.
    if (vectorComponentFileType != propertyTypeToFileType(configType)) {
      throw new LoaderException(
          getMessage(
              "FILTER_EXPECTED_OTHER_PROPERTY_TYPE",
              name,
              configType,
              fileTypeToPropertyType(vectorComponentFileType)
          )
      );
    }
    int vectorFileDimension = dataAdapter.readInt();
    if (vectorFileDimension != dimension) {
      throw new LoaderException(
          getMessage(
              "INVALID_PGB_VECTOR_PROPERTY_DIMENSION",
              name,
              dimension,
              vectorFileDimension
          )
      );
    }
  }

  /**
   * Edge-valued properties are accepted only when isSemiSorted held for the edge array.
   */
  private static void validateScalarPropertyType(PropertyType configType, int fileType, String name, boolean semiSorted)
      throws LoaderException {
    if (fileType != propertyTypeToFileType(configType)) {
      throw new LoaderException(
          getMessage("FILTER_EXPECTED_OTHER_PROPERTY_TYPE", name, configType, fileTypeToPropertyType(fileType)));
    }
    if (configType == PropertyType.EDGE && !semiSorted) {
      throw new LoaderException(getMessage("Loading properties that hold edges is not supported "
          + "when the graph is not semi-sorted"));
    }
  }

  /**
   * Types without a case, such as LONG_SET, throw UNSUPPORTED_PROPERTY_TYPE.
   */
  private static int propertyTypeToFileType(PropertyType type) throws LoaderException {
    switch (type) {
      case INTEGER:
        return PgbConstants.INT_TYPE;
      case LONG:
        return PgbConstants.LONG_TYPE;
      case FLOAT:
        return PgbConstants.FLOAT_TYPE;
      case DOUBLE:
        return PgbConstants.DOUBLE_TYPE;
      case BOOLEAN:
        return PgbConstants.BOOL_TYPE;
      case STRING:
        return PgbConstants.STRING_TYPE;
      case DATE:
        return PgbConstants.DATE_TYPE;
      case RO_STRING_SET:
        return PgbConstants.STRING_SET_TYPE;
      case VERTEX:
        return PgbConstants.VERTEX_TYPE;
      case EDGE:
        return PgbConstants.EDGE_TYPE;
      case LOCAL_DATE:
        return PgbConstants.LOCAL_DATE_TYPE;
      case TIME:
        return PgbConstants.TIME_TYPE;
      case TIMESTAMP:
        return PgbConstants.TIME_STAMP_TYPE;
      case TIME_WITH_TIMEZONE:
        return PgbConstants.TIME_WITH_TIMEZONE_TYPE;
      case TIMESTAMP_WITH_TIMEZONE:
        return PgbConstants.TIMESTAMP_WITH_TIMEZONE_TYPE;
      default:
        throw new LoaderException(getMessage("UNSUPPORTED_PROPERTY_TYPE", type));
    }
  }

  /**
   * Unsigned, set-of-ulong and vector tags have no case and throw. Because this is also called
   * while building mismatch messages, such a tag produces UNSUPPORTED_PROPERTY_TYPE instead of the
   * mismatch message.
   */
  static PropertyType fileTypeToPropertyType(int type) throws LoaderException {
    switch (type) {
      case PgbConstants.INT_TYPE:
        return PropertyType.INTEGER;
      case PgbConstants.LONG_TYPE:
        return PropertyType.LONG;
      case PgbConstants.FLOAT_TYPE:
        return PropertyType.FLOAT;
      case PgbConstants.DOUBLE_TYPE:
        return PropertyType.DOUBLE;
      case PgbConstants.BOOL_TYPE:
        return PropertyType.BOOLEAN;
      case PgbConstants.STRING_TYPE:
        return PropertyType.STRING;
      case PgbConstants.DATE_TYPE:
        return PropertyType.DATE;
      case PgbConstants.STRING_SET_TYPE:
        return PropertyType.RO_STRING_SET;
      case PgbConstants.VERTEX_TYPE:
        return PropertyType.VERTEX;
      case PgbConstants.EDGE_TYPE:
        return PropertyType.EDGE;
      case PgbConstants.LOCAL_DATE_TYPE:
        return PropertyType.LOCAL_DATE;
      case PgbConstants.TIME_TYPE:
        return PropertyType.TIME;
      case PgbConstants.TIME_STAMP_TYPE:
        return PropertyType.TIMESTAMP;
      case PgbConstants.TIME_WITH_TIMEZONE_TYPE:
        return PropertyType.TIME_WITH_TIMEZONE;
      case PgbConstants.TIMESTAMP_WITH_TIMEZONE_TYPE:
        return PropertyType.TIMESTAMP_WITH_TIMEZONE;
      default:
        throw new LoaderException(getMessage("UNSUPPORTED_PROPERTY_TYPE", type));
    }
  }

  /**
   * Loads all shared string pools that follow in the data adapter into the given dictionary pool. Each pool is
   * stored at the position given by its id, so it can later be looked up by that id.
   *
   * @return the number of shared pools that were loaded
   */
  static int loadAllSharedPools(PgbReadAdapter dataAdapter, DictionaryForLoadingPool dictLoadingPool)
      throws IOException {
    // The pool section is optional at the end of the data, so an exhausted adapter yields zero
    // pools without reading anything.
    if (dataAdapter.available() > 0) {
      int numSharedPools = dataAdapter.readInt();
      if (numSharedPools == 0) {
        return 0;
      }
      //load each shared pool if present
      for (int i = 0; i < numSharedPools; i++) {
        int id = dataAdapter.readInt();
        // skip the data size field
        dataAdapter.readLong();
        // Pool ids must run consecutively from the pool's current size, so that id n sits at
        // position n.
        assert dictLoadingPool.size() == id;
        loadSharedPool(dataAdapter, dictLoadingPool);
      }
      return numSharedPools;
    }
    return 0;
  }

  /**
   * Loads one serialized string pool from the current position of the data adapter and stores its prefix and
   * suffix mappings in the given dictionary pool.
   */
  private static void loadSharedPool(
      PgbReadAdapter dataAdapter,
      DictionaryForLoadingPool dictPool
  ) throws IOException {
    // loadMapping must run before the prefix and suffix getters are read.
    BinMappingLoader mappingLoader = new BinMappingLoader(dataAdapter);
    mappingLoader.loadMapping();
    dictPool.store(mappingLoader.getPrefixMapping(), mappingLoader.getSuffixMapping());
  }

  /**
   * Replaces each named property in props with the result of transformProperty. Properties without
   * a shared pool id come back unchanged.
   */
  static void transformProperties(
      DataStructureFactory dataStructureFactory,
      Map<String, PropertyType> propTypes, PropertyMap props,
      RuntimeConfig runtimeConfig,
      Map<GmProperty<?>, Integer> property2SharedIdMap,
      DictionaryForLoadingPool dictLoadingPool
  ) {
    propTypes.forEach((propName, propType) -> {
      props.put(propName, transformProperty(dataStructureFactory, propType,
          props.get(propName), runtimeConfig, property2SharedIdMap, dictLoadingPool));
    });
  }

  /**
   * Only properties registered in property2SharedIdMap are converted. A LONG array becomes a
   * STRING property, and a LONG_SET becomes an RO_STRING_SET sharing the old CSR begin array. In
   * each case the old map entry is removed and the old storage closed. Any other registered
   * combination throws IllegalStateException.
   */
  private static GmProperty<?> transformProperty(
      DataStructureFactory dataStructureFactory,
      PropertyType propertyType, GmProperty<?> property, RuntimeConfig runtimeConfig,
      Map<GmProperty<?>, Integer> property2SharedIdMap,
      DictionaryForLoadingPool dictLoadingPool
  ) {
    Integer sharedPoolId;
    if ((sharedPoolId = property2SharedIdMap.get(property)) == null) {
      return property;
    }
    DictionaryForLoading dict = dictLoadingPool.get(sharedPoolId);
    if (propertyType == PropertyType.STRING && property.getType() == PropertyType.LONG) {
      LongProperty oldProp = (LongProperty) property;
      GenericArray<String> newValue = transformLongArray2StringArray(dataStructureFactory, oldProp.getLongArray(), dict);
      property2SharedIdMap.remove(oldProp);
      oldProp.close();
      if (runtimeConfig.useStringPool()) {
        // one string per element with prefixes only, otherwise a prefix and a suffix per element
        if (newValue.length() == oldProp.size()) {
          return new PooledStringProperty(newValue, dict.getPrefixPool(), true);
        } else {
          return new PrefixedPooledStringProperty(newValue, dict.getPrefixPool(), dict.getSuffixPool(), true);
        }
      } else {
        // Without a string pool, each prefix/suffix pair is joined into one string so the array
        // holds one value per element.
        if (newValue.length() == oldProp.size() * 2) {
          newValue = concatPrefixSuffix(dataStructureFactory, newValue);
        }

        return new StringProperty(newValue);
      }
    } else if (propertyType == PropertyType.RO_STRING_SET && property.getType() == PropertyType.LONG_SET) {
      LongSetProperty oldProp = (LongSetProperty) property;
      GenericArray<String> newValue =
          transformLongArray2StringArray(dataStructureFactory, oldProp.getValue(), dict);
      property2SharedIdMap.remove(oldProp);
      oldProp.getValue().close();

      // Only prefix-only dictionaries can back a string set; a dictionary with suffixes throws.
      if (dict.getSuffixMapping() == null) {
        if (!runtimeConfig.useStringPool()) {
          return new StringSetProperty(oldProp.getBegin(), newValue);
        } else {
          return new CsrPooledStringSetProperty(oldProp.getBegin(), newValue, dict.getPrefixPool(), true);
        }
      } else {
        throw new IllegalStateException(
            "Currently, there is no string set property implementation backed by prefix/suffix string pools");
      }
    } else {
      throw new IllegalStateException("Property Type " + property.getType().toKey() + "cannot be included");
    }
  }


  /**
   * Turns an array of 2n prefix/suffix entries into n strings, where entry i is array[2i] +
   * array[2i+1]. For example, ["ab","cd","x","y"] becomes ["abcd","xy"]. A null prefix makes the
   * whole entry null.
   */
  private static GenericArray<String> concatPrefixSuffix(
      DataStructureFactory dataStructureFactory,
      GenericArray<String> array
  ) {
    GenericArray<String> newArray = dataStructureFactory.allocateGenericArray(array.length() / 2, String.class);
    for (long i = 0; i < newArray.length(); i++) {
      if (array.get(i * 2) == null) {
        newArray.set(i, null);
      } else {
        newArray.set(i, array.get(i * 2) + array.get(i * 2 + 1));
      }
    }
    return newArray;
  }

  /**
   * With no suffix mapping, each id maps to one prefix string, and -1 maps to null. Otherwise each
   * long is split into a prefix id and a suffix id, and the two strings go to slots 2i and 2i + 1.
   * Each string looked up is passed through the matching pool's get before it is stored.
   */
  private static GenericArray<String> transformLongArray2StringArray(
      DataStructureFactory dataStructureFactory,
      LongArray longArray, DictionaryForLoading dict
  ) {
    String prefix;
    String suffix;

    Long2ObjectMap<String> prefixMapping = dict.getPrefixMapping();
    Long2ObjectMap<String> suffixMapping = dict.getSuffixMapping();
    StringPool prefixPool = dict.getPrefixPool();
    StringPool suffixPool = dict.getSuffixPool();

    long arraySize;
    if (suffixMapping == null) {
      arraySize = longArray.length();
    } else {
      arraySize = longArray.length() * 2;
    }

    GenericArray<String> newArray = dataStructureFactory.allocateGenericArray(arraySize, String.class);

    if (suffixMapping == null) {
      for (long i = 0; i < longArray.length(); i++) {
        long id = longArray.get(i);
        if (id == -1) {
          newArray.set(i, null);
        } else {
          prefix = prefixMapping.get(id);
          newArray.set(i, prefixPool.get(prefix));
        }
      }
    } else {
      for (long i = 0; i < longArray.length(); i++) {
        prefix = prefixMapping.get(getPrefixId(longArray.get(i)));
        suffix = suffixMapping.get(getSuffixId(longArray.get(i)));
        newArray.set(i * 2, prefixPool.get(prefix));
        newArray.set((i * 2) + 1, suffixPool.get(suffix));
      }
    }

    return newArray;
  }

  /**
   * Takes the upper 32 bits as an unsigned value. For example, 0x0000000300000005 gives prefix id
   * 3, and getSuffixId gives 5.
   */
  private static long getPrefixId(long id) {
    return (id & 0xffffffff00000000L) >>> 32;
  }

  private static long getSuffixId(long id) {
    return id & 0x00000000ffffffffL;
  }

  /**
   * Used only for debug logging. Tags without a case, such as the local date and time tags, print
   * as the number followed by " (unknown)".
   */
  private static String getTypeString(int type) {
    switch (type) {
      case PgbConstants.INT_TYPE:
        return int.class.getSimpleName();
      case PgbConstants.LONG_TYPE:
        return long.class.getSimpleName();
      case PgbConstants.UINT_TYPE:
        return "uint (C++ only)";
      case PgbConstants.ULONG_TYPE:
        return "ulong (C++ only)";
      case PgbConstants.FLOAT_TYPE:
        return float.class.getSimpleName();
      case PgbConstants.DOUBLE_TYPE:
        return double.class.getSimpleName();
      case PgbConstants.BOOL_TYPE:
        return boolean.class.getSimpleName();
      case PgbConstants.STRING_TYPE:
        return String.class.getSimpleName();
      case PgbConstants.DATE_TYPE:
        return Date.class.getSimpleName();
      case PgbConstants.STRING_SET_TYPE:
        return "string set";
      case PgbConstants.ULONG_SET_TYPE:
        return "ulong set (C++ only)";
      case PgbConstants.VERTEX_TYPE:
        return "vertex";
      case PgbConstants.EDGE_TYPE:
        return "edge";
      case PgbConstants.VECTOR_TYPE:
        return "vector";
      default:
        return Integer.toString(type) + " (unknown)";
    }
  }

  /**
   * Defaults: no gzip detection, and memory mapping is allowed.
   */
  static PgbReadAdapter getDataAdapterForRead(
      VirtualFileManager vfm, String uri, Map<String, String> attributes) throws IOException {
    return getDataAdapterForRead(vfm, uri, attributes, false, true);
  }

  static PgbReadAdapter getDataAdapterForRead(
      VirtualFileManager vfm, String uri, Map<String, String> attributes,
      boolean detectGzip, boolean useMemoryMapper
  ) throws IOException {
    // Local files are memory-mapped read-only unless gzip detection is on. Every other uri is
    // streamed.
    if (useMemoryMapper && !detectGzip && vfm.isLocalFileSystemPath(uri)) {
      // The "file:" prefix is stripped so RandomAccessFile receives a plain path, and the open
      // file is handed over to the MemoryMapper.
      RandomAccessFile file = new RandomAccessFile(removeFileScheme(uri), "r");
      return new MemoryMapper(file, FileChannel.MapMode.READ_ONLY);
    } else {
      // Streamed reading goes through the virtual file manager, which receives the gzip flag and
      // attributes.
      return new InStreamDataAdapter(new DataInputStream(vfm.getInputStream(uri, detectGzip, attributes)));
    }
  }

  /**
   * Removes only a literal leading "file:". For example, "file:/data/g.pgb" becomes "/data/g.pgb",
   * and a uri without that prefix is returned unchanged.
   */
  private static String removeFileScheme(String uri) {
    if (uri.startsWith("file:")) {
      uri = uri.substring("file:".length());
    }
    return uri;
  }
}
