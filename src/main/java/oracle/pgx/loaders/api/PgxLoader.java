/*
 * Loads a graph of a text format into a GraphBuilder and hands the built graph, its properties and
 * its labels back to the caller. loadGraphAndProperties registers the configured properties, then
 * the inner GraphLoad drives one parser per partition and feeds it vertices, edges, edge keys,
 * labels and property values, and finally the builder is finished with the flags of
 * AbstractLoader. The order is fixed: the parsing context is initialized, all vertex partitions
 * are read, and only if every one of them gave a separated parser are the edge partitions read.
 * GraphLoad keeps one running count of edges across partitions, which offsets the edge keys that
 * some formats number per file. The static helpers undo escapes, split CSV labels and turn
 * partition failures into LoaderExceptions naming the file.
 */
package oracle.pgx.loaders.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import oracle.pgx.common.GmParseException;
import oracle.pgx.common.ObjectHolder;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.AbstractFileGraphConfig;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.loaders.api.entity.LoaderEdge;
import oracle.pgx.loaders.api.entity.LoaderElement;
import oracle.pgx.loaders.api.entity.LoaderVertex;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.graphconstruction.GraphBuilder;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.vfs.VirtualFileManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Loads a graph of a text format by driving the format's parsers, one per partition (file), and
 * building the graph with a {@link GraphBuilder}. A combined parser gives vertices and edges of
 * one file interleaved; a separated parser is read over all vertex files first, then over all
 * edge files.
 */
public class PgxLoader extends AbstractLoader {

    /**
     * Formats whose storers write strings, string keys and labels in quotes with {@code \\},
     * {@code \"}, {@code \n} and {@code \t} escapes; the tokenizer strips the quotes but keeps the escapes.
     */
    private static final Set<Format> QUOTING_FORMATS = EnumSet.of(Format.ADJ_LIST, Format.EDGE_LIST, Format.TWO_TABLES);

    /**
     * Formats whose parsers number the edges themselves, from 0 in each partition.
     */
    private static final Set<Format> GENERATED_EDGE_KEY_FORMATS =
            EnumSet.of(Format.ADJ_LIST, Format.EDGE_LIST, Format.TWO_TABLES);

    private final GraphLoadingContext loadingContext;
    private final GraphParsingContext<?> parsingContext;
    private final AbstractFileGraphConfig config;

    public PgxLoader(GraphLoadingContext loadingContext) {
        super(loadingContext.getOrigin(), loadingContext.getListeners(),
                loadingContext.getParsingContext().getGraphConfig());
        this.loadingContext = loadingContext;
        this.parsingContext = loadingContext.getParsingContext();
        // The cast makes construction fail with a ClassCastException for a config that is not a
        // file config.
        this.config = (AbstractFileGraphConfig) parsingContext.getGraphConfig();
    }

    @Override
    public GmGraph loadGraphAndProperties(
            PropertyMap vertexProperties,
            PropertyMap edgeProperties,
            ObjectHolder<GmSetProperty<String>> vertexLabels,
            ObjectHolder<GmStringProperty> edgeLabel) throws LoaderException {
        // Keys are kept when the config loads them or asks for an edge id index or mapping;
        // GraphLoad then takes the parser's keys only in the first case.
        boolean createEdgeKeys = config.isLoadEdgeKeys() || createEdgeIndexOrMapping();
        // The builder is closed by try-with-resources on both success and failure, so close() has
        // nothing left to release.
        try (GraphBuilder builder = new GraphBuilder(
                getDataStructureFactory(),
                config.getVertexIdType(),
                listeners,
                config.createDateFormat(),
                createEdgeKeys,
                loadVertexLabels(),
                loadEdgeLabel())) {
            // Properties are registered in config order, so index i passed to
            // addVertexPropertyValue and addEdgePropertyValue is the i-th configured property,
            // matching the arrays built by types().
            registerProperties(builder);
            new GraphLoad(builder, createEdgeKeys).run();

            // The finishing flags are read only here, after all elements are added, so values set
            // on this loader before the call take effect.
            builder.setDoSemiSort(doSemiSort);
            builder.setCreateReverseEdges(createReverseEdges);
            builder.setMakeUndirected(makeUndirected);
            GmGraphWithProperties graph = builder.buildGraphWithProperties();
            vertexProperties.putAll(graph.getVertexPropertiesWithNames());
            edgeProperties.putAll(graph.getEdgePropertiesWithNames());
            vertexLabels.set(graph.getVertexLabels());
            edgeLabel.set(graph.getEdgeLabel());
            return graph.getGraph();
        }
    }

    /**
     * Returns the latest modification time (milliseconds) of the vertex and edge files.
     */
    @Override
    public String getDataSourceVersion() throws LoaderException {
        VirtualFileManager vfm = VirtualFileManager.getInstance();
        List<String> uris = new ArrayList<>(config.getVertexUris());
        uris.addAll(config.getEdgeUris());
        // Starting from 0 makes a config with no URIs yield "0"; files modified at 1000 and 2500
        // yield "2500".
        long latest = 0L;
        for (String uri : uris) {
            try {
                latest = Math.max(latest, vfm.find(uri, config.getAttributes()).getLastModifiedTimestamp());
            } catch (IOException e) {
                // One unreadable file fails the whole call rather than being skipped.
                throw new LoaderException(ErrorMessages.getMessage("CANNOT_READ_THE_FILE", uri), e);
            }
        }
        return Long.toString(latest);
    }

    /**
     * Nothing to release: a load closes its parsers and its builder before it returns.
     */
    @Override
    public void close() throws LoaderException {
    }

    private void registerProperties(GraphBuilder builder) throws LoaderException {
        IdType vertexIdType = config.getVertexIdType();
        try {
            for (GraphPropertyConfig property : config.getVertexProps()) {
                checkScalar(property, config.getFormat());
                builder.addVertexProperty(property.getName(), property.getType(), property.getParsedDefaultValue(),
                        vertexIdType);
            }
            for (GraphPropertyConfig property : config.getEdgeProps()) {
                checkScalar(property, config.getFormat());
                builder.addEdgeProperty(property.getName(), property.getType(), property.getParsedDefaultValue(),
                        vertexIdType);
            }
        } catch (GmParseException e) {
            // Only the parsing of default values throws GmParseException here, hence the entry
            // name "default" in the message.
            throw new LoaderException(ErrorMessages.getMessage("INVALID_GRAPH_CONFIG_ENTRY", "default", e.getMessage()), e);
        }
    }

    /**
     * Vector properties cannot be loaded from the text formats.
     */
    public static void checkScalar(GraphPropertyConfig property, Format format) throws LoaderException {
        // A dimension of 0 is a scalar; anything above it is a vector and rejects the whole load.
        if (property.getDimension() > 0) {
            throw new LoaderException(
                    ErrorMessages.getMessage("VECTOR_PROPERTY_NOT_SUPPORTED", property.getName(), format));
        }
    }

    /**
     * Returns whether the storers of the format quote and escape strings, keys and labels.
     */
    public static boolean isQuotingFormat(Format format) {
        return QUOTING_FORMATS.contains(format);
    }

    /**
     * Returns whether the parsers of the format generate the edge keys, from 0 in each partition.
     */
    public static boolean generatesEdgeKeys(Format format) {
        return GENERATED_EDGE_KEY_FORMATS.contains(format);
    }

    /**
     * Undoes the {@code \\}, {@code \"}, {@code \n} and {@code \t} escapes of the quoting text
     * formats; any other backslash stays.
     */
    public static String unescape(String text) {
        // Without a backslash the same instance is returned and no builder is allocated.
        if (text.indexOf('\\') < 0) {
            return text;
        }
        StringBuilder builder = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // The check on i + 1 keeps a trailing lone backslash as it is.
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(i + 1);
                if (next == '"' || next == 'n' || next == 't' || next == '\\') {
                    // One left-to-right pass: a\"b\\c\x becomes a"b\c\x, and \\n becomes a
                    // backslash followed by n, not a newline, because the pair \\ is consumed
                    // first.
                    builder.append(next == 'n' ? '\n' : next == 't' ? '\t' : next);
                    i += 2;
                    continue;
                }
            }
            builder.append(c);
            i++;
        }
        return builder.toString();
    }

    /**
     * Splits a CSV label cell at the delimiter; an empty or null delimiter gives the cell itself.
     * Empty parts are dropped.
     */
    public static List<String> splitLabels(String cell, String delimiter) {
        // With no delimiter the cell is one label; addLabels never passes a null cell.
        if (StringUtils.isEmpty(delimiter)) {
            return Collections.singletonList(cell);
        }
        List<String> labels = new ArrayList<>();
        for (String label : StringUtils.splitByWholeSeparator(cell, delimiter)) {
            // This filter keeps empty strings from ever reaching the builder as labels; with
            // delimiter "|" the cell Person|Actor gives Person and Actor.
            if (!label.isEmpty()) {
                labels.add(label);
            }
        }
        return labels;
    }

    /**
     * Turns any failure of reading a partition into a {@link LoaderException} that names the file.
     */
    public static LoaderException toLoaderException(String uri, Exception e) {
        // A LoaderException is returned unchanged, so a message that already names its file is not
        // wrapped twice.
        if (e instanceof LoaderException) {
            return (LoaderException) e;
        }
        if (e instanceof GmParseException) {
            return LoaderUtils.createGraphParsingErrorException(uri, (GmParseException) e);
        }
        return new LoaderException(ErrorMessages.getMessage("FILE_PARSING_FAILED", uri, e), e);
    }

    /**
     * Gives a parse error of a value the line of its element when it has none.
     */
    public static GmParseException atLine(GmParseException e, LoaderElement element) {
        // A negative line number means unknown; the exception is left as it is if it already has a
        // line or the element has none.
        if (e.getLineNumber() >= 0 || element.getLineNumber() < 0) {
            return e;
        }
        // The element's line is combined with the original offset, and the original is kept as the
        // cause.
        GmParseException located = new GmParseException(e.getMessage(), element.getLineNumber(), e.getOffset());
        located.initCause(e);
        return located;
    }

    /**
     * The state of one load: the builder and the options of the config.
     */
    private final class GraphLoad {

        private final GraphBuilder builder;
        private final boolean useParserEdgeKeys;
        private final boolean offsetEdgeKeys;
        private final boolean unescape;
        private final boolean splitLabels;
        private final String labelDelimiter;
        private final boolean strict;
        private final boolean vertexLabels;
        private final boolean edgeLabel;
        private final PropertyType[] vertexPropertyTypes;
        private final PropertyType[] edgePropertyTypes;

        /**
         * Edges read from the partitions before the current one.
         */
        private long edgesRead;

        GraphLoad(GraphBuilder builder, boolean createEdgeKeys) {
            Format format = config.getFormat();
            this.builder = builder;
            // When keys are wanted only for an edge id index or mapping, no parser key is ever
            // passed to setEdgeKey.
            this.useParserEdgeKeys = createEdgeKeys && config.isLoadEdgeKeys();
            // Per-partition keys are shifted by the edges read before: a first file with keys 0,
            // 1, 2 and a second with keys 0, 1 give 0, 1, 2, 3, 4.
            this.offsetEdgeKeys = generatesEdgeKeys(format);
            this.unescape = isQuotingFormat(format);
            // Labels are split only for CSV; the quoting formats instead unescape each label
            // whole.
            this.splitLabels = format == Format.CSV;
            this.labelDelimiter = config.getLoading().getPropertyValueDelimiter();
            // Strict mode is applied only to edges of separated parsers, where each endpoint must
            // be a vertex already added.
            this.strict = config.getLoading().isStrictMode();
            this.vertexLabels = loadVertexLabels();
            this.edgeLabel = loadEdgeLabel();
            this.vertexPropertyTypes = types(config.getVertexProps());
            this.edgePropertyTypes = types(config.getEdgeProps());
        }

        void run() throws LoaderException {
            // A null filter context means the whole source is read.
            parsingContext.initialize(null);
            // Stays true until any vertex partition yields a combined parser; that one flag then
            // skips the whole edge pass.
            boolean separated = true;

            int numVertexPartitions = parsingContext.getNumVertexPartitions();
            if (numVertexPartitions > 0) {
                // All partitions are announced as a single batch; with none, no batch is announced
                // at all.
                parsingContext.initializeVertexBatch(0, numVertexPartitions);
            }
            for (int partition = 0; partition < numVertexPartitions; partition++) {
                // The URI at the partition's position names the file in error messages.
                String uri = config.getVertexUris().get(partition);
                // Each parser is closed before the next is created; any failure, checked or not,
                // becomes a LoaderException naming this file.
                try (Parser parser = loadingContext.createParser(partition)) {
                    if (parser instanceof CombinedVertexEdgeParser) {
                        separated = false;
                        readCombined((CombinedVertexEdgeParser) parser);
                    } else {
                        readVertices((SeparatedParser) parser);
                    }
                } catch (Exception e) {
                    throw toLoaderException(uri, e);
                }
            }
            // Combined parsers have already delivered their edges with the vertices.
            if (!separated) {
                return;
            }

            int numEdgePartitions = parsingContext.getNumEdgePartitions();
            if (numEdgePartitions > 0) {
                parsingContext.initializeEdgeBatch(0, numEdgePartitions);
            }
            for (int partition = 0; partition < numEdgePartitions; partition++) {
                String uri = config.getEdgeUris().get(partition);
                try (Parser parser = loadingContext.createParser(partition)) {
                    if (!(parser instanceof SeparatedParser)) {
                        // a combined source has its edges in the vertex files
                        return;
                    }
                    readEdges((SeparatedParser) parser);
                } catch (Exception e) {
                    throw toLoaderException(uri, e);
                }
            }
        }

        private void readCombined(CombinedVertexEdgeParser parser) throws Exception {
            // The count is taken before this partition's edges are added, so all of its keys share
            // one offset.
            long firstEdge = edgesRead;
            parser.prepareLoading();
            parser.parseHeader();
            while (parser.hasMoreElements()) {
                LoaderElement element = parser.getNextElement();
                if (element instanceof LoaderVertex) {
                    addVertex((LoaderVertex) element);
                } else {
                    // Edges of a combined source never require declared endpoints, whatever strict
                    // mode says.
                    addEdge((LoaderEdge) element, firstEdge, false);
                }
            }
        }

        private void readVertices(SeparatedParser parser) throws Exception {
            // Vertex and edge reads use different prepare calls; each must come before
            // parseHeader.
            parser.prepareVertexLoading();
            parser.parseHeader();
            while (parser.hasMoreElements()) {
                addVertex(parser.getNextVertex());
            }
        }

        private void readEdges(SeparatedParser parser) throws Exception {
            long firstEdge = edgesRead;
            parser.prepareEdgeLoading();
            parser.parseHeader();
            while (parser.hasMoreElements()) {
                // In strict mode an edge whose endpoint was not in any vertex file fails the load.
                addEdge(parser.getNextEdge(), firstEdge, strict);
            }
        }

        private void addVertex(LoaderVertex vertex) throws GmParseException {
            try {
                // The key goes through the same unescaping as edge endpoints, so a quoted key in a
                // vertex file and in an edge file resolve to the same vertex.
                int id = builder.addVertex(key(vertex.getVertexKey()));
                for (int i = 0; i < vertex.getNumProperties(); i++) {
                    Object value = vertex.getProperty(i);
                    // Null values are not passed to the builder at all.
                    if (value != null) {
                        builder.addVertexPropertyValue(i, id, text(value, vertexPropertyTypes[i]));
                    }
                }
                if (vertexLabels) {
                    // Each label cell is given to addLabels, which may add several labels for one
                    // cell in CSV.
                    for (String label : vertex.getLabels()) {
                        addLabels(id, label);
                    }
                }
            } catch (GmParseException e) {
                // Value errors get the vertex's line before leaving this method.
                throw atLine(e, vertex);
            }
        }

        private void addLabels(int vertexId, String label) {
            if (label == null) {
                return;
            }
            if (splitLabels) {
                for (String part : splitLabels(label, labelDelimiter)) {
                    builder.addVertexLabel(vertexId, part);
                }
            } else {
                builder.addVertexLabel(vertexId, unescape ? unescape(label) : label);
            }
        }

        /**
         * @param firstEdge the number of edges read before the current partition
         * @param declaredEndpoints whether the endpoints must be vertices read before
         */
        private void addEdge(LoaderEdge edge, long firstEdge, boolean declaredEndpoints) throws GmParseException {
            // Counted before anything that can throw, so edgesRead includes every edge handed
            // over, failed or not.
            edgesRead++;
            try {
                int source = endpoint(edge.getSourceVertex(), declaredEndpoints);
                int destination = endpoint(edge.getDestinationVertex(), declaredEndpoints);
                long id = builder.addEdge(source, destination);
                Long key = edge.getEdgeKey();
                // An edge without a key gets no setEdgeKey call even when keys are used.
                if (useParserEdgeKeys && key != null) {
                    builder.setEdgeKey(id, offsetEdgeKeys ? key + firstEdge : key);
                }
                if (edgeLabel) {
                    String label = edge.getEdgeLabel();
                    // A null label is passed on as null; only non-null labels of quoting formats
                    // are unescaped.
                    builder.setEdgeLabel(id, unescape && label != null ? unescape(label) : label);
                }
                for (int i = 0; i < edge.getNumProperties(); i++) {
                    Object value = edge.getProperty(i);
                    if (value != null) {
                        builder.addEdgePropertyValue(i, id, text(value, edgePropertyTypes[i]));
                    }
                }
            } catch (GmParseException e) {
                throw atLine(e, edge);
            }
        }

        private int endpoint(Object vertexKey, boolean declared) throws GmParseException {
            Object key = key(vertexKey);
            if (!declared) {
                // Without the declared rule, the endpoint is resolved through addVertex, the same
                // call that adds vertices.
                return builder.addVertex(key);
            }
            int id = builder.findVertex(key);
            // A negative id from findVertex means the key is unknown; the caller's catch adds the
            // edge's line to this error.
            if (id < 0) {
                throw new GmParseException(ErrorMessages.getMessage("UNKNOWN_EDGE_ENDPOINT", key));
            }
            return id;
        }

        private Object key(Object key) {
            // Only string keys are unescaped; numeric keys pass through as they are.
            return unescape && key instanceof String ? unescape((String) key) : key;
        }

        private Object text(Object value, PropertyType type) {
            // Only values of STRING properties are unescaped, so backslashes in other text-typed
            // values stay as read.
            return unescape && type == PropertyType.STRING && value instanceof String
                    ? unescape((String) value)
                    : value;
        }
    }

    /**
     * Types follow config order, matching the property indices the parsers use.
     */
    private static PropertyType[] types(List<GraphPropertyConfig> properties) {
        PropertyType[] types = new PropertyType[properties.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = properties.get(i).getType();
        }
        return types;
    }
}
