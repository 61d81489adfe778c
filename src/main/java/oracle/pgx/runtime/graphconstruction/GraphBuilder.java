package oracle.pgx.runtime.graphconstruction;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.text.DateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntUnaryOperator;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.GmParseException;
import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.EdgeKeyMapping;
import oracle.pgx.runtime.EdgeKeyMappingImpl;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmRowTable;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.keymapping.IdentityKeyMapping;
import oracle.pgx.runtime.keymapping.IntKeyMapping;
import oracle.pgx.runtime.keymapping.KeyMapping;
import oracle.pgx.runtime.keymapping.LongKeyMapping;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.DateProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.EdgeProperty;
import oracle.pgx.runtime.property.impl.FloatProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.property.impl.LocalDateProperty;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.property.impl.NodeProperty;
import oracle.pgx.runtime.property.impl.Point2DProperty;
import oracle.pgx.runtime.property.impl.StringProperty;
import oracle.pgx.runtime.property.impl.StringSetProperty;
import oracle.pgx.runtime.property.impl.TimeProperty;
import oracle.pgx.runtime.property.impl.TimeWithTimezoneProperty;
import oracle.pgx.runtime.property.impl.TimestampProperty;
import oracle.pgx.runtime.property.impl.TimestampWithTimezoneProperty;
import oracle.pgx.runtime.util.arrays.BooleanArray;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.MultiByteArray;
import oracle.pgx.runtime.vertexkeymapping.IdentityVertexKeyMapping;
import oracle.pgx.runtime.vertexkeymapping.IntVertexKeyMappingImpl;
import oracle.pgx.runtime.vertexkeymapping.LongVertexKeyMapping;
import oracle.pgx.runtime.vertexkeymapping.StringVertexKeyMapping;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the vertices (by key), the edges, the labels and the property values of a graph and
 * builds a {@link GmGraph} with its properties from them. Vertex ids are dense and given in the
 * order the keys first appear; edge ids handed out by {@link #addEdge(int, int)} are insertion
 * indices. The same collection can instead be built into a vertex, edge or row table (for a row
 * table the "vertices" are the rows).
 * <p>
 * Property values are given as text, parsed by the property type, or as values of any Java type,
 * converted to the property's type; an element without a value gets the property default. Values
 * of VERTEX properties are vertex keys, resolved to vertex ids when building.
 * <p>
 * Not thread-safe. {@link #close()} drops what was collected, not what was built.
 */
public class GraphBuilder implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(GraphBuilder.class);

    private static final long NANOS_PER_MILLI = 1_000_000L;

    private static final int TIME_WITH_TIMEZONE_RECORD_BYTES =
            TimeWithTimezoneProperty.TIMEZONE_PART_OFFSET + Integer.BYTES;

    private static final int TIMESTAMP_WITH_TIMEZONE_RECORD_BYTES =
            TimestampWithTimezoneProperty.TIMEZONE_PART_OFFSET + Integer.BYTES;

    private final DataStructureFactory dataStructureFactory;
    private final IdType vertexIdType;
    private final List<GraphBuilderListener> listeners;
    private final DateFormat dateFormat;
    private final boolean createEdgeKeys;
    private final boolean loadVertexLabels;
    private final boolean loadEdgeLabel;

    private boolean doSemiSort;
    private boolean createReverseEdges;
    private boolean makeUndirected;

    private final List<PropertyColumn> vertexColumns = new ArrayList<>();
    private final List<PropertyColumn> edgeColumns = new ArrayList<>();

    /**
     * Key of each vertex id, as Integer, Long or String by the vertex id type.
     */
    private final ObjectArrayList<Object> vertexKeys = new ObjectArrayList<>();
    private final Object2IntOpenHashMap<Object> vertexIds = new Object2IntOpenHashMap<>();
    /**
     * Labels of each vertex id; null (or a missing entry) is no label.
     */
    private final ObjectArrayList<Set<String>> vertexLabels = new ObjectArrayList<>();

    private final IntArrayList edgeSources = new IntArrayList();
    private final IntArrayList edgeDestinations = new IntArrayList();
    /**
     * Key of each edge (its insertion index unless set); filled only when edge keys are created.
     */
    private final LongArrayList edgeKeys = new LongArrayList();
    /**
     * Label of each edge; filled only when the edge label is loaded.
     */
    private final ObjectArrayList<String> edgeLabels = new ObjectArrayList<>();

    /**
     * @param dataStructureFactory allocates the arrays of the built graph
     * @param vertexIdType the type of the vertex keys
     * @param listeners told the number of vertices, edges or rows when building
     * @param dateFormat parses the text of DATE values
     * @param createEdgeKeys whether the built graph gets an edge key mapping
     * @param loadVertexLabels whether vertex labels are collected and built
     * @param loadEdgeLabel whether the edge label is collected and built
     */
    public GraphBuilder(
            DataStructureFactory dataStructureFactory,
            IdType vertexIdType,
            List<GraphBuilderListener> listeners,
            DateFormat dateFormat,
            boolean createEdgeKeys,
            boolean loadVertexLabels,
            boolean loadEdgeLabel) {
        this.dataStructureFactory = dataStructureFactory;
        this.vertexIdType = vertexIdType;
        this.listeners = listeners;
        this.dateFormat = dateFormat;
        this.createEdgeKeys = createEdgeKeys;
        this.loadVertexLabels = loadVertexLabels;
        this.loadEdgeLabel = loadEdgeLabel;
        this.vertexIds.defaultReturnValue(-1);
    }

    public static void onVertexAdded(List<GraphBuilderListener> listeners, long count) {
        for (GraphBuilderListener listener : listeners) {
            listener.onVertexAdded(count);
        }
    }

    public static void onEdgeAdded(List<GraphBuilderListener> listeners, long count) {
        for (GraphBuilderListener listener : listeners) {
            listener.onEdgeAdded(count);
        }
    }

    public static void onRowAdded(List<GraphBuilderListener> listeners, long count) {
        for (GraphBuilderListener listener : listeners) {
            listener.onRowAdded(count);
        }
    }

    /**
     * Whether the neighbours of each vertex are sorted by destination id (stable) when building.
     */
    public void setDoSemiSort(boolean doSemiSort) {
        this.doSemiSort = doSemiSort;
    }

    /**
     * Whether the built graph also gets its reverse edges.
     */
    public void setCreateReverseEdges(boolean createReverseEdges) {
        this.createReverseEdges = createReverseEdges;
    }

    /**
     * Whether the reverse of each edge that is not a loop is added, with the same data, when
     * building the graph.
     */
    public void setMakeUndirected(boolean makeUndirected) {
        this.makeUndirected = makeUndirected;
    }

    /**
     * Registers the next vertex property; registration order gives the indices 0..n-1.
     *
     * @param parsedDefault the default value, already parsed (text is parsed too); null gives the
     *     value of a zero-filled array
     * @param idType the key type of the values of a VERTEX property
     * @throws GmParseException if the default is not a value of the type
     * @throws LoaderException if the builder cannot build properties of the type
     */
    public void addVertexProperty(String name, PropertyType type, Object parsedDefault, IdType idType)
            throws GmParseException, LoaderException {
        vertexColumns.add(createColumn(name, type, parsedDefault, idType));
    }

    /**
     * Registers the next edge property; see {@link #addVertexProperty}.
     */
    public void addEdgeProperty(String name, PropertyType type, Object parsedDefault, IdType idType)
            throws GmParseException, LoaderException {
        edgeColumns.add(createColumn(name, type, parsedDefault, idType));
    }

    /**
     * Returns the id of the vertex with the given key, adding the vertex if the key is new.
     *
     * @param key a key of the vertex id type, or its text
     * @throws GmParseException if the key is not a key of the vertex id type
     */
    public int addVertex(Object key) throws GmParseException {
        Object vertexKey = toKey(vertexIdType, key);
        int id = vertexIds.getInt(vertexKey);
        if (id < 0) {
            id = vertexKeys.size();
            vertexIds.put(vertexKey, id);
            vertexKeys.add(vertexKey);
        }
        return id;
    }

    /**
     * Returns the id of the vertex with the given key, or -1 if no such vertex was added.
     *
     * @throws GmParseException if the key is not a key of the vertex id type
     */
    public int findVertex(Object key) throws GmParseException {
        return vertexIds.getInt(toKey(vertexIdType, key));
    }

    /**
     * Adds an edge between two vertex ids and returns its insertion index, the id that its key,
     * label and property values are given with.
     */
    public long addEdge(int source, int destination) {
        long edgeId = edgeSources.size();
        edgeSources.add(source);
        edgeDestinations.add(destination);
        if (createEdgeKeys) {
            edgeKeys.add(edgeId);
        }
        if (loadEdgeLabel) {
            edgeLabels.add(null);
        }
        return edgeId;
    }

    /**
     * Sets the key of an edge (else its insertion index is its key). Ignored when the builder
     * creates no edge keys.
     */
    public void setEdgeKey(long edgeId, long key) {
        if (createEdgeKeys) {
            edgeKeys.set(Math.toIntExact(edgeId), key);
        }
    }

    /**
     * Sets the label of an edge. Ignored when the builder does not load the edge label.
     */
    public void setEdgeLabel(long edgeId, String label) {
        if (loadEdgeLabel) {
            edgeLabels.set(Math.toIntExact(edgeId), label);
        }
    }

    /**
     * Adds a label to a vertex; a vertex holds each label once. Ignored when the builder does not
     * load vertex labels.
     */
    public void addVertexLabel(int vertexId, String label) {
        if (!loadVertexLabels) {
            return;
        }
        while (vertexLabels.size() <= vertexId) {
            vertexLabels.add(null);
        }
        Set<String> labels = vertexLabels.get(vertexId);
        if (labels == null) {
            labels = new LinkedHashSet<>();
            vertexLabels.set(vertexId, labels);
        }
        labels.add(label);
    }

    /**
     * Sets the value of vertex property {@code propIdx} for a vertex. Text is parsed by the
     * property type (DATE with the builder's date format; empty text keeps the default, except
     * for STRING), other values are converted to the property's Java type, null keeps the
     * default.
     *
     * @throws GmParseException if the value is not a value of the property type
     */
    public void addVertexPropertyValue(int propIdx, int vertexId, Object value) throws GmParseException {
        PropertyColumn column = vertexColumns.get(propIdx);
        Object javaValue = toJavaValue(column.type, column.keyType, value);
        if (javaValue != null) {
            column.set(vertexId, javaValue);
        }
    }

    /**
     * Sets the value of edge property {@code propIdx} for an edge; see
     * {@link #addVertexPropertyValue(int, int, Object)}.
     */
    public void addEdgePropertyValue(int propIdx, long edgeId, Object value) throws GmParseException {
        PropertyColumn column = edgeColumns.get(propIdx);
        Object javaValue = toJavaValue(column.type, column.keyType, value);
        if (javaValue != null) {
            column.set(Math.toIntExact(edgeId), javaValue);
        }
    }

    /**
     * Builds the graph: CSR sorted by source, the edges of a source in insertion order (by
     * destination when semi-sorting), the vertex key mapping, the edge key mapping when edge keys
     * are created, the properties in registration order and the labels when they are loaded
     * (else null). Tells the listeners the numbers of vertices and edges.
     */
    public GmGraphWithProperties buildGraphWithProperties() {
        int numVertices = vertexKeys.size();
        EdgeOrder edges = orderEdges(numVertices, makeUndirected);

        GmGraph graph = new GmGraph(dataStructureFactory);
        graph.overrideGraphData(edges.begin, edges.nodeIdx);
        graph.overrideVertexKeyMapping(createVertexKeyMapping(numVertices));
        if (createEdgeKeys) {
            graph.overrideEdgeKeyMapping(createEdgeKeyMapping(edges));
        }
        graph.overrideSemiSorted(doSemiSort);

        PropertyMap vertexProperties = buildProperties(vertexColumns, numVertices, id -> id, edges);
        PropertyMap edgeProperties =
                buildProperties(edgeColumns, edges.numEdges(), position -> edges.collectedEdge[position], edges);
        GmSetProperty<String> labels = loadVertexLabels ? buildVertexLabels(numVertices) : null;
        GmStringProperty edgeLabel = loadEdgeLabel ? buildEdgeLabel(edges) : null;

        if (createReverseEdges) {
            graph.makeReverseEdges();
        }
        onVertexAdded(listeners, numVertices);
        onEdgeAdded(listeners, edges.numEdges());
        return new GmGraphWithProperties(graph, vertexProperties, edgeProperties, labels, edgeLabel);
    }

    /**
     * Builds a vertex table of the collected vertices, their properties and (when loaded) labels.
     *
     * @param identityKeys true for a table whose keys are its ids; else the table gets a key
     *     mapping of the collected keys
     */
    public GmVertexTableWithProperties<GmVertexTable> buildVertexTable(boolean identityKeys) {
        int numVertices = vertexKeys.size();
        GmVertexTable table = new GmVertexTable(dataStructureFactory);
        table.overrideVertexKeyMapping(
                identityKeys ? new IdentityVertexKeyMapping(numVertices) : createVertexKeyMapping(numVertices));
        table.overrideNumVertices(numVertices);
        PropertyMap properties = buildProperties(vertexColumns, numVertices, id -> id, null);
        GmSetProperty<String> labels = loadVertexLabels ? buildVertexLabels(numVertices) : null;
        onVertexAdded(listeners, numVertices);
        return new GmVertexTableWithProperties<>(table, properties, labels);
    }

    /**
     * Builds an edge table of the collected edges, whose source and destination ids are ids of
     * the given tables, with the edge properties, the edge key mapping when edge keys are created
     * and the edge label when loaded.
     */
    public GmEdgeTableWithProperties<GmEdgeTable<GmVertexTable, GmVertexTable, EdgeKeyMapping>> buildEdgeTable(
            GmVertexTableWithProperties<?> sourceTable,
            GmVertexTableWithProperties<?> destinationTable) {
        GmVertexTable sources = sourceTable.getVertexTable();
        EdgeOrder edges = orderEdges(sources.numVertices(), false);

        GmEdgeTable<GmVertexTable, GmVertexTable, EdgeKeyMapping> table =
                new GmEdgeTable<>(dataStructureFactory, sources, destinationTable.getVertexTable());
        table.overrideGraphData(edges.begin, edges.nodeIdx);
        if (createEdgeKeys) {
            table.overrideEdgeKeyMapping(createEdgeKeyMapping(edges));
        }
        PropertyMap properties =
                buildProperties(edgeColumns, edges.numEdges(), position -> edges.collectedEdge[position], edges);
        GmStringProperty edgeLabel = loadEdgeLabel ? buildEdgeLabel(edges) : null;
        onEdgeAdded(listeners, edges.numEdges());
        return new GmEdgeTableWithProperties<>(sourceTable, destinationTable, table, properties, edgeLabel);
    }

    /**
     * Builds a row table whose rows are the collected vertices, with the vertex properties.
     *
     * @param identityKeys true for a table whose keys are its ids; else the table gets a row key
     *     mapping of the collected keys (INTEGER or LONG)
     */
    public GmRowTableWithProperties<GmRowTable> buildRowTable(boolean identityKeys) {
        int numRows = vertexKeys.size();
        GmRowTable table = new GmRowTable(dataStructureFactory);
        table.overrideRowKeyMapping(identityKeys ? new IdentityKeyMapping(numRows) : createRowKeyMapping(numRows));
        table.overrideNumRows(numRows);
        PropertyMap properties = buildProperties(vertexColumns, numRows, id -> id, null);
        onRowAdded(listeners, numRows);
        return new GmRowTableWithProperties<>(table, properties);
    }

    /**
     * Drops everything collected; the graphs and tables built before stay valid. Idempotent.
     */
    @Override
    public void close() {
        vertexKeys.clear();
        vertexKeys.trim();
        vertexIds.clear();
        vertexIds.trim();
        vertexLabels.clear();
        vertexLabels.trim();
        edgeSources.clear();
        edgeSources.trim();
        edgeDestinations.clear();
        edgeDestinations.trim();
        edgeKeys.clear();
        edgeKeys.trim();
        edgeLabels.clear();
        edgeLabels.trim();
        for (PropertyColumn column : vertexColumns) {
            column.clear();
        }
        for (PropertyColumn column : edgeColumns) {
            column.clear();
        }
    }

    private PropertyColumn createColumn(String name, PropertyType type, Object parsedDefault, IdType idType)
            throws GmParseException, LoaderException {
        switch (type) {
            case RO_STRING_SET:
            case LONG_SET:
                // no property class of these types can be built from single values
                throw new LoaderException(ErrorMessages.getMessage("UNSUPPORTED_PROPERTY_TYPE", type));
            default:
                break;
        }
        IdType keyType = idType == null ? vertexIdType : idType;
        // the default of a VERTEX property is a vertex id, not a key
        PropertyType defaultType = type == PropertyType.VERTEX ? PropertyType.INTEGER : type;
        Object defaultValue = toJavaValue(defaultType, keyType, parsedDefault);
        return new PropertyColumn(name, type, keyType, defaultValue);
    }

    /**
     * Turns a key or its text into a key of the given type (Integer, Long or String).
     */
    private static Object toKey(IdType type, Object key) throws GmParseException {
        if (key == null) {
            throw new GmParseException(ErrorMessages.getMessage("INVALID_VERTEX_KEY", null, type));
        }
        try {
            switch (type) {
                case INTEGER:
                    return key instanceof Integer ? key : Integer.valueOf(key.toString().trim());
                case LONG:
                    return key instanceof Long ? key : Long.valueOf(key.toString().trim());
                case STRING:
                    return key.toString();
                default:
                    throw new IllegalEnumConstantException(type);
            }
        } catch (NumberFormatException e) {
            throw new GmParseException(ErrorMessages.getMessage("INVALID_VERTEX_KEY", key, type));
        }
    }

    /**
     * Returns the value as the Java type of the property type (a vertex key for VERTEX), or null
     * for "no value".
     */
    private Object toJavaValue(PropertyType type, IdType keyType, Object value) throws GmParseException {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            String text = (String) value;
            if (type != PropertyType.STRING && text.trim().isEmpty()) {
                return null;
            }
        }
        if (type == PropertyType.VERTEX) {
            return toKey(keyType, value);
        }
        if (value instanceof String) {
            return type.parse((String) value, dateFormat);
        }
        if (javaType(type).isInstance(value)) {
            return value;
        }
        if (value instanceof Date) {
            return fromDate(type, (Date) value);
        }
        if (type == PropertyType.STRING) {
            return String.valueOf(value);
        }
        // e.g. a Long for an INTEGER property: convert through the text form, which checks the range
        return type.parse(String.valueOf(value), dateFormat);
    }

    private Object fromDate(PropertyType type, Date date) throws GmParseException {
        switch (type) {
            case STRING:
                return dateFormat.format(date);
            case LOCAL_DATE:
                return LocalDate.ofInstant(date.toInstant(), ZoneOffset.UTC);
            case TIME:
                return LocalTime.ofInstant(date.toInstant(), ZoneOffset.UTC);
            case TIMESTAMP:
                return LocalDateTime.ofInstant(date.toInstant(), ZoneOffset.UTC);
            case TIME_WITH_TIMEZONE:
                return OffsetTime.ofInstant(date.toInstant(), ZoneOffset.UTC);
            case TIMESTAMP_WITH_TIMEZONE:
                return OffsetDateTime.ofInstant(date.toInstant(), ZoneOffset.UTC);
            default:
                throw new GmParseException(ErrorMessages.getMessage("INVALID_PROPERTY_VALUE", date, type));
        }
    }

    private static Class<?> javaType(PropertyType type) {
        switch (type) {
            case BOOLEAN:
                return Boolean.class;
            case INTEGER:
                return Integer.class;
            case LONG:
            case EDGE:
                return Long.class;
            case FLOAT:
                return Float.class;
            case DOUBLE:
                return Double.class;
            case STRING:
                return String.class;
            case DATE:
                return Date.class;
            case LOCAL_DATE:
                return LocalDate.class;
            case TIME:
                return LocalTime.class;
            case TIMESTAMP:
                return LocalDateTime.class;
            case TIME_WITH_TIMEZONE:
                return OffsetTime.class;
            case TIMESTAMP_WITH_TIMEZONE:
                return OffsetDateTime.class;
            case POINT2D:
                return Point2D.class;
            default:
                throw new IllegalEnumConstantException(type);
        }
    }

    /**
     * Orders the collected edges (plus the reverse edges when undirected) into CSR form over
     * {@code numVertices} sources: by source, stable, then by destination when semi-sorting.
     */
    private EdgeOrder orderEdges(int numVertices, boolean undirected) {
        int numCollected = edgeSources.size();
        int numEdges = numCollected;
        if (undirected) {
            for (int e = 0; e < numCollected; e++) {
                if (edgeSources.getInt(e) != edgeDestinations.getInt(e)) {
                    numEdges++;
                }
            }
        }
        int[] sources = new int[numEdges];
        int[] destinations = new int[numEdges];
        int[] origins = new int[numEdges];
        int added = numCollected;
        for (int e = 0; e < numCollected; e++) {
            int source = edgeSources.getInt(e);
            int destination = edgeDestinations.getInt(e);
            sources[e] = source;
            destinations[e] = destination;
            origins[e] = e;
            if (undirected && source != destination) {
                sources[added] = destination;
                destinations[added] = source;
                origins[added] = e;
                added++;
            }
        }

        // counting sort by source, stable
        int[] next = new int[numVertices + 1];
        for (int e = 0; e < numEdges; e++) {
            next[sources[e] + 1]++;
        }
        for (int v = 0; v < numVertices; v++) {
            next[v + 1] += next[v];
        }
        LongArray begin = dataStructureFactory.allocateLongArray(numVertices + 1L, Initialize.NO_INIT);
        for (int v = 0; v <= numVertices; v++) {
            begin.set(v, next[v]);
        }
        int[] order = new int[numEdges];
        for (int e = 0; e < numEdges; e++) {
            order[next[sources[e]]++] = e;
        }
        if (doSemiSort) {
            for (int v = 0; v < numVertices; v++) {
                int from = (int) begin.get(v);
                int to = (int) begin.get(v + 1);
                if (to - from > 1) {
                    IntArrays.mergeSort(order, from, to, (a, b) -> Integer.compare(destinations[a], destinations[b]));
                }
            }
        }

        IntArray nodeIdx = dataStructureFactory.allocateIntArray(numEdges, Initialize.NO_INIT);
        int[] collectedEdge = new int[numEdges];
        int[] position = new int[numCollected];
        for (int p = 0; p < numEdges; p++) {
            int e = order[p];
            nodeIdx.set(p, destinations[e]);
            collectedEdge[p] = origins[e];
            if (e < numCollected) {
                position[e] = p;
            }
        }
        return new EdgeOrder(begin, nodeIdx, collectedEdge, position);
    }

    private VertexKeyMapping createVertexKeyMapping(int numVertices) {
        VertexKeyMapping mapping =
                VertexKeyMapping.createVertexKeyMapping(dataStructureFactory, numVertices, vertexIdType);
        switch (vertexIdType) {
            case INTEGER: {
                IntVertexKeyMappingImpl intMapping = (IntVertexKeyMappingImpl) mapping;
                for (int id = 0; id < numVertices; id++) {
                    int key = (Integer) vertexKeys.get(id);
                    intMapping.setIdToKey(id, key);
                    intMapping.setKeyToId(key, id);
                }
                break;
            }
            case LONG: {
                LongVertexKeyMapping longMapping = (LongVertexKeyMapping) mapping;
                for (int id = 0; id < numVertices; id++) {
                    long key = (Long) vertexKeys.get(id);
                    longMapping.setId2Key(id, key);
                    longMapping.setKey2Id(key, id);
                }
                break;
            }
            case STRING: {
                StringVertexKeyMapping stringMapping = (StringVertexKeyMapping) mapping;
                for (int id = 0; id < numVertices; id++) {
                    stringMapping.addMapping((String) vertexKeys.get(id), id);
                }
                break;
            }
            default:
                throw new IllegalEnumConstantException(vertexIdType);
        }
        return mapping;
    }

    private KeyMapping createRowKeyMapping(int numRows) {
        KeyMapping mapping = KeyMapping.createRowKeyMapping(dataStructureFactory, numRows, vertexIdType);
        switch (vertexIdType) {
            case INTEGER: {
                IntKeyMapping intMapping = (IntKeyMapping) mapping;
                for (int id = 0; id < numRows; id++) {
                    int key = (Integer) vertexKeys.get(id);
                    intMapping.setIdToKey(id, key);
                    intMapping.setKeyToId(key, id);
                }
                break;
            }
            case LONG: {
                LongKeyMapping longMapping = (LongKeyMapping) mapping;
                for (int id = 0; id < numRows; id++) {
                    long key = (Long) vertexKeys.get(id);
                    longMapping.setId2Key(id, key);
                    longMapping.setKey2Id(key, id);
                }
                break;
            }
            default:
                throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_ROW_KEY_TYPE", vertexIdType));
        }
        return mapping;
    }

    private EdgeKeyMappingImpl createEdgeKeyMapping(EdgeOrder edges) {
        LongArray keys = dataStructureFactory.allocateLongArray(edges.numEdges(), Initialize.NO_INIT);
        for (int p = 0; p < edges.numEdges(); p++) {
            keys.set(p, edgeKeys.getLong(edges.collectedEdge[p]));
        }
        return new EdgeKeyMappingImpl(keys);
    }

    private StringSetProperty buildVertexLabels(int numVertices) {
        LongArray begin = dataStructureFactory.allocateLongArray(numVertices + 1L, Initialize.NO_INIT);
        long numValues = 0;
        for (int v = 0; v < numVertices; v++) {
            begin.set(v, numValues);
            Set<String> labels = labelsOf(v);
            numValues += labels == null ? 0 : labels.size();
        }
        begin.set(numVertices, numValues);
        GenericArray<String> values = dataStructureFactory.allocateGenericArray(numValues, String.class);
        long index = 0;
        for (int v = 0; v < numVertices; v++) {
            Set<String> labels = labelsOf(v);
            if (labels != null) {
                for (String label : labels) {
                    values.set(index++, label);
                }
            }
        }
        return new StringSetProperty(begin, values);
    }

    private Set<String> labelsOf(int vertexId) {
        return vertexId < vertexLabels.size() ? vertexLabels.get(vertexId) : null;
    }

    private StringProperty buildEdgeLabel(EdgeOrder edges) {
        GenericArray<String> values = dataStructureFactory.allocateGenericArray(edges.numEdges(), String.class);
        for (int p = 0; p < edges.numEdges(); p++) {
            values.set(p, edgeLabels.get(edges.collectedEdge[p]));
        }
        return new StringProperty(values);
    }

    private PropertyMap buildProperties(List<PropertyColumn> columns, int size, IntUnaryOperator source,
                                        EdgeOrder edges) {
        PropertyMap properties = new PropertyMap();
        for (PropertyColumn column : columns) {
            properties.put(column.name, buildProperty(column, size, source, edges));
        }
        return properties;
    }

    /**
     * Builds the property of {@code size} elements; element {@code i} takes the collected value of
     * {@code source(i)}, or the default. VERTEX keys are resolved to ids (-1 when unknown) and EDGE
     * values, insertion indices, are moved to the built edge positions.
     */
    private GmProperty<?> buildProperty(PropertyColumn column, int size, IntUnaryOperator source,
                                        EdgeOrder edges) {
        switch (column.type) {
            case BOOLEAN: {
                BooleanArray array = dataStructureFactory.allocateBooleanArray(size, Initialize.NO_INIT);
                for (int i = 0; i < size; i++) {
                    Boolean value = (Boolean) column.valueOf(source.applyAsInt(i));
                    array.set(i, value != null && value);
                }
                return new BooleanProperty(array);
            }
            case INTEGER: {
                IntArray array = dataStructureFactory.allocateIntArray(size, Initialize.NO_INIT);
                for (int i = 0; i < size; i++) {
                    Integer value = (Integer) column.valueOf(source.applyAsInt(i));
                    array.set(i, value == null ? 0 : value);
                }
                return new IntegerProperty(array);
            }
            case LONG: {
                LongArray array = dataStructureFactory.allocateLongArray(size, Initialize.NO_INIT);
                for (int i = 0; i < size; i++) {
                    Long value = (Long) column.valueOf(source.applyAsInt(i));
                    array.set(i, value == null ? 0L : value);
                }
                return new LongProperty(array);
            }
            case FLOAT: {
                FloatArray array = dataStructureFactory.allocateFloatArray(size, Initialize.NO_INIT);
                for (int i = 0; i < size; i++) {
                    Float value = (Float) column.valueOf(source.applyAsInt(i));
                    array.set(i, value == null ? 0f : value);
                }
                return new FloatProperty(array);
            }
            case DOUBLE: {
                DoubleArray array = dataStructureFactory.allocateDoubleArray(size, Initialize.NO_INIT);
                for (int i = 0; i < size; i++) {
                    Double value = (Double) column.valueOf(source.applyAsInt(i));
                    array.set(i, value == null ? 0d : value);
                }
                return new DoubleProperty(array);
            }
            case VERTEX: {
                IntArray array = dataStructureFactory.allocateIntArray(size, Initialize.NO_INIT);
                int defaultId = column.defaultValue == null ? 0 : (Integer) column.defaultValue;
                long unresolved = 0;
                for (int i = 0; i < size; i++) {
                    Object key = column.collectedValue(source.applyAsInt(i));
                    int id = defaultId;
                    if (key != null) {
                        id = resolveVertexKey(key);
                        if (id < 0) {
                            unresolved++;
                        }
                    }
                    array.set(i, id);
                }
                if (unresolved > 0) {
                    LOG.warn("{} values of property {} name no known vertex; they are set to -1", unresolved,
                            column.name);
                }
                return new NodeProperty(array);
            }
            case EDGE: {
                LongArray array = dataStructureFactory.allocateLongArray(size, Initialize.NO_INIT);
                long defaultId = column.defaultValue == null ? 0L : (Long) column.defaultValue;
                for (int i = 0; i < size; i++) {
                    Long edgeId = (Long) column.collectedValue(source.applyAsInt(i));
                    long value = defaultId;
                    if (edgeId != null) {
                        value = edges != null && edgeId >= 0 && edgeId < edges.position.length
                                ? edges.position[(int) (long) edgeId]
                                : edgeId;
                    }
                    array.set(i, value);
                }
                return new EdgeProperty(array);
            }
            case STRING: {
                GenericArray<String> array = dataStructureFactory.allocateGenericArray(size, String.class);
                for (int i = 0; i < size; i++) {
                    array.set(i, (String) column.valueOf(source.applyAsInt(i)));
                }
                return new StringProperty(array);
            }
            case POINT2D: {
                GenericArray<Point2D> array = dataStructureFactory.allocateGenericArray(size, Point2D.class);
                for (int i = 0; i < size; i++) {
                    Point2D value = (Point2D) column.valueOf(source.applyAsInt(i));
                    array.set(i, value == null ? new Point2D(0, 0) : value);
                }
                return new Point2DProperty(array);
            }
            case DATE: {
                LongArray array = dataStructureFactory.allocateLongArray(size, Initialize.NO_INIT);
                for (int i = 0; i < size; i++) {
                    Date value = (Date) column.valueOf(source.applyAsInt(i));
                    array.set(i, value == null ? 0L : value.getTime());
                }
                return new DateProperty(array);
            }
            case LOCAL_DATE: {
                IntArray array = dataStructureFactory.allocateIntArray(size, Initialize.NO_INIT);
                for (int i = 0; i < size; i++) {
                    LocalDate value = (LocalDate) column.valueOf(source.applyAsInt(i));
                    array.set(i, value == null ? 0 : Math.toIntExact(value.toEpochDay()));
                }
                return new LocalDateProperty(array);
            }
            case TIME: {
                IntArray array = dataStructureFactory.allocateIntArray(size, Initialize.NO_INIT);
                for (int i = 0; i < size; i++) {
                    LocalTime value = (LocalTime) column.valueOf(source.applyAsInt(i));
                    array.set(i, value == null ? 0 : millisOfDay(value));
                }
                return new TimeProperty(array);
            }
            case TIMESTAMP: {
                LongArray array = dataStructureFactory.allocateLongArray(size, Initialize.NO_INIT);
                for (int i = 0; i < size; i++) {
                    LocalDateTime value = (LocalDateTime) column.valueOf(source.applyAsInt(i));
                    array.set(i, value == null ? 0L : value.toInstant(ZoneOffset.UTC).toEpochMilli());
                }
                return new TimestampProperty(array);
            }
            case TIME_WITH_TIMEZONE: {
                MultiByteArray array =
                        dataStructureFactory.allocateMultiByteArray(size, TIME_WITH_TIMEZONE_RECORD_BYTES);
                for (int i = 0; i < size; i++) {
                    OffsetTime value = (OffsetTime) column.valueOf(source.applyAsInt(i));
                    int millis = 0;
                    int offsetSeconds = 0;
                    if (value != null) {
                        millis = millisOfDay(value.withOffsetSameInstant(ZoneOffset.UTC).toLocalTime());
                        offsetSeconds = value.getOffset().getTotalSeconds();
                    }
                    array.setInt(i, 0, millis);
                    array.setInt(i, TimeWithTimezoneProperty.TIMEZONE_PART_OFFSET, offsetSeconds);
                }
                return new TimeWithTimezoneProperty(array);
            }
            case TIMESTAMP_WITH_TIMEZONE: {
                MultiByteArray array =
                        dataStructureFactory.allocateMultiByteArray(size, TIMESTAMP_WITH_TIMEZONE_RECORD_BYTES);
                for (int i = 0; i < size; i++) {
                    OffsetDateTime value = (OffsetDateTime) column.valueOf(source.applyAsInt(i));
                    long millis = 0L;
                    int offsetSeconds = 0;
                    if (value != null) {
                        millis = value.toInstant().toEpochMilli();
                        offsetSeconds = value.getOffset().getTotalSeconds();
                    }
                    array.setLong(i, 0, millis);
                    array.setInt(i, TimestampWithTimezoneProperty.TIMEZONE_PART_OFFSET, offsetSeconds);
                }
                return new TimestampWithTimezoneProperty(array);
            }
            default:
                throw new IllegalEnumConstantException(column.type);
        }
    }

    private static int millisOfDay(LocalTime time) {
        return (int) (time.toNanoOfDay() / NANOS_PER_MILLI);
    }

    /**
     * Returns the id of the vertex with the given key, or -1 if there is none.
     */
    private int resolveVertexKey(Object key) {
        try {
            return vertexIds.getInt(toKey(vertexIdType, key));
        } catch (GmParseException e) {
            return -1;
        }
    }

    /**
     * The collected values of one property, by element id, with the property's default.
     */
    private static final class PropertyColumn {

        final String name;
        final PropertyType type;
        final IdType keyType;
        final Object defaultValue;
        private final ObjectArrayList<Object> values = new ObjectArrayList<>();

        PropertyColumn(String name, PropertyType type, IdType keyType, Object defaultValue) {
            this.name = name;
            this.type = type;
            this.keyType = keyType;
            this.defaultValue = defaultValue;
        }

        void set(int index, Object value) {
            while (values.size() <= index) {
                values.add(null);
            }
            values.set(index, value);
        }

        /**
         * Returns the value given for the element, or null.
         */
        Object collectedValue(int index) {
            return index < values.size() ? values.get(index) : null;
        }

        /**
         * Returns the value given for the element, or the default.
         */
        Object valueOf(int index) {
            Object value = collectedValue(index);
            return value == null ? defaultValue : value;
        }

        void clear() {
            values.clear();
            values.trim();
        }
    }

    /**
     * The built CSR order of the edges.
     */
    private static final class EdgeOrder {

        final LongArray begin;
        final IntArray nodeIdx;
        /**
         * For each built edge position, the collected edge whose data it carries.
         */
        final int[] collectedEdge;
        /**
         * For each collected edge (insertion index), its built position.
         */
        final int[] position;

        EdgeOrder(LongArray begin, IntArray nodeIdx, int[] collectedEdge, int[] position) {
            this.begin = begin;
            this.nodeIdx = nodeIdx;
            this.collectedEdge = collectedEdge;
            this.position = position;
        }

        int numEdges() {
            return collectedEdge.length;
        }
    }
}
