/*
 * Loads a single vertex, edge or row table from the partitions (files) of an
 * AbstractFileTableConfig. Each load method creates a GraphBuilder, registers the configured
 * properties on it and passes a per-element loop to readPartitions. readPartitions opens one
 * parser per partition and, in order, starts the phase, skips the header and runs the loop. The
 * parsing context is initialized once per loader, but its batch is announced again for every phase
 * read. Edge loading needs both vertex tables already built, because edge endpoints are resolved
 * by looking up their keys in those tables.
 */
package oracle.pgx.loaders.api.heterogeneous;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.pgx.common.GmParseException;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.config.AbstractFileTableConfig;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.loaders.api.PgxLoader;
import oracle.pgx.loaders.api.SeparatedParser;
import oracle.pgx.loaders.api.TableLoadingContext;
import oracle.pgx.loaders.api.TableParsingContext;
import oracle.pgx.loaders.api.entity.LoaderEdge;
import oracle.pgx.loaders.api.entity.LoaderElement;
import oracle.pgx.loaders.api.entity.LoaderRow;
import oracle.pgx.loaders.api.entity.LoaderVertex;
import oracle.pgx.runtime.EdgeKeyMapping;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmRowTable;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.graphconstruction.GraphBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads one vertex, edge or row table of a text format by driving the format's parser over every
 * partition (file) of the table config, and building the table with a {@link GraphBuilder}.
 * <p>
 * A table with keys gets a key mapping of the keys read; a table without keys numbers its
 * elements in reading order and has the identity mapping (key = id), so its key column is not
 * used. Edge endpoints are keys of the given vertex tables.
 */
public class PgxTableLoader implements TableLoader {

    /**
     * Used only to warn about edges that are skipped in non-strict mode.
     */
    private static final Logger LOG = LoggerFactory.getLogger(PgxTableLoader.class);

    private final TableLoadingContext loadingContext;
    private final TableParsingContext<?> parsingContext;
    private final AbstractFileTableConfig config;
    /**
     * True for quoting formats; it turns on unescaping of string keys, labels and string property
     * values.
     */
    private final boolean unescape;
    /**
     * Entry i is the type of the i-th config property, which is also slot i of each LoaderElement;
     * setProperties reads it to decide whether to unescape.
     */
    private final PropertyType[] propertyTypes;

    /**
     * Set by the first readPartitions call, so parsingContext.initialize runs only once even if
     * this loader reads several tables.
     */
    private boolean initialized;

    public PgxTableLoader(TableLoadingContext loadingContext) {
        this.loadingContext = loadingContext;
        this.parsingContext = loadingContext.getParsingContext();
        // Throws ClassCastException when the parsing context holds a config of any other type.
        this.config = (AbstractFileTableConfig) parsingContext.getTableConfig();
        this.unescape = PgxLoader.isQuotingFormat(config.getFormat());
        List<GraphPropertyConfig> properties = config.getProps();
        this.propertyTypes = new PropertyType[properties.size()];
        for (int i = 0; i < propertyTypes.length; i++) {
            propertyTypes[i] = properties.get(i).getType();
        }
    }

    @Override
    public GmVertexTableWithProperties<GmVertexTable> loadVertexTable() throws LoaderException {
        boolean hasKeys = config.hasKeys();
        boolean labels = config.isLabelLoadingEnabled();
        // Without keys, the keys are counters, so an INTEGER key type is enough.
        IdType keyType = hasKeys ? config.getIdType() : IdType.INTEGER;
        // Only CSV splits a label cell on the property value delimiter; other formats add each
        // label whole.
        boolean splitLabels = config.getFormat() == Format.CSV;
        String labelDelimiter = config.getLoading().getPropertyValueDelimiter();
        try (GraphBuilder builder = createBuilder(keyType, false, labels, false)) {
            registerProperties(builder, keyType, false);
            // One-element array so the lambda can increment it. It is shared by every partition,
            // so partitions holding 3 and 2 vertices get keys 0 to 4.
            int[] count = {0};
            readPartitions(SeparatedParser::prepareVertexLoading, parser -> {
                while (parser.hasMoreElements()) {
                    LoaderVertex vertex = parser.getNextVertex();
                    try {
                        Object key = hasKeys ? key(vertex.getVertexKey()) : count[0]++;
                        int id = builder.addVertex(key);
                        setProperties(vertex, (i, value) -> builder.addVertexPropertyValue(i, id, value));
                        if (labels) {
                            for (String label : vertex.getLabels()) {
                                if (label == null) {
                                    // A null label adds nothing.
                                    continue;
                                }
                                if (splitLabels) {
                                    for (String part : PgxLoader.splitLabels(label, labelDelimiter)) {
                                        builder.addVertexLabel(id, part);
                                    }
                                } else {
                                    builder.addVertexLabel(id, unescape ? PgxLoader.unescape(label) : label);
                                }
                            }
                        }
                    } catch (GmParseException e) {
                        // Adds the vertex's line to the parse error; readPartitions then wraps the
                        // exception again with the file's URI.
                        throw PgxLoader.atLine(e, vertex);
                    }
                }
            });
            // The flag is true when the keys are counters, giving the identity key mapping.
            return builder.buildVertexTable(!hasKeys);
        }
    }

    @Override
    @SuppressWarnings("rawtypes")
    public GmEdgeTableWithProperties<GmEdgeTable<GmVertexTable, GmVertexTable, EdgeKeyMapping>> loadEdgeTable(
            GmVertexTableWithProperties sourceTable,
            GmVertexTableWithProperties destinationTable) throws LoaderException {
        // Both maps are built before any edge is read, and the same map is reused when the two
        // tables are the same object.
        Map<Object, Integer> sourceIds = vertexIds(sourceTable.getVertexTable());
        Map<Object, Integer> destinationIds = sourceTable == destinationTable
                ? sourceIds
                : vertexIds(destinationTable.getVertexTable());
        boolean hasKeys = config.hasKeys();
        boolean label = config.isLabelLoadingEnabled();
        boolean strict = config.getLoading().isStrictMode();
        // For these formats, a parser's edge keys count from zero within its partition, so each
        // key is shifted by the number of edges read in earlier partitions.
        boolean offsetKeys = PgxLoader.generatesEdgeKeys(config.getFormat());
        // Edge keys are created only when the table has keys, and vertex labels are never built
        // here.
        try (GraphBuilder builder = createBuilder(IdType.INTEGER, hasKeys, false, label)) {
            registerProperties(builder, config.getIdType(), true);
            long[] edgesRead = {0};
            readPartitions(SeparatedParser::prepareEdgeLoading, parser -> {
                // Example: if partition 0 yields 4 edges, firstEdge is 4 in partition 1 and that
                // partition's key 0 is stored as 4.
                long firstEdge = edgesRead[0];
                while (parser.hasMoreElements()) {
                    LoaderEdge edge = parser.getNextEdge();
                    // Counted before the endpoint check, so skipped edges still move the offset of
                    // later partitions.
                    edgesRead[0]++;
                    try {
                        Object sourceKey = key(edge.getSourceVertex());
                        Object destinationKey = key(edge.getDestinationVertex());
                        // lookupKey widens an Integer key to Long, the form used by the keys in
                        // vertexIds.
                        Integer source = sourceIds.get(lookupKey(sourceKey));
                        Integer destination = destinationIds.get(lookupKey(destinationKey));
                        if (source == null || destination == null) {
                            // When both endpoints are unknown, only the source key is reported.
                            Object unknown = source == null ? sourceKey : destinationKey;
                            String message = ErrorMessages.getMessage("UNKNOWN_EDGE_ENDPOINT", unknown);
                            // In strict mode the edge fails the whole load, and the error carries
                            // the line and the file; otherwise it is logged and dropped.
                            if (strict) {
                                throw new GmParseException(message);
                            }
                            LOG.warn("skipping an edge at line {}: {}", edge.getLineNumber(), message);
                            continue;
                        }
                        long id = builder.addEdge(source, destination);
                        Long key = edge.getEdgeKey();
                        // An edge read without a key gets no setEdgeKey call.
                        if (hasKeys && key != null) {
                            builder.setEdgeKey(id, offsetKeys ? key + firstEdge : key);
                        }
                        if (label) {
                            String edgeLabel = edge.getEdgeLabel();
                            // A null label is passed on as null without unescaping.
                            builder.setEdgeLabel(id, unescape && edgeLabel != null
                                    ? PgxLoader.unescape(edgeLabel)
                                    : edgeLabel);
                        }
                        setProperties(edge, (i, value) -> builder.addEdgePropertyValue(i, id, value));
                    } catch (GmParseException e) {
                        throw PgxLoader.atLine(e, edge);
                    }
                }
            });
            return builder.buildEdgeTable(sourceTable, destinationTable);
        }
    }

    @Override
    public GmRowTableWithProperties<GmRowTable> loadRowTable() throws LoaderException {
        boolean hasKeys = config.hasKeys();
        IdType keyType = hasKeys ? config.getIdType() : IdType.INTEGER;
        // Checked before any file is opened, so an unsupported key type fails without reading
        // anything.
        if (keyType != IdType.INTEGER && keyType != IdType.LONG) {
            throw new LoaderException(ErrorMessages.getMessage("UNSUPPORTED_ROW_KEY_TYPE", keyType));
        }
        try (GraphBuilder builder = createBuilder(keyType, false, false, false)) {
            registerProperties(builder, keyType, false);
            int[] count = {0};
            readPartitions(SeparatedParser::prepareRowLoading, parser -> {
                while (parser.hasMoreElements()) {
                    LoaderRow row = parser.getNextRow();
                    try {
                        // rows with the same key are one row
                        int id = builder.addVertex(hasKeys ? row.getKey() : count[0]++);
                        setProperties(row, (i, value) -> builder.addVertexPropertyValue(i, id, value));
                    } catch (GmParseException e) {
                        throw PgxLoader.atLine(e, row);
                    }
                }
            });
            // As with vertices, a table without keys is built with the identity mapping.
            return builder.buildRowTable(!hasKeys);
        }
    }

    private GraphBuilder createBuilder(IdType keyType, boolean createEdgeKeys, boolean vertexLabels,
                                       boolean edgeLabel) {
        // Each builder gets its own DateFormat instance.
        DateFormat dateFormat = TemporalTypeUtils.createDateFormat();
        return new GraphBuilder(loadingContext.getOrigin().getDataStructureFactory(), keyType,
                loadingContext.getListeners(), dateFormat, createEdgeKeys, vertexLabels, edgeLabel);
    }

    /**
     * Registers {@code getProps()} as the edge properties of an edge table, else as the vertex
     * properties (vertex and row tables).
     */
    private void registerProperties(GraphBuilder builder, IdType keyType, boolean edges) throws LoaderException {
        // Each property is checked against the format before it is registered, and a
        // GmParseException from this step becomes a LoaderException with the config error message.
        try {
            for (GraphPropertyConfig property : config.getProps()) {
                PgxLoader.checkScalar(property, config.getFormat());
                if (edges) {
                    builder.addEdgeProperty(property.getName(), property.getType(),
                            property.getParsedDefaultValue(), keyType);
                } else {
                    builder.addVertexProperty(property.getName(), property.getType(),
                            property.getParsedDefaultValue(), keyType);
                }
            }
        } catch (GmParseException e) {
            throw new LoaderException(ErrorMessages.getMessage("ERROR_IN_CONFIG"), e);
        }
    }

    /**
     * Reads every partition with a fresh parser: prepares the phase, skips the header and hands
     * the parser to {@code reader}. Any failure ends in a {@link LoaderException} naming the file.
     */
    private void readPartitions(PhaseStart phaseStart, PartitionReader reader) throws LoaderException {
        // A null filter context means every element is read.
        if (!initialized) {
            parsingContext.initialize(null);
            initialized = true;
        }
        int numPartitions = parsingContext.getNumPartitions();
        // With zero partitions no batch is announced, the loop below reads nothing, and the
        // builder builds an empty table.
        if (numPartitions > 0) {
            // One batch covers all partitions, and it is announced again on every phase.
            parsingContext.initializeBatch(0, numPartitions);
        }
        for (int partition = 0; partition < numPartitions; partition++) {
            // getUris must have at least numPartitions entries, one per partition index.
            String uri = config.getUris().get(partition);
            // The parser is closed whether the partition is read fully or fails.
            try (SeparatedParser parser = loadingContext.createParser(partition)) {
                // The phase must be prepared before the header is parsed and the elements are
                // read.
                phaseStart.prepare(parser);
                parser.parseHeader();
                reader.read(parser);
            } catch (Exception e) {
                // Every failure, including the line-tagged parse errors thrown by the readers, is
                // wrapped with the URI of its file.
                throw PgxLoader.toLoaderException(uri, e);
            }
        }
    }

    private void setProperties(LoaderElement element, PropertySetter setter) throws GmParseException {
        for (int i = 0; i < element.getNumProperties(); i++) {
            Object value = element.getProperty(i);
            // Null slots are skipped, so the builder's default value for that property applies.
            if (value != null) {
                // Only String values of STRING properties are unescaped; values the parser already
                // parsed are passed on unchanged.
                if (unescape && propertyTypes[i] == PropertyType.STRING && value instanceof String) {
                    value = PgxLoader.unescape((String) value);
                }
                setter.set(i, value);
            }
        }
    }

    /**
     * Only String keys are unescaped, and only for quoting formats.
     */
    private Object key(Object key) {
        return unescape && key instanceof String ? PgxLoader.unescape((String) key) : key;
    }

    /**
     * Integer and Long keys of equal value find the same vertex.
     */
    private static Object lookupKey(Object key) {
        return key instanceof Integer ? Long.valueOf((Integer) key) : key;
    }

    private static Map<Object, Integer> vertexIds(GmVertexTable table) {
        int numVertices = table.numVertices();
        // The initial capacity of twice the vertex count keeps the map under the default load
        // factor, so it does not rehash while being filled.
        Map<Object, Integer> ids = new HashMap<>(numVertices * 2);
        for (int id = 0; id < numVertices; id++) {
            ids.put(lookupKey(table.idToKey(id)), id);
        }
        return ids;
    }

    @FunctionalInterface
    private interface PhaseStart {
        /**
         * Receives a phase method reference such as prepareVertexLoading.
         */
        void prepare(SeparatedParser parser) throws LoaderException;
    }

    @FunctionalInterface
    private interface PartitionReader {
        /**
         * Declared to throw Exception so that exceptions from the getNext methods reach the catch
         * block in readPartitions.
         */
        void read(SeparatedParser parser) throws Exception;
    }

    @FunctionalInterface
    private interface PropertySetter {
        /**
         * Lets setProperties write to either vertex or edge properties of the builder.
         */
        void set(int index, Object value) throws GmParseException;
    }
}
