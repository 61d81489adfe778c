package oracle.pgx.loaders.files.text;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

import oracle.pgx.common.PgxCharset;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.FileGraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.loaders.api.StorerException;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Responsible for writing the data contained in a {@link GmGraph} and possibly one or more {@link PropertyMap
 * PropertyMaps} to a GraphML file,.
 */
public final class GraphMLStorer extends FileStorer {

    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    private static final String GRAPHML_HEADER = "<graphml xmlns=\"http://graphml.graphdrawing.org/xmlns\">";

    /**
     * Every edge is written as directed from source to target, in the out-edge order that
     * storeEdges walks.
     */
    private static final String GRAPH_HEADER = "<graph edgedefault=\"directed\">";

    protected final FileGraphConfig config;

    protected final Charset charset;

    protected static final String LINE_SEPARATOR = System.lineSeparator();

    /**
     * Creates a graphml storer for the specified task and config
     *
     * @param origin
     *      task to which this storer belongs
     * @param config
     *      the configuration containing GraphML files as input
     */
    public GraphMLStorer(TaskContext origin, FileGraphConfig config) {
        super(origin, config);
        this.charset = PgxCharset.getCharset();
        this.config = config;
    }

    /**
     * Every id is wrapped in double quotes so it can stand directly as an XML attribute value.
     * String ids are XML-escaped first, so an id a"b becomes "a&quot;b" and cannot close the
     * attribute early. Other id types are written unchanged.
     */
    @Override
    protected final String valueToString(Object value, IdType type) {
        switch (type) {
            case STRING:
                return "\"" + StringEscapeUtils.escapeXml(value.toString()) + "\"";
            default:
                return "\"" + value.toString() + "\"";
        }
    }

    @Override
    public void storeGraphAndProperties(
            GmGraph graph,
            PropertyMap vertexProperties,
            PropertyMap edgeProperties,
            boolean overwrite) throws StorerException {

        // This storer writes no labels, so configs that load vertex or edge labels are not
        // expected here.
        assert (config.isVertexLabelsLoadingEnabled() || config.isEdgeLabelLoadingEnabled()) == false;

        // Closing the writer in try-with-resources flushes the buffer. Any IOException, including
        // one raised on close, is rethrown as a StorerException.
        try (BufferedWriter writer = getWriter(config.getUri(), overwrite)) {
            storeGraphAndProperties(graph, vertexProperties, edgeProperties, writer);
        } catch (IOException e) {
            throw new StorerException("An exception occured while writing the graph.", e);
        }
    }

    @Override
    public void storeGraphAndProperties(
            GmGraph graph,
            PropertyMap vertexProperties,
            PropertyMap edgeProperties,
            GmSetProperty<String> vertexLabels,
            GmStringProperty edgeLabel,
            boolean overwrite)
                    throws StorerException {
        // The labels are ignored and only topology and properties are written, which matches the
        // assertion in the overload called here.
        storeGraphAndProperties(graph, vertexProperties, edgeProperties, overwrite);
    }

    /**
     * Performs the actual storing of a property graph. First, the GraphML header including the property keys is written.
     * Afterwards, all the vertices and their properties are written to the specified file. The same is done for the
     * edges. Finally, the GraphML footer is written.
     *
     * @param graph the graph of the topology
     * @param vertexProperties the vertex properties map of the graph
     * @param edgeProperties the edge properties map of the graph
     * @param writer
     *      the {@link BufferedWriter} to use for writing the edges and properties
     * @throws IOException if an problem occurs while storing the graph
     * @throws StorerException If the graph data cannot be stored
     */
    protected void storeGraphAndProperties(GmGraph graph, PropertyMap vertexProperties, PropertyMap edgeProperties,
            BufferedWriter writer) throws IOException, StorerException {
        // The order follows the document structure. The header opens the elements that the footer
        // closes, and all nodes come before all edges.
        storeHeader(writer);
        storeVertices(graph, vertexProperties, writer);
        storeEdges(graph, edgeProperties, writer);
        storeFooter(writer);
    }

    /**
     * Writes the header of the GraphML file and all the {@code <key/>} elements that corresponds to the properties
     * of the graph.
     * The GraphML root element is only closed later in the {@link #storeFooter(BufferedWriter)} method.
     *
     * @param writer the {@link BufferedWriter} to use for writing the edges and properties
     * @throws IOException if an problem occurs while writing the header
     */
    private void storeHeader(BufferedWriter writer) throws IOException {
        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append(XML_HEADER);
        strBuilder.append(LINE_SEPARATOR);
        strBuilder.append(GRAPHML_HEADER);
        strBuilder.append(LINE_SEPARATOR);
        appendPropHeaders(strBuilder);
        // GraphML places the key elements inside graphml but before graph, so they are appended
        // between the two opening tags.
        strBuilder.append(GRAPH_HEADER);
        strBuilder.append(LINE_SEPARATOR);

        writer.write(strBuilder.toString());
    }

    /**
     * Appends the {@code <key/>} elements that corresponds to the properties of the graph in the {@link StringBuilder}.
     *
     * @param strBuilder the {@link StringBuilder} to append the properties to
     */
    private void appendPropHeaders(StringBuilder strBuilder) {
        // Vertex keys come first, then edge keys. The id of each key is the property name, which
        // the data elements later refer to.
        for (GraphPropertyConfig propSpec : config.getVertexProps()) {
            appendPropertyHeader(propSpec.getName(), propSpec.getType(), "node", strBuilder);
        }

        for (GraphPropertyConfig propSpec : config.getEdgeProps()) {
            appendPropertyHeader(propSpec.getName(), propSpec.getType(), "edge", strBuilder);
        }
    }

    /**
     * Appends a {@code <key/>} element corresponding to a property to the {@link StringBuilder}.
     *
     * @param propName the property name
     * @param propType the property type
     * @param binding "node" if non edge property, "edge" otherwise
     * @param strBuilder the {@link StringBuilder} to append the property to
     */
    private void appendPropertyHeader(String propName, PropertyType propType, String binding,
            StringBuilder strBuilder) {
        strBuilder.append("<key attr.name=\"");
        strBuilder.append(propName);
        strBuilder.append("\" attr.type=\"");
        strBuilder.append(propType);
        strBuilder.append("\" for=\"");
        strBuilder.append(binding);
        strBuilder.append("\" id=\"");
        strBuilder.append(propName);
        strBuilder.append("\" />");
        strBuilder.append(LINE_SEPARATOR);
    }

    /**
     * Writes the footer of the GraphML file.
     *
     * @param writer the {@link BufferedWriter} to use for writing the nodes and properties
     * @throws IOException if an problem occurs while writing the footer
     */
    private void storeFooter(BufferedWriter writer) throws IOException {
        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append("</graph>");
        strBuilder.append(LINE_SEPARATOR);
        strBuilder.append("</graphml>");

        // No line separator follows the closing tag, so the file ends right after </graphml>.
        writer.append(strBuilder.toString());
    }

    /**
     * Writes the description for each vertex of the graph. The GraphML vertex format looks like this:
     * {@code <node id={vertexId}>{properties}</node>}
     *
     * @param graph the graph of the topology
     * @param vertexProperties the vertex properties map of the graph
     * @param writer the {@link BufferedWriter} to use for writing the vertices
     * @throws IOException if an problem occurs while writing the vertices
     * @throws StorerException If the graph data cannot be stored
     */
    private void storeVertices(GmGraph graph, PropertyMap vertexProperties, BufferedWriter writer)
            throws IOException, StorerException {
        StringBuilder strBuilder = new StringBuilder();

        // The builder holds one node at a time and is cleared after each write, so memory is
        // bounded by the largest node rather than by the graph. A node without properties still
        // gets a line break before </node>.
        for (int nodeIndex = 0; nodeIndex < graph.numNodes(); ++nodeIndex) {
            strBuilder.append("<node id=");
            strBuilder.append(vertexKeyToString(graph, nodeIndex));
            strBuilder.append(">");
            appendProperties(nodeIndex, vertexProperties, strBuilder);
            strBuilder.append(LINE_SEPARATOR);
            strBuilder.append("</node>");
            strBuilder.append(LINE_SEPARATOR);

            writer.write(strBuilder.toString());
            strBuilder.setLength(0);
        }
    }

    /**
     * Writes the description for each edge of the graph. The GraphML edge format looks like this:
     * {@code <edge source={sourceVertexId} target={targetVErtexId}>{properties}</edge>}
     *
     * @param graph the graph of the topology
     * @param edgeProperties the edge properties map of the graph
     * @param writer the {@link BufferedWriter} to use for writing the edges
     * @throws IOException if an problem occurs while writing the edges
     * @throws StorerException If the graph data cannot be stored
     */
    private void storeEdges(GmGraph graph, PropertyMap edgeProperties, BufferedWriter writer)
            throws IOException, StorerException {
        StringBuilder strBuilder = new StringBuilder();

        for (int nodeIndex = 0; nodeIndex < graph.numNodes(); ++nodeIndex) {
            // The out-edges of a node occupy indices from begin(node) up to, but not including,
            // begin(node + 1). If begin(3) is 10 and begin(4) is 13, node 3 owns edges 10, 11 and
            // 12, and nodeIdx gives each edge's target.
            for (long edgeIndex = graph.begin(nodeIndex); edgeIndex < graph.begin(nodeIndex + 1); ++edgeIndex) {
                strBuilder.append("<edge source=");
                strBuilder.append(vertexKeyToString(graph, nodeIndex));
                strBuilder.append(" target=");
                strBuilder.append(vertexKeyToString(graph, graph.nodeIdx(edgeIndex)));
                strBuilder.append(">");
                appendProperties(edgeIndex, edgeProperties, strBuilder);
                strBuilder.append(LINE_SEPARATOR);
                strBuilder.append("</edge>");
                strBuilder.append(LINE_SEPARATOR);

                writer.write(strBuilder.toString());
                strBuilder.setLength(0);
            }
        }
    }

    /**
     * Appends the properties of an element to the {@link StringBuilder} The GraphML properties format looks like this:
     * {@code <data key={propName}>{propertyValue}</data>}
     *
     * @param index the element index
     * @param properties the property map of the element
     * @param strBuilder the {@link StringBuilder} to append the properties to
     * @throws StorerException If the graph data cannot be stored
     */
    private void appendProperties(long index, PropertyMap properties, StringBuilder strBuilder)
            throws StorerException {
        // Each data element starts on its own line. Its key is the map entry name, and it only
        // resolves if it equals an id written by appendPropertyHeader.
        for (Map.Entry<String, GmProperty<?>> property : properties.entrySet()) {
            strBuilder.append(LINE_SEPARATOR);
            strBuilder.append("<data key=\"");
            strBuilder.append(property.getKey());
            strBuilder.append("\">");
            strBuilder.append(StringEscapeUtils.escapeXml(valueToString(property.getValue(), index)));
            strBuilder.append("</data>");
        }
    }
}
