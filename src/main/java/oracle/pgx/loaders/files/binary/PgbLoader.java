/*
 * Reads a PGB binary graph file and builds an in-memory graph plus its property, label and key
 * structures from it. loadGraphAndProperties walks the stream in a fixed order: header, begin and
 * node-index topology arrays, a component-flags byte, vertex keys, edge keys, node properties,
 * edge properties, optional labels, and finally shared pools. Each step starts where the previous
 * one stopped, so the order cannot change. The header and semiSorted fields are set early and read
 * by later steps. property2SharedIdMap and dictLoadingPool are shared between property loading and
 * the shared-pool transformation. If loading fails, whatever has been allocated so far is closed.
 */
package oracle.pgx.loaders.files.binary;

import static java.util.Arrays.asList;
import static oracle.pgx.common.types.EntityType.EDGE;
import static oracle.pgx.common.types.EntityType.VERTEX;
import static oracle.pgx.common.util.ErrorMessages.getMessage;
import static oracle.pgx.runtime.graphconstruction.GraphBuilder.onEdgeAdded;
import static oracle.pgx.runtime.graphconstruction.GraphBuilder.onVertexAdded;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import oracle.pgx.common.ObjectHolder;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.config.FileGraphConfig;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.loaders.files.FileLoader;
import oracle.pgx.runtime.EdgeKeyMapping;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;
import oracle.pgx.vfs.VirtualFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgbLoader extends FileLoader {

  private static final Logger LOG = LoggerFactory.getLogger(PgbLoader.class);

  /**
   * Holds a default instance until readFileHeader replaces it; the array readers and property
   * loaders use its node and edge counts and widths, so they are only valid after the header is
   * read.
   */
  private PgbFileHeader header = new PgbFileHeader();

  /**
   * Filled by loadAllSharedPools and then used by transformProperties; it stays on the instance
   * until reset is called.
   */
  private final DictionaryForLoadingPool dictLoadingPool = new DictionaryForLoadingPool();

  private final FileGraphConfig config;

  /**
   * Whether the loaded graph is semi-sorted.
   */
  private boolean semiSorted;

  /**
   * The same map is passed to the property loaders and to the shared-pool transformation, so the
   * transformation step sees what property loading put into it.
   */
  private final Map<GmProperty<?>, Integer> property2SharedIdMap = new HashMap<>();

  /**
   * The config is also kept here as a FileGraphConfig so that file-specific getters such as the
   * URI and gzip detection are available.
   */
  PgbLoader(TaskContext origin, List<GraphBuilderListener> listeners, FileGraphConfig config) {
    super(origin, listeners, config);
    this.config = config;
  }

  private int getMagicWord() {
    return PgbConstants.MAGIC_WORD;
  }

  protected String getUri() {
    return config.getUri();
  }

  @Override
  public Format getFormat() {
    return Format.PGB;
  }

  @Override
  public GmGraph loadGraphAndProperties(
      PropertyMap nodeProps,
      PropertyMap edgeProps,
      ObjectHolder<GmSetProperty<String>> nodeLabels,
      ObjectHolder<GmStringProperty> edgeLabel) throws LoaderException {
    // Declared outside the try so both catch blocks can hand them to cleanup; any that were not
    // yet assigned when the failure happened are passed as null.
    LongArray begin = null;
    IntArray nodeIdx = null;
    VertexKeyMapping nodeKeyMapping = null;
    EdgeKeyMapping edgeKeyMapping = null;

    // try-with-resources closes the adapter on both the normal return path and the exception path.
    try (PgbReadAdapter dataAdapter = getDataAdapterForRead()) {
      readFileHeader(dataAdapter, listeners);
      begin = readBeginArray(dataAdapter);
      nodeIdx = readNodeIdxArray(dataAdapter);

      // Must run after both arrays are read because it inspects them and sets semiSorted, which
      // loadProperties and createGraph later depend on.
      assertIsSemiSorted(begin, nodeIdx);

      ComponentFlags flags = readAndValidateComponentFlags(dataAdapter);

      LOG.debug("topology done");
      nodeKeyMapping = loadVertexKeys(dataAdapter, flags);
      LOG.debug("node keys done");
      edgeKeyMapping = loadEdgeKeys(dataAdapter, flags);
      LOG.debug("edge keys done");

      Map<String, PropertyType> nodePropertyTypes = loadNodeProperties(dataAdapter, nodeProps);
      LOG.debug("node property done");
      Map<String, PropertyType> edgePropertyTypes = loadEdgeProperties(dataAdapter, edgeProps);
      LOG.debug("edge property done");

      // The label sections follow the properties, node labels first; each one is either loaded or
      // skipped using its size, so the stream ends up positioned at the shared pools either way.
      if (flags.hasNodeLabels) {
        if (config.isVertexLabelsLoadingEnabled()) {
          nodeLabels.set(loadNodeLabels(dataAdapter));
        } else {
          skipNodeLabels(dataAdapter);
        }
        LOG.debug("node label done");
      }
      if (flags.hasEdgeLabel) {
        if (config.isEdgeLabelLoadingEnabled()) {
          edgeLabel.set(loadEdgeLabel(dataAdapter));
        } else {
          skipEdgeLabel(dataAdapter);
        }
        LOG.debug("edge label done");
      }
      // Comes last because it rewrites properties that have already been loaded, using the pools
      // it reads.
      loadSharedPools(dataAdapter, nodePropertyTypes, nodeProps, edgePropertyTypes, edgeProps);
      LOG.debug("shared pool done");

      return createGraph(begin, nodeIdx, nodeKeyMapping, edgeKeyMapping);
    } catch (LoaderException e) {
      // The failure is rethrown unchanged once the partially built structures are released.
      cleanupAllocatedMemoryOnException(nodeProps, edgeProps, nodeLabels, edgeLabel, begin, nodeIdx, nodeKeyMapping, edgeKeyMapping);
      throw e;
    } catch (IOException e) {
      cleanupAllocatedMemoryOnException(nodeProps, edgeProps, nodeLabels, edgeLabel, begin, nodeIdx, nodeKeyMapping, edgeKeyMapping);
      throw new LoaderException(getMessage("CANNOT_READ_THE_FILE", getUri()), e);
    }
  }

  /**
   * Releases property values, topology arrays, labels and key mappings in a single call; holders
   * that were never set and locals that are still unassigned contribute null entries.
   */
  private void cleanupAllocatedMemoryOnException(
      Map<String, GmProperty<?>> nodeProps,
      Map<String, GmProperty<?>> edgeProps,
      ObjectHolder<GmSetProperty<String>> nodeLabels,
      ObjectHolder<GmStringProperty> edgeLabel,
      LongArray begin,
      IntArray nodeIdx,
      VertexKeyMapping nodeKeyMapping,
      EdgeKeyMapping edgeKeyMapping) {

    AutoCloseableHelper.closeAll(
        nodeProps.values(),
        edgeProps.values(),
        asList(begin, nodeIdx, nodeLabels.get(), edgeLabel.get(), nodeKeyMapping, edgeKeyMapping));
  }

  @Override
  protected boolean supportsEdgeKeys() {
    return true;
  }

  /**
   * In strict mode a topology that is not semi-sorted aborts the load; otherwise the flag is only
   * recorded and loading continues.
   */
  private void assertIsSemiSorted(LongArray begin, IntArray nodeIdx) throws LoaderException {
    boolean strictMode = config.getLoading().isStrictMode();
    semiSorted = PgbLoaderUtils.isSemiSorted(begin, nodeIdx);
    if (strictMode && !semiSorted) {
      throw new LoaderException(getMessage("GRAPH_NOT_SEMISORTED"));
    }
    LOG.debug("Is graph semisorted: {}", semiSorted);
  }

  /**
   * The timestamp is the last-modified time of the file found at the configured URI.
   */
  @Override
  protected long getTimestamp() throws IOException {
    VirtualFile file = vfm.find(config.getUri(), getAttributes());
    return file.getLastModifiedTimestamp();
  }

  private void readFileHeader(PgbReadAdapter dataAdapter, List<GraphBuilderListener> listeners) throws LoaderException, IOException {
    header = readFileHeader(dataAdapter, listeners, getMagicWord(), config.getLoading().isStrictMode());
  }

  /**
   * Static, and builds a new header instead of touching the instance field. Fields are read in
   * this order: magic word, node width, edge width, node count at node width, and edge count at
   * edge width. Listeners are told each count as soon as it has been read.
   */
  static PgbFileHeader readFileHeader(
      PgbReadAdapter dataAdapter,
      List<GraphBuilderListener> listeners,
      int expectedMagicWord,
      boolean strict
  ) throws LoaderException, IOException {
    int magicWord = dataAdapter.readInt();
    if (magicWord != expectedMagicWord) {
      throw new LoaderException(
          getMessage("PGB_MAGIC_WORD_MISMATCH", expectedMagicWord, magicWord));
    }

    PgbFileHeader result = new PgbFileHeader();

    result.nodeSize = dataAdapter.readInt();
    // A node width of 4 is always accepted. A width of 8 is accepted only when not strict. Any
    // other width, for example 2, is rejected regardless of mode.
    if (result.nodeSize != Integer.BYTES) {
      if (result.nodeSize == Long.BYTES) {
        if (strict) {
          throw new LoaderException(getMessage("INVALID_PGB_NODE_SIZE", result.nodeSize));
        }
      } else {
        throw new LoaderException(getMessage("INVALID_PGB_NODE_SIZE", result.nodeSize));
      }
    }

    result.edgeSize = dataAdapter.readInt();
    if (result.edgeSize != Integer.BYTES && result.edgeSize != Long.BYTES) {
      throw new LoaderException(getMessage("INVALID_PGB_EDGE_SIZE", result.edgeSize));
    }

    // With a node width of 8 the count is read as a long and narrowed, which throws if it exceeds
    // Integer.MAX_VALUE.
    result.numNodes = dataAdapter.readIntForSize(result.nodeSize);
    onVertexAdded(listeners, result.numNodes);

    result.numEdges = dataAdapter.readLongForSize(result.edgeSize);
    onEdgeAdded(listeners, result.numEdges);

    PgbLoader.LOG.debug("NodeSize: " + result.nodeSize + " EdgeSize: " + result.edgeSize + " NumNodes: " + result.numNodes + " NumEdges: " + result.numEdges);

    return result;
  }

  /**
   * Uses the header's node count and edge width, so readFileHeader must already have run.
   */
  private LongArray readBeginArray(PgbReadAdapter dataAdapter) throws IOException {
    return PgbLoaderUtils.readBeginArray(getDataStructureFactory(), dataAdapter, header.numNodes, header.edgeSize);
  }

  private IntArray readNodeIdxArray(PgbReadAdapter dataAdapter) throws IOException {
    return PgbLoaderUtils.readNodeIdxArray(getDataStructureFactory(), dataAdapter, header.numEdges, header.nodeSize);
  }

  /**
   * Any mismatch between the file and the configuration fails the load, in either direction: for
   * example, vertex labels enabled in the config while the flag says the file has none.
   */
  private ComponentFlags readAndValidateComponentFlags(PgbReadAdapter dataAdapter) throws IOException, LoaderException {
    ComponentFlags flags = ComponentFlags.fromByte(dataAdapter.readByte());
    LOG.debug("Loaded flags: {}", flags);

    if (config.isVertexLabelsLoadingEnabled() != flags.hasNodeLabels) {
      throw new LoaderException(getMessage("SCHEMA_VERTEX_LABELS_MISMATCH", config.isVertexLabelsLoadingEnabled(), flags.hasNodeLabels));
    }
    if (config.isEdgeLabelLoadingEnabled() != flags.hasEdgeLabel) {
      throw new LoaderException(getMessage("SCHEMA_EDGE_LABEL_MISMATCH", config.isEdgeLabelLoadingEnabled(), flags.hasEdgeLabel));
    }

    return flags;
  }

  /**
   * The vertex ID type and strict mode come from the config, and the element count comes from the
   * header.
   */
  private VertexKeyMapping loadVertexKeys(PgbReadAdapter dataAdapter, ComponentFlags flags) throws LoaderException, IOException {
    return PgbLoaderUtils.loadVertexKeys(
        getDataStructureFactory(),
        dataAdapter,
        flags.hasNodeKey,
        true,
        config.isLoadVertexKeys(),
        config.getLoading().isStrictMode(),
        config.getVertexIdType(),
        header.numNodes);
  }

  private EdgeKeyMapping loadEdgeKeys(PgbReadAdapter dataAdapter, ComponentFlags flags) throws LoaderException, IOException {
    return PgbLoaderUtils.loadEdgeKeys(
        getDataStructureFactory(),
        dataAdapter,
        flags.hasEdgeKey,
        true,
        config.isLoadEdgeKeys(),
        header.numEdges);
  }

  /**
   * The stored property count is checked against the configured count before any values are read.
   */
  private Map<String, PropertyType> loadNodeProperties(PgbReadAdapter dataAdapter, PropertyMap properties) throws LoaderException, IOException {
    List<GraphPropertyConfig> propertySpecs = config.getVertexProps();

    int numNodeProps = dataAdapter.readInt();
    PgbLoaderUtils.validatePropertyCount(numNodeProps, config.numNodeProperties(), VERTEX);

    return loadProperties(dataAdapter, properties, header.numNodes, propertySpecs);
  }

  private Map<String, PropertyType> loadEdgeProperties(PgbReadAdapter dataAdapter, PropertyMap properties) throws LoaderException, IOException {
    List<GraphPropertyConfig> propertySpecs = config.getEdgeProps();

    int numEdgeProps = dataAdapter.readInt();

    PgbLoaderUtils.validatePropertyCount(numEdgeProps, config.numEdgeProperties(), EDGE);

    return loadProperties(dataAdapter, properties, header.numEdges, propertySpecs);
  }

  /**
   * The type int must mark a string set. The following long is the section size; it is read only
   * to advance the stream here, while the skip path uses it.
   */
  private GmSetProperty<String> loadNodeLabels(PgbReadAdapter dataAdapter) throws IOException, LoaderException {
    int propertyType = dataAdapter.readInt();
    if (propertyType != PgbConstants.STRING_SET_TYPE) {
      throw new LoaderException(getMessage("INVALID_NODE_LABEL_TYPE"));
    }

    dataAdapter.readLong(); // size of the label data

    BinNodeLabelsLoader labelsLoader =
        new BinNodeLabelsLoader(getDataStructureFactory(), runtimeConfig, dataAdapter, header.numNodes);
    return labelsLoader.loadLabel();
  }

  private GmStringProperty loadEdgeLabel(PgbReadAdapter dataAdapter) throws IOException, LoaderException {
    int propertyType = dataAdapter.readInt();

    if (propertyType != PgbConstants.STRING_TYPE) {
      throw new LoaderException(getMessage("INVALID_EDGE_LABEL_TYPE"));
    }

    dataAdapter.readLong(); // size of the label data

    BinEdgeLabelLoader labelLoader = new BinEdgeLabelLoader(getDataStructureFactory(), dataAdapter, header.numEdges);
    return labelLoader.loadLabel();
  }

  /**
   * Reads the same type marker as the load path, then uses the size long to jump past the whole
   * label section.
   */
  private void skipEdgeLabel(PgbReadAdapter dataAdapter) throws IOException, LoaderException {
    int propertyType = dataAdapter.readInt();
    if (propertyType != PgbConstants.STRING_TYPE) {
      throw new LoaderException(getMessage("INVALID_EDGE_LABEL_TYPE"));
    }
    dataAdapter.skip(dataAdapter.readLong());
  }

  private void skipNodeLabels(PgbReadAdapter dataAdapter) throws IOException, LoaderException {
    int propertyType = dataAdapter.readInt();
    if (propertyType != PgbConstants.STRING_SET_TYPE) {
      throw new LoaderException(getMessage("INVALID_NODE_LABEL_TYPE"));
    }
    dataAdapter.skip(dataAdapter.readLong());
  }

  /**
   * semiSorted and property2SharedIdMap are passed along, so this depends on assertIsSemiSorted
   * having already run.
   */
  private Map<String, PropertyType> loadProperties(
      PgbReadAdapter dataAdapter,
      PropertyMap properties,
      long numElements,
      List<GraphPropertyConfig> propertySpecs)
      throws LoaderException, IOException {
    return PgbLoaderUtils.loadProperties(dataAdapter, getDataStructureFactory(), properties, numElements, propertySpecs, semiSorted, runtimeConfig, property2SharedIdMap);
  }

  private void loadSharedPools(
      PgbReadAdapter dataAdapter,
      Map<String, PropertyType> nodePropTypes,
      PropertyMap nodeProps,
      Map<String, PropertyType> edgePropTypes,
      PropertyMap edgeProps) throws IOException {
    // The transformation runs only when a positive count of pools was loaded; with zero pools the
    // properties remain as they were loaded.
    if (PgbLoaderUtils.loadAllSharedPools(dataAdapter, dictLoadingPool) > 0) {
      PgbLoaderUtils.transformProperties(
          getDataStructureFactory(), nodePropTypes, nodeProps, runtimeConfig, property2SharedIdMap, dictLoadingPool);
      PgbLoaderUtils.transformProperties(
          getDataStructureFactory(), edgePropTypes, edgeProps, runtimeConfig, property2SharedIdMap, dictLoadingPool);
    }
  }

  /**
   * The vertex key mapping is always set, even when null, whereas the edge mapping is set only
   * when present. For a topology that is already semi-sorted, the graph is marked as such and the
   * inherited doSemiSort flag is cleared before empower is called.
   */
  private GmGraph createGraph(LongArray begin, IntArray nodeIdx, @Nullable VertexKeyMapping nodeKeyMapping, @Nullable EdgeKeyMapping edgeKeyMapping) {
    GmGraph g = new GmGraph(getDataStructureFactory());
    g.overrideGraphData(begin, nodeIdx);
    g.overrideVertexKeyMapping(nodeKeyMapping);
    if (edgeKeyMapping != null) {
      g.overrideEdgeKeyMapping(edgeKeyMapping);
    }
    if (semiSorted) {
      doSemiSort = false;
      g.overrideSemiSorted(true);
    }
    empower(g);
    return g;
  }

  @Override
  public void reset() {
    dictLoadingPool.reset();
  }

  /**
   * The file is opened through the virtual file manager using the configured URI and attributes,
   * the gzip-detection setting, and the runtime choice of whether to use a memory mapper.
   */
  private PgbReadAdapter getDataAdapterForRead() throws IOException {
    return PgbLoaderUtils.getDataAdapterForRead(
        vfm,
        config.getUri(),
        getAttributes(),
        config.isDetectGzip(),
        runtimeConfig.useMemoryMapperForReadingPgb()
    );
  }
}
