/*
 * Reads one PGB binary table file (vertex, edge or row) from the first configured URI and builds
 * the matching in-memory table with its property map, label property and key mapping. Each public
 * load opens a fresh read adapter and consumes the file in its on-disk order: header, then for
 * edges the two topology arrays, then a component flag byte, keys, properties, labels and finally
 * the shared pools, which are applied to the loaded properties when present. The header, the
 * semi-sorted flag, the property-to-id map and the dictionary pool are instance fields that carry
 * state between these steps. On failure, the properties, labels, key mapping and arrays allocated
 * so far are closed before the error propagates.
 */
package oracle.pgx.loaders.files.binary;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.pgx.common.ObjectHolder;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.FileTableConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.loaders.api.RawTableLoadingContext;
import oracle.pgx.loaders.api.heterogeneous.TableLoader;
import oracle.pgx.runtime.EdgeKeyMapping;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmRowTable;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.graphconstruction.GraphBuilder;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.keymapping.KeyMapping;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;
import oracle.pgx.vfs.VirtualFileManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Built only through the package-private constructor; one instance serves one table config, and
 * its shared fields persist across repeated load calls.
 */
public final class PgbTableLoader implements TableLoader {
    private static final Logger LOG = LoggerFactory.getLogger(PgbTableLoader.class);
    private final VirtualFileManager vfm;
    private final FileTableConfig
        config;
    private final RuntimeConfig
        runtimeConfig;

    private final DataStructureFactory
        dataStructureFactory;
    /**
     * Filled by loadProperties and read back by transformProperties, mapping property objects to
     * integer ids; it is never cleared, so entries from an earlier load on the same instance
     * remain.
     */
    private final Map<GmProperty<?>, Integer>
        property2SharedIdMap;
    /**
     * Receives every pool read by loadAllSharedPools and is then handed to transformProperties;
     * like the map above, it lives as long as the loader.
     */
    private final DictionaryForLoadingPool
        dictLoadingPool;

    private final RawTableLoadingContext
        loadingContext;
    /**
     * Only the first configured URI is ever read, even if the config lists several.
     */
    private final String
        uri;

    /**
     * Replaced by each read*FileHeader call; key loading, property sizing, topology array sizes
     * and table creation all take their counts from it, so the header must be read before anything
     * else in a load.
     */
    private PgbFileHeader header = new PgbFileHeader();
    /**
     * Assigned only by assertIsSemiSorted during an edge load; it is passed to property loading
     * and marks the edge table. Vertex and row loads see whatever value is left, false on a fresh
     * instance.
     */
    private boolean semiSorted;

    /**
     * The table config must be a FileTableConfig or the cast fails, and getUris must be non-empty
     * or get(0) throws.
     */
    PgbTableLoader(RawTableLoadingContext loadingContext) {
        this.vfm                    = VirtualFileManager.getInstance();
        this.property2SharedIdMap   = new HashMap<>();
        this.dictLoadingPool        = new DictionaryForLoadingPool();
        this.loadingContext         = loadingContext;
        this.config                 = (FileTableConfig) loadingContext.getTableConfig();
        this.runtimeConfig          = loadingContext.getRuntimeConfig();
        this.dataStructureFactory   = loadingContext.getDataStructureFactory();
        this.uri                    = config.getUris().get(0);
    }

    /**
     * Creates empty holders, lets the private loader fill them, then wraps the result; the label
     * holder is always set on success because the private loader throws when labels are absent.
     */
    @Override
    public GmVertexTableWithProperties loadVertexTable() throws LoaderException {
        PropertyMap vertexProperties = new PropertyMap();
        ObjectHolder<GmSetProperty<String>> vertexLabels = new ObjectHolder<>();
        GmVertexTable vertexTable = loadVertexTable(vertexProperties, vertexLabels);
        return new GmVertexTableWithProperties(vertexTable, vertexProperties, vertexLabels.get());
    }

    /**
     * The edge loader only needs the raw vertex tables, but the returned wrapper keeps the full
     * source and destination wrappers.
     */
    @Override
    public GmEdgeTableWithProperties loadEdgeTable(
        GmVertexTableWithProperties source,
        GmVertexTableWithProperties destination
    ) throws LoaderException {
        PropertyMap edgeProperties = new PropertyMap();
        ObjectHolder<GmStringProperty> edgeLabel = new ObjectHolder<>();
        GmEdgeTable table = loadEdgeTable(source.getVertexTable(), destination.getVertexTable(), edgeProperties, edgeLabel);
        return new GmEdgeTableWithProperties(source, destination, table, edgeProperties, edgeLabel.get());
    }

    /**
     * Row tables carry no labels, so only the property map is filled and wrapped.
     */
    @Override
    public GmRowTableWithProperties loadRowTable() throws LoaderException {
        PropertyMap rowProperties = new PropertyMap();
        GmRowTable rowTable = loadRowTable(rowProperties);
        return new GmRowTableWithProperties(rowTable, rowProperties);
    }

    /**
     * The key mapping is declared outside the try so the catch blocks can close it; if the failure
     * comes before the keys are read it is still null there.
     */
    private GmVertexTable loadVertexTable(PropertyMap vertexProperties, ObjectHolder<GmSetProperty<String>> vertexLabels)
            throws LoaderException {
        VertexKeyMapping vertexKeyMapping = null;
        try (PgbReadAdapter dataAdapter = getDataAdapterForRead()) {
            // Read header
            readVertexFileHeader(dataAdapter, loadingContext.getListeners());

            // Read and validate flags
            TableComponentFlags flags = readAndValidateVertexComponentFlags(dataAdapter);

            // Read keys
            vertexKeyMapping = loadVertexKeys(dataAdapter, flags);
            LOG.debug("vertex keys done");

            // Read properties
            Map<String,PropertyType> vertexPropertyTypes = loadVertexProperties(dataAdapter, vertexProperties);
            LOG.debug("vertex properties done");

            // Labels are mandatory for vertex tables: without the label bit the load fails after
            // keys and properties have been read, and the catch below closes them.
            if (flags.hasLabel) {
                vertexLabels.set(loadVertexLabels(dataAdapter));
                LOG.debug("vertex labels done");
            } else {
                throw new LoaderException(ErrorMessages.getMessage("MISSING_LABEL_IN_TABLE", "vertex", config.getName()));
            }

            // Read shared pools
            loadSharedPools(dataAdapter, vertexPropertyTypes, vertexProperties);
            LOG.debug("shared pool done");

            // The vertex count comes from the header read at the start of this load.
            return createVertexTable(vertexKeyMapping);
        } catch (LoaderException loadingError) {
            // The try-with-resources adapter is already closed when a catch runs; this closes the
            // partly filled properties, the label property if set and the key mapping before
            // rethrowing.
            cleanupAllocatedMemoryOnException(vertexProperties, vertexLabels, vertexKeyMapping);
            throw loadingError;
        } catch (IOException e) {
            cleanupAllocatedMemoryOnException(vertexProperties, vertexLabels, vertexKeyMapping);
            // I/O failures are rewrapped as LoaderException carrying the URI, with the original
            // exception as cause.
            throw new LoaderException(ErrorMessages.getMessage("CANNOT_READ_THE_FILE", uri), e);
        }
    }

    /**
     * Same sequence as the vertex load without the label section; the row count in the header
     * comes from the field that edge tables use for their edge count.
     */
    private GmRowTable loadRowTable(PropertyMap rowProperties) throws LoaderException {
        KeyMapping keyMapping = null;
        try (PgbReadAdapter dataAdapter = getDataAdapterForRead()) {
            // Read header
            readRowFileHeader(dataAdapter, loadingContext.getListeners());

            // Read and validate flags
            TableComponentFlags flags = readAndValidateRowComponentFlags(dataAdapter);

            // Read keys
            keyMapping = loadRowKeys(dataAdapter, flags);
            LOG.debug("row keys done");

            // Read properties
            Map<String,PropertyType> rowPropertyTypes = loadRowProperties(dataAdapter, rowProperties);
            LOG.debug("row properties done");

            // Read shared pools
            loadSharedPools(dataAdapter, rowPropertyTypes, rowProperties);
            LOG.debug("shared pool done");

            return createRowTable(keyMapping);
        } catch (LoaderException loadingError) {
            cleanupAllocatedMemoryOnException(rowProperties, keyMapping);
            throw loadingError;
        } catch (IOException e) {
            cleanupAllocatedMemoryOnException(rowProperties, keyMapping);
            throw new LoaderException(ErrorMessages.getMessage("CANNOT_READ_THE_FILE", uri), e);
        }
    }

    /**
     * Topology is read first because it follows the header in the file; begin and nodeIdx are
     * declared outside the try so a later failure can close them.
     */
    private GmEdgeTable loadEdgeTable(GmVertexTable source, GmVertexTable destination, PropertyMap edgeProperties,
                                      ObjectHolder<GmStringProperty> edgeLabel) throws LoaderException {
        IntArray nodeIdx = null;
        EdgeKeyMapping edgeKeyMapping = null;
        LongArray begin = null;
        try (PgbReadAdapter dataAdapter = getDataAdapterForRead()) {
            // Read header
            readEdgeFileHeader(dataAdapter, loadingContext.getListeners());

            // Read topology
            begin = readBeginArray(dataAdapter);
            nodeIdx = readNodeIdxArray(dataAdapter);
            // Must run before loadEdgeProperties, since loadProperties reads the semiSorted field
            // this sets; in strict mode an unsorted file is rejected before keys or properties are
            // allocated.
            assertIsSemiSorted(begin, nodeIdx);
            LOG.debug("topology done");


            // Read and validate flags
            TableComponentFlags flags = readAndValidateEdgeComponentFlags(dataAdapter);

            // Read keys
            edgeKeyMapping = loadEdgeKeys(dataAdapter, flags);
            LOG.debug("edge keys done");

            // Read properties
            Map<String,PropertyType> edgePropertyTypes = loadEdgeProperties(dataAdapter, edgeProperties);
            LOG.debug("edge properties done");

            // Edge tables, like vertex tables, require a label; a missing label bit aborts and the
            // catch closes what was loaded.
            if (flags.hasLabel) {
                edgeLabel.set(loadEdgeLabel(dataAdapter));
                LOG.debug("edge label done");
            } else {
                throw new LoaderException(ErrorMessages.getMessage("MISSING_LABEL_IN_TABLE", "edge", config.getName()));
            }

            // Read shared pools
            loadSharedPools(dataAdapter, edgePropertyTypes, edgeProperties);
            LOG.debug("shared pool done");

            // On success begin, nodeIdx and the key mapping pass into the edge table and are not
            // closed here.
            return createEdgeTable(source, destination, begin, nodeIdx, edgeKeyMapping);
        } catch (LoaderException loadingError) {
            // Closes the properties, the label if set, the key mapping and both topology arrays,
            // whichever were allocated before the failure.
            cleanupAllocatedMemoryOnException(edgeProperties, edgeLabel, begin, nodeIdx, edgeKeyMapping);
            throw loadingError;
        } catch (IOException e) {
            cleanupAllocatedMemoryOnException(edgeProperties, edgeLabel, begin, nodeIdx, edgeKeyMapping);
            throw new LoaderException(ErrorMessages.getMessage("CANNOT_READ_THE_FILE", uri), e);
        }
    }


    /**
     * Combines the file's hasKeys flag with the config's key, key-mapping, strict-mode and id-type
     * settings, and passes the vertex count from the header.
     */
    private VertexKeyMapping loadVertexKeys(PgbReadAdapter dataAdapter, TableComponentFlags flags)
            throws LoaderException, IOException {
        return PgbLoaderUtils.loadVertexKeys(
                dataStructureFactory,
                dataAdapter,
                flags.hasKeys,
                config.hasKeys(),
                config.isKeyMappingEnabled(),
                config.getLoading().isStrictMode(),
                config.getIdType(),
                header.numNodes
        );
    }

    /**
     * Unlike vertex and row keys, edge keys take neither strict mode nor an id type;
     * createEdgeTable tolerates a null mapping from here.
     */
    private EdgeKeyMapping loadEdgeKeys(PgbReadAdapter dataAdapter, TableComponentFlags flags)
            throws LoaderException, IOException {
        return PgbLoaderUtils.loadEdgeKeys(
                dataStructureFactory,
                dataAdapter,
                flags.hasKeys,
                config.hasKeys(),
                config.isKeyMappingEnabled(),
                header.numEdges
        );
    }

    /**
     * Same inputs as vertex keys, but sized by the row count from the header.
     */
    private KeyMapping loadRowKeys(PgbReadAdapter dataAdapter, TableComponentFlags flags)
            throws LoaderException, IOException {
        return PgbLoaderUtils.loadRowKeys(
                dataStructureFactory,
                dataAdapter,
                flags.hasKeys,
                config.hasKeys(),
                config.isKeyMappingEnabled(),
                config.getLoading().isStrictMode(),
                config.getIdType(),
                header.numRows
        );
    }

    /**
     * The file stores its own property count first; it is checked against the configured count
     * before any property data is read, and each property is sized by the header's vertex count.
     */
    private Map<String, PropertyType> loadVertexProperties(PgbReadAdapter dataAdapter, PropertyMap vertexProperties)
            throws LoaderException, IOException {
        final List<GraphPropertyConfig>
                propertySpecs = config.getProps();
        int numVertexProperties = dataAdapter.readInt();
        PgbLoaderUtils.validatePropertyCount(numVertexProperties, config.numProperties(), EntityType.VERTEX);
        return loadProperties(dataAdapter, vertexProperties, header.numNodes, propertySpecs);
    }

    /**
     * Same check as for vertices, with properties sized by the edge count.
     */
    private Map<String, PropertyType> loadEdgeProperties(PgbReadAdapter dataAdapter, PropertyMap edgeProperties)
            throws LoaderException, IOException {
        final List<GraphPropertyConfig>
                propertySpecs = config.getProps();
        int numEdgeProperties = dataAdapter.readInt();
        PgbLoaderUtils.validatePropertyCount(numEdgeProperties, config.numProperties(), EntityType.EDGE);
        return loadProperties(dataAdapter, edgeProperties, header.numEdges, propertySpecs);
    }

    /**
     * Same check as for vertices, with properties sized by the row count.
     */
    private Map<String, PropertyType> loadRowProperties(PgbReadAdapter dataAdapter, PropertyMap rowProperties)
            throws LoaderException, IOException {
        final List<GraphPropertyConfig>
                propertySpecs = config.getProps();
        int numRowProperties = dataAdapter.readInt();
        PgbLoaderUtils.validatePropertyCount(numRowProperties, config.numProperties(), EntityType.ROW);
        return loadProperties(dataAdapter, rowProperties, header.numRows, propertySpecs);
    }

    /**
     * The label section starts with a type (must be the string-set type) and an encoding (only raw
     * or single-value); any other value fails before label data is allocated. The element count is
     * read only to advance the stream, since the label loader uses the header's vertex count.
     */
    private GmSetProperty<String> loadVertexLabels(PgbReadAdapter dataAdapter) throws IOException, LoaderException {
        int propertyType = dataAdapter.readInt();
        if (propertyType != PgbConstants.STRING_SET_TYPE) {
            throw new LoaderException(ErrorMessages.getMessage("INVALID_NODE_LABEL_TYPE"));
        }
        int encoding = dataAdapter.readInt();
        if ((encoding != PgbConstants.RAW_ENCODING) && (encoding != PgbConstants.SINGLE_VALUE_ENCODING)) {
            throw new LoaderException(ErrorMessages.getMessage("INVALID_PGB_PROPERTY_ENCODING"));
        }
        dataAdapter.readLong(); //nbElements
        BinNodeLabelsLoader labelsLoader = new BinNodeLabelsLoader(dataStructureFactory, runtimeConfig, dataAdapter, header.numNodes, encoding);
        return labelsLoader.loadLabel();
    }

    /**
     * Edge labels hold one string per edge, so the type must be the plain string type; encoding
     * rules and the discarded element count match the vertex label section.
     */
    private GmStringProperty loadEdgeLabel(PgbReadAdapter dataAdapter) throws IOException, LoaderException {
        int propertyType = dataAdapter.readInt();
        if (propertyType != PgbConstants.STRING_TYPE) {
            throw new LoaderException(ErrorMessages.getMessage("INVALID_EDGE_LABEL_TYPE"));
        }
        int encoding = dataAdapter.readInt();
        if ((encoding != PgbConstants.RAW_ENCODING) && (encoding != PgbConstants.SINGLE_VALUE_ENCODING)) {
            throw new LoaderException(ErrorMessages.getMessage("INVALID_PGB_PROPERTY_ENCODING"));
        }
        dataAdapter.readLong(); //nbElements

        BinEdgeLabelLoader labelLoader = new BinEdgeLabelLoader(dataStructureFactory, dataAdapter, header.numEdges, encoding);
        return labelLoader.loadLabel();
    }

    private void skipVertexLabels(PgbReadAdapter dataAdapter) throws IOException, LoaderException {
        int propertyType = dataAdapter.readInt();
        if (propertyType != PgbConstants.STRING_SET_TYPE) {
            throw new LoaderException(ErrorMessages.getMessage("INVALID_NODE_LABEL_TYPE"));
        }
        dataAdapter.skip(dataAdapter.readInt()); //bitSetSize
        dataAdapter.skip(dataAdapter.readLong()); //nbElements
    }

    private void skipEdgeLabel(PgbReadAdapter dataAdapter) throws IOException, LoaderException {
        int propertyType = dataAdapter.readInt();
        if (propertyType != PgbConstants.STRING_TYPE) {
            throw new LoaderException(ErrorMessages.getMessage("INVALID_EDGE_LABEL_TYPE"));
        }
        dataAdapter.skip(dataAdapter.readInt()); //bitSetSize
        dataAdapter.skip(dataAdapter.readLong()); //nbElements
    }

    /**
     * All property loading goes through here so the semiSorted flag and the shared-id map are
     * passed the same way for every table kind.
     */
    private Map<String,PropertyType> loadProperties(
        PgbReadAdapter dataAdapter,
        PropertyMap properties,
        long numElements,
        List<GraphPropertyConfig> propertySpecs
    ) throws LoaderException, IOException {
        return PgbLoaderUtils.loadProperties(dataAdapter, dataStructureFactory, properties, numElements, propertySpecs, semiSorted, runtimeConfig, property2SharedIdMap);
    }

    /**
     * Sized from the header's vertex count and edge size, so it depends on the edge header having
     * been read.
     */
    private LongArray readBeginArray(PgbReadAdapter dataAdapter) throws IOException {
        return PgbLoaderUtils.readBeginArray(dataStructureFactory, dataAdapter, header.numNodes, header.edgeSize);
    }

    /**
     * Non-strict loads accept unsorted topology; either way the result is kept in semiSorted for
     * later steps.
     */
    private void assertIsSemiSorted(LongArray begin, IntArray nodeIdx) throws LoaderException {
        // Reject not-semi-sorted graphs if strict mode is enabled
        boolean strictMode = config.getLoading().isStrictMode();
        semiSorted = PgbLoaderUtils.isSemiSorted(begin, nodeIdx);
        if (strictMode && !semiSorted) {
            throw new LoaderException(ErrorMessages.getMessage("GRAPH_NOT_SEMISORTED"));
        }
        LOG.debug("Is graph semisorted: {}", semiSorted);
    }

    /**
     * Sized from the header's edge count and node size; it must follow readBeginArray because that
     * is the file order.
     */
    private IntArray readNodeIdxArray(PgbReadAdapter dataAdapter) throws IOException {
        return PgbLoaderUtils.readNodeIdxArray(dataStructureFactory, dataAdapter, header.numEdges, header.nodeSize);
    }

    /**
     * Shared pools are the last section of every table; properties are transformed only when at
     * least one pool was read, so files without pools keep their properties as loaded. The
     * transform relies on the id map filled by the preceding property load.
     */
    private void loadSharedPools(
        PgbReadAdapter dataAdapter,
        Map<String,PropertyType> propertyTypes,
        PropertyMap properties
    ) throws  IOException {
        int numPools = PgbLoaderUtils.loadAllSharedPools(dataAdapter, dictLoadingPool);
        if (numPools > 0) {
            PgbLoaderUtils.transformProperties(dataStructureFactory, propertyTypes, properties, runtimeConfig, property2SharedIdMap, dictLoadingPool);
        }
    }

    /**
     * Vertex cleanup: all loaded properties plus the label property and key mapping.
     */
    private void cleanupAllocatedMemoryOnException(
            Map<String, GmProperty<?>> nodeProps,
            ObjectHolder<GmSetProperty<String>> nodeLabels,
            VertexKeyMapping nodeKeyMapping
    ) {
        AutoCloseableHelper.closeAll(
                nodeProps.values(),
                Arrays.asList(nodeLabels.get(), nodeKeyMapping)
        );
    }

    /**
     * Edge cleanup additionally closes the two topology arrays.
     */
    private void cleanupAllocatedMemoryOnException(
            Map<String, GmProperty<?>> edgeProps,
            ObjectHolder<GmStringProperty> edgeLabel,
            LongArray begin,
            IntArray nodeIdx,
            EdgeKeyMapping edgeKeyMapping) {
        AutoCloseableHelper.closeAll(
                edgeProps.values(),
                Arrays.asList(edgeLabel.get(), edgeKeyMapping, begin, nodeIdx)
        );
    }

    /**
     * Row cleanup: properties and the single key mapping, as rows have no labels.
     */
    private void cleanupAllocatedMemoryOnException(Map<String, GmProperty<?>> rowProps,
                                                   KeyMapping rowKeyMapping) {
        AutoCloseableHelper.closeAll(
                rowProps.values(),
                Collections.singletonList(rowKeyMapping)
        );
    }

    /**
     * The vertex count comes from the header, not from the key mapping.
     */
    private GmVertexTable createVertexTable(VertexKeyMapping keyMapping) {
        GmVertexTable vertexTable = new GmVertexTable(dataStructureFactory);
        vertexTable.overrideVertexKeyMapping(keyMapping);
        vertexTable.overrideNumVertices(header.numNodes);
        return vertexTable;
    }

    /**
     * The semi-sorted mark is only ever set to true here; an unsorted load leaves the table's own
     * default.
     */
    private GmEdgeTable createEdgeTable(GmVertexTable sourceTable, GmVertexTable destinationTable, LongArray begin,
                                        IntArray nodeIdx, EdgeKeyMapping edgeKeyMapping) {
        GmEdgeTable table = new GmEdgeTable(dataStructureFactory, sourceTable, destinationTable);
        table.overrideGraphData(begin, nodeIdx);
        if (edgeKeyMapping != null) {
            table.overrideEdgeKeyMapping(edgeKeyMapping);
        }
        if (semiSorted) {
            table.overrideSemiSorted(true);
        }
        return table;
    }

    /**
     * The row count comes from the header's row field, which the header reader copies from the
     * edge-count field.
     */
    protected final GmRowTable createRowTable(KeyMapping keyMapping) {
        GmRowTable rowTable = new GmRowTable(dataStructureFactory);
        rowTable.overrideRowKeyMapping(keyMapping);
        rowTable.overrideNumRows(header.numRows);
        return rowTable;
    }


    // header
    private void readVertexFileHeader(PgbReadAdapter dataAdapter, List<GraphBuilderListener> listeners) throws LoaderException, IOException {
        // Stores the parsed header in the shared field, replacing the one from any earlier load.
        header = readFileHeader(EntityType.VERTEX, dataAdapter, listeners);
    }


    private void readEdgeFileHeader(PgbReadAdapter dataAdapter, List<GraphBuilderListener> listeners) throws LoaderException, IOException {
        header = readFileHeader(EntityType.EDGE, dataAdapter, listeners);
    }


    private void readRowFileHeader(PgbReadAdapter dataAdapter, List<GraphBuilderListener> listeners) throws LoaderException, IOException {
        header = readFileHeader(EntityType.ROW, dataAdapter, listeners);
    }


    /**
     * Layout read in order: magic word, format version, table type, node size, edge size, vertex
     * count and edge count; the first three must match exactly or the load fails.
     */
    private PgbFileHeader readFileHeader(EntityType entityType, PgbReadAdapter dataAdapter, List<GraphBuilderListener> listeners) throws LoaderException, IOException {
        final boolean strictMode = config.getLoading().isStrictMode();
        final int magicWord = dataAdapter.readInt();
        if (magicWord != PgbConstants.PGB_HET_MAGIC_WORD) {
            throw new LoaderException(ErrorMessages.getMessage("PGB_MAGIC_WORD_MISMATCH", PgbConstants.PGB_HET_MAGIC_WORD, magicWord));
        }
        final int fileFormatVersion = dataAdapter.readInt();
        if (fileFormatVersion != PgbConstants.PGB_HET_PGX_3_1_FORMAT) {
            throw new LoaderException(ErrorMessages.getMessage("PGB_UNSUPPORTED_FILE_FORMAT_VERSION", fileFormatVersion));
        }
        final int tableType = dataAdapter.readInt();
        final int expectedTableType = getExpectedTableTypeMark(entityType);
        if (tableType != expectedTableType) {
            throw new LoaderException(ErrorMessages.getMessage("PGB_TABLE_TYPE_MISMATCH", tableType, expectedTableType));
        }

        PgbFileHeader result = new PgbFileHeader();
        result.nodeSize = dataAdapter.readInt();
        // Node size is checked only for vertex and edge tables: 4 bytes is always accepted, 8
        // bytes only outside strict mode, any other value fails. Example: 8 with strict mode on
        // throws; 2 always throws.
        if (tableType == PgbConstants.PGB_HET_VERTEX_TABLE || tableType == PgbConstants.PGB_HET_EDGE_TABLE) {
            if (result.nodeSize != Integer.BYTES) {
                if (result.nodeSize != Long.BYTES) {
                    throw new LoaderException(ErrorMessages.getMessage("INVALID_PGB_NODE_SIZE", result.nodeSize));
                } else if (strictMode) {
                    throw new LoaderException(ErrorMessages.getMessage("INVALID_PGB_NODE_SIZE", result.nodeSize));
                }
            }
        }

        result.edgeSize = dataAdapter.readInt();
        if (entityType == EntityType.EDGE) {
            if ((result.edgeSize != Integer.BYTES) && (result.edgeSize != Long.BYTES)) {
                throw new LoaderException(ErrorMessages.getMessage("INVALID_PGB_EDGE_SIZE", result.edgeSize));
            }
        }
        // Row tables reuse the edge-size field as their row size and accept only 4 or 8 bytes.
        if (entityType == EntityType.ROW) {
            result.rowSize = result.edgeSize;
            if ((result.rowSize != Integer.BYTES) && (result.rowSize != Long.BYTES)) {
                throw new LoaderException(ErrorMessages.getMessage("INVALID_PGB_ROW_SIZE", result.rowSize));
            }
        }

        // The vertex count is stored with the width given by the node size, and the edge count
        // with the width given by the edge size.
        result.numNodes = dataAdapter.readIntForSize(result.nodeSize);
        if (entityType == EntityType.VERTEX) {
            // Listeners are told the count as soon as it is parsed, before the body is read, so
            // they see it even if a later step fails.
            GraphBuilder.onVertexAdded(listeners, result.numNodes);
        }
        result.numEdges = dataAdapter.readLongForSize(result.edgeSize);
        if (entityType == EntityType.EDGE) {
            GraphBuilder.onEdgeAdded(listeners, result.numEdges);
        }
        // A row table keeps its row count in the edge-count field; example: edge size 8 and that
        // field holding 1000 gives numRows 1000.
        if (entityType == EntityType.ROW) {
            result.numRows = result.numEdges;
            GraphBuilder.onRowAdded(listeners, result.numRows);
        }

        if (entityType == EntityType.EDGE) {
            LOG.debug("NodeSize: " + result.nodeSize + " EdgeSize: " + result.edgeSize + " NumSourceNodes: " + result.numNodes + " NumEdges: " + result.numEdges);
        } else if (entityType == EntityType.VERTEX) {
            LOG.debug("NodeSize: " + result.nodeSize + " NumNodes: " + result.numNodes);
        } else if (entityType == EntityType.ROW) {
            LOG.debug("RowSize: " + result.rowSize + " NumRows: " + result.numRows);
        }

        return result;
    }

    /**
     * Maps each supported entity type to the table-type mark that must appear in the header.
     */
    private int getExpectedTableTypeMark(final EntityType entityType) {
        switch (entityType) {
            case VERTEX:
                return PgbConstants.PGB_HET_VERTEX_TABLE;
            case EDGE:
                return PgbConstants.PGB_HET_EDGE_TABLE;
            case ROW:
                return PgbConstants.PGB_HET_ROW_TABLE;
            default:
                throw new IllegalStateException(ErrorMessages.getMessage("UNSUPPORTED_ENTITY_TYPE", entityType));
        }
    }

    private TableComponentFlags readAndValidateVertexComponentFlags(PgbReadAdapter dataAdapter) throws IOException, LoaderException {
        return readAndValidateComponentFlags(EntityType.VERTEX, dataAdapter);
    }

    private TableComponentFlags readAndValidateEdgeComponentFlags(PgbReadAdapter dataAdapter) throws IOException, LoaderException {
        return readAndValidateComponentFlags(EntityType.EDGE, dataAdapter);
    }

    private TableComponentFlags readAndValidateRowComponentFlags(PgbReadAdapter dataAdapter) throws IOException, LoaderException {
        return readAndValidateComponentFlags(EntityType.ROW, dataAdapter);
    }

    /**
     * The component flags are a single byte; hasKeys and hasLabel from it drive key loading and
     * the label checks.
     */
    private TableComponentFlags readAndValidateComponentFlags(EntityType entityType, PgbReadAdapter dataAdapter)
            throws IOException, LoaderException {
        final TableComponentFlags flags = TableComponentFlags.fromByte(dataAdapter.readByte());
        LOG.debug("Loaded flags: {}", flags);
        return flags;
    }

    /**
     * Each call opens a new adapter positioned for the header read, with gzip detection and
     * memory-mapped reading chosen by the table and runtime configs.
     */
    private PgbReadAdapter getDataAdapterForRead() throws IOException {
        return PgbLoaderUtils.getDataAdapterForRead(vfm, uri, config.getAttributes(), config.isDetectGzip(),
                runtimeConfig.useMemoryMapperForReadingPgb());
    }
}
