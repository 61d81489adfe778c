/*
 * Loads a GraphML file into a graph with vertex and edge properties through a GraphBuilder.
 * loadGraphAndProperties registers the configured properties on the builder, streams the XML with
 * StAX, and hands the built graph and its properties back through the caller's maps and holders.
 * The header is parsed first: declared node keys are checked against the configured vertex
 * properties by position, and the graph's edgedefault attribute decides whether the result is
 * undirected. Each node and edge element then adds vertices, an edge and property values, the i-th
 * data child filling the i-th configured property.
 */
package oracle.pgx.loaders.files.text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.pgx.common.GmParseException;
import oracle.pgx.common.ObjectHolder;
import oracle.pgx.common.PgxCharset;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.FileGraphConfig;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.loaders.api.LoaderUtils;
import oracle.pgx.loaders.files.FileLoader;
import oracle.pgx.loaders.files.text.parsers.AbstractFileParser;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilder;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.vfs.VirtualFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Load GraphML graph files
 *
 */
public final class GraphMLLoader extends FileLoader {

  private static final Logger LOG = LoggerFactory.getLogger(GraphMLLoader.class);

  /**
   * Converts id, source and target attribute strings into keys of the configured node key type;
   * picked once in the constructor.
   */
  private final AbstractFileParser.KeyParser<?> nodeKeyReader;

  protected final FileGraphConfig config;

  protected final Charset charset;

  /**
   * Construct a {@link GraphMLLoader} object
   *
   * @param origin
   *     task context
   * @param listeners
   *     list of client data listeners
   * @param config
   *     configuration of the graph data to load
   */
  public GraphMLLoader(TaskContext origin,
                       List<GraphBuilderListener> listeners,
                       FileGraphConfig config) {
    super(origin,listeners, config);
    this.charset = PgxCharset.getCharset();
    this.config = config;
    this.nodeKeyReader = AbstractFileParser.KeyParser.forType(config.getNodeKeyType());
  }

  @Override
  public Format getFormat() {
    return Format.GRAPHML;
  }

  @Override
  protected long getTimestamp() throws IOException {
    // Last modification time of the file at the configured URI, looked up through the virtual file
    // manager with the loader's attributes.
    VirtualFile file = vfm.find(config.getUri(), getAttributes());
    return file.getLastModifiedTimestamp();
  }

  public GmGraph loadGraphAndProperties(PropertyMap nodeProps,
                                        PropertyMap edgeProps,
                                        ObjectHolder<GmSetProperty<String>> vertexLabels,
                                        ObjectHolder<GmStringProperty> edgeLabel) throws LoaderException {
    DateFormat dateFormat = config.createDateFormat();
    IdType nodeKeyType = config.getNodeKeyType();

    // The builder is closed when the method leaves, after finalizeGraph has copied the results
    // out.
    try (
        GraphBuilder builder = new GraphBuilder(
            getDataStructureFactory(),
            nodeKeyType,
            listeners,
            dateFormat,
            createEdgeIndexOrMapping(),
            loadVertexLabels(),
            loadEdgeLabel())) {
      // Properties must be registered before parsing, because values are later added by their
      // index in the config lists.
      loadProperties(builder, nodeKeyType);

      parseGraphAndProperties(builder);
      // finalizeGraph has to run after parsing, since parseHeader sets the undirected flag that
      // builderPreprocessing passes to the builder.
      return finalizeGraph(builder, nodeProps, edgeProps, vertexLabels, edgeLabel);
    }
  }


  protected void parseGraphAndProperties(BufferedReader reader, GraphBuilder builder)
      throws GmParseException, IOException {
    // create parser
    XMLInputFactory factory = XMLInputFactory.newInstance();
    // do not resolve external entities
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    try {
      XMLStreamReader xmlReader = factory.createXMLStreamReader(reader);

      // parse header
      parseHeader(xmlReader);

      // parse graph
      parseGraph(xmlReader, builder);
    } catch (XMLStreamException e) {
      // Malformed XML becomes a parse error at the line and column the StAX reader reports for it.
      throw new GmParseException(ErrorMessages.getMessage("GRAPHML_PARSING_EXCEPTION"),
          currentLine(e.getLocation()), currentColumn(e.getLocation()));
    }

  }

  protected void parseGraphAndProperties(GraphBuilder builder) throws LoaderException {
    // try-with-resources closes the reader whether parsing succeeds or fails.
    try (BufferedReader reader = getReader()) {
      parseGraphAndProperties(reader, builder);
    } catch (IOException e) {
      throw new LoaderException(
              ErrorMessages.getMessage("CANNOT_READ_THE_FILE", config.getUri()),
              e);
    } catch (GmParseException e) {
      // Parse errors name only the file, not the full URI.
      String filename = Paths.get(config.getUri()).getFileName().toString();
      throw new LoaderException(
              LoaderUtils.createGraphMLParsingErrorMessage(filename, e), e);
    }
  }

  private void loadProperties(GraphBuilder builder, IdType nodeKeyType) throws LoaderException {
    try {
      // Properties are registered in config order, which fixes the index each data value is stored
      // under; a default value that fails to parse is reported as a configuration error.
      for (GraphPropertyConfig spec : config.getVertexProps()) {
        builder.addVertexProperty(spec.getName(), spec.getType(), spec.getParsedDefaultValue(),
            nodeKeyType);
      }
      for (GraphPropertyConfig spec : config.getEdgeProps()) {
        builder.addEdgeProperty(spec.getName(), spec.getType(), spec.getParsedDefaultValue(),
            nodeKeyType);
      }
    } catch (GmParseException e) {
      throw new LoaderException(ErrorMessages.getMessage("ERROR_IN_CONFIG"), e);
    }
  }

  protected GmGraph finalizeGraph(GraphBuilder builder,
                                  PropertyMap nodeProps,
                                  PropertyMap edgeProps,
                                  ObjectHolder<GmSetProperty<String>> vertexLabels,
                                  ObjectHolder<GmStringProperty> edgeLabel) {
    // Flags from the FileLoader base, including the undirected flag set by parseHeader, are
    // applied right before the build.
    builderPreprocessing(builder);
    final GmGraphWithProperties graphWithProperties = builder.buildGraphWithProperties();
    // Results are passed back by filling the caller's maps and holders, while the graph itself is
    // the return value.
    nodeProps.putAll(graphWithProperties.getVertexPropertiesWithNames());
    edgeProps.putAll(graphWithProperties.getEdgePropertiesWithNames());
    vertexLabels.set(graphWithProperties.getVertexLabels());
    edgeLabel.set(graphWithProperties.getEdgeLabel());
    return graphWithProperties.getGraph();
  }

  protected BufferedReader getReader() throws IOException {
    return new BufferedReader(new InputStreamReader(getInputStream(), charset));
  }

  protected InputStream getInputStream() throws IOException {
    // The stream may be gunzipped when the config enables gzip detection.
    return vfm.getInputStream(config.getUri(), config.isDetectGzip(), getAttributes());
  }

  private void builderPreprocessing(GraphBuilder builder) {
    builder.setDoSemiSort(doSemiSort);
    builder.setCreateReverseEdges(createReverseEdges);
    builder.setMakeUndirected(makeUndirected);
  }

  /**
   * Protected so a subclass can change how keys are read; line and column serve only error
   * messages.
   */
  protected Object readNodeKey(String nodeKeyString, long currentLine, long currentColumn)
      throws GmParseException {
    return nodeKeyReader.read(nodeKeyString, currentLine, currentColumn);
  }

  private void parseHeader(XMLStreamReader xmlReader) throws XMLStreamException,
      GmParseException {
    // <graphml>
    int next = xmlReader.nextTag();
    if (next != XMLStreamConstants.START_ELEMENT) {
      throw new GmParseException(ErrorMessages.getMessage("EXPECTED_START_OF_ELEMENT"),
          currentLine(xmlReader), currentColumn(xmlReader));
    }

    if (!xmlReader.getLocalName().equals("graphml")) {
      // support loading uncompliant files
      LOG.warn("Missing 'graphml' tag");
    } else {
      xmlReader.nextTag();
    }

    // <key ... />
    checkPropertyHeader(xmlReader);

    // <graph ...>
    if (!xmlReader.getLocalName().equals("graph")) {
      throw new GmParseException(
          ErrorMessages.getMessage("EXPECTED_START_OF_GRAPH", xmlReader.getLocalName()),
          currentLine(xmlReader),
          currentColumn(xmlReader));
    }

    // edgedefault is required, because getAttributeValue throws when it is absent; any value other
    // than undirected gives a directed graph.
    if (getAttributeValue(xmlReader, "edgedefault", 0).equals("undirected")) {
      // Configured edge properties only trigger a warning here; loading goes on.
      if (getNumEdgeProps() != 0) {
        LOG.warn("Loading edge properties from an undirected graph is currently not supported");
      }
      makeUndirected(true);
    } else {
      makeUndirected(false);
    }
  }

  private void checkPropertyHeader(XMLStreamReader xmlReader) throws XMLStreamException,
      GmParseException {
    // Sized from the configured counts, since a matching file declares at least that many keys.
    Map<String, PropertyType> vertexProperties = new LinkedHashMap<>(getNumNodeProps());
    Map<String, PropertyType> edgeProperties = new LinkedHashMap<>(getNumEdgeProps());

    parseProperties(xmlReader, vertexProperties, edgeProperties);

    // Declared node keys are matched to configured vertex properties by position, not by name;
    // edge keys are only counted.
    int i = 0;
    for (Map.Entry<String, PropertyType> entry : vertexProperties.entrySet()) {
      validateNodeProperty(i, entry.getKey(), entry.getValue(), xmlReader);
      i++;
    }

    // Extra node keys are only warned about in validateNodeProperty and extra edge keys pass
    // silently, but fewer keys than configured fails the load.
    if (vertexProperties.size() < getNumNodeProps()) {
      throw new GmParseException(ErrorMessages.getMessage("INSUFFICIENT_NODE_PROPERTIES"),
          currentLine(xmlReader), currentColumn(xmlReader));
    }

    if (edgeProperties.size() < getNumEdgeProps()) {
      throw new GmParseException(ErrorMessages.getMessage("INSUFFICIENT_EDGE_PROPERTIES"),
          currentLine(xmlReader), currentColumn(xmlReader));
    }
  }

  static void parseProperties(
          XMLStreamReader xmlReader,
          Map<String, PropertyType> vertexProperties,
          Map<String, PropertyType> edgeProperties) throws GmParseException, XMLStreamException {
    // The reader must start on a start tag. The loop stops at the first element that is not key
    // and leaves the reader on it, typically graph.
    while (xmlReader.getLocalName().equals("key")) {
      // The indices are where each attribute usually sits; getAttributeValue still finds it at any
      // position and throws if it is absent.
      String propName = getAttributeValue(xmlReader, "attr.name", 0);
      String propType = getAttributeValue(xmlReader, "attr.type", 1);
      String binding = getAttributeValue(xmlReader, "for", 2);

      PropertyType type;
      try {
        // attr.type is parsed by PropertyType.parsePropertyType; a type it rejects becomes a parse
        // error at the key's position.
        type = PropertyType.parsePropertyType(propType);
      } catch (IllegalArgumentException e) {
        throw new GmParseException(ErrorMessages.getMessage("UNSUPPORTED_PROPERTY_TYPE", propType),
                currentLine(xmlReader),
                currentColumn(xmlReader));
      }

      // Only for="node" and for="edge" are accepted. A repeated attr.name within one kind is
      // rejected, but the same name may serve both a node and an edge property.
      switch (binding) {
        case "node":
          if (vertexProperties.containsKey(propName)) {
            throw new GmParseException(
                ErrorMessages.getMessage("NODE_PROPERTY_NAME_TAKEN", propName),
                currentLine(xmlReader),
                currentColumn(xmlReader));
          }
          vertexProperties.put(propName, type);
          break;
        case "edge":
          if (edgeProperties.containsKey(propName)) {
            throw new GmParseException(
                ErrorMessages.getMessage("EDGE_PROPERTY_NAME_TAKEN", propName),
                currentLine(xmlReader),
                currentColumn(xmlReader));
          }
          edgeProperties.put(propName, type);
          break;
        default:
          throw new GmParseException(
              ErrorMessages.getMessage("UNEXPECTED_FOR_ATTRIBUTE_VALUE"),
              currentLine(xmlReader),
              currentColumn(xmlReader));
        }

      // The first call moves to the end tag of this key and the second to the next start tag,
      // which requires each key element to have no child elements.
      xmlReader.nextTag();
      xmlReader.nextTag();
    }
  }

  private void validateNodeProperty(int propId, String name, PropertyType type,
      XMLStreamReader xmlReader) throws GmParseException {
    // Keys beyond the configured count have no spec to compare with and are only logged.
    if (propId >= getNumNodeProps()) {
      LOG.warn("Found additional undeclared node property. line " + currentLine(xmlReader));
      return;
    }

    GraphPropertyConfig propSpec = config.getVertexProps().get(propId);
    validateProperty(name, type, propSpec, currentLine(xmlReader), currentColumn(xmlReader));
  }

  private void validateProperty(String name, PropertyType type, GraphPropertyConfig propSpec,
      int lineNumber, int columnNumber) throws GmParseException {
    String specName = propSpec.getName();
    // A name mismatch is tolerated because values bind by position; a type mismatch throws, since
    // values would be parsed with the wrong type.
    if (!specName.equals(name)) {
      LOG.warn("Property names differ: name in config: " + specName + " name in files: " + name);
    }

    if (!type.equals(propSpec.getType())) {
      LOG.error("Property type in files does not match type in config: config: "
          + propSpec.getType() + " files: " + type);
      throw new GmParseException(
          ErrorMessages.getMessage("PROPERTY_UNEXPECTED_TYPE", type, propSpec.getType()),
          lineNumber,
          columnNumber);
    }
  }

  private void parseGraph(XMLStreamReader xmlReader, GraphBuilder builder)
      throws XMLStreamException, GmParseException {
    // Walks every event inside graph. Each node or edge start tag goes to its parser, which leaves
    // the reader on that element's end tag; any other start tag fails.
    while (xmlReader.hasNext()) {
      int event = xmlReader.next();
      if (event == XMLStreamConstants.START_ELEMENT) {
        String tag = xmlReader.getLocalName();
        switch (tag) {
          case "node":
            parseNode(xmlReader, builder);
            break;
          case "edge":
            parseEdge(xmlReader, builder);
            break;
          default:
            throw new GmParseException(
              ErrorMessages.getMessage("UNEXPECTED_TAG", tag),
              currentLine(xmlReader),
              currentColumn(xmlReader));
        }
      } else if (event == XMLStreamConstants.END_ELEMENT
          && xmlReader.getLocalName().equals("graph")) {
        // Reaching the graph end tag finishes parsing, and nothing after it in the file is read.
        return;
      }
    }
    // The stream ran out before the graph end tag.
    throw new GmParseException(ErrorMessages.getMessage("UNEXPECTED_END_OF_GRAPH"),
        currentLine(xmlReader), currentColumn(xmlReader));
  }

  private void parseNode(XMLStreamReader xmlReader, GraphBuilder builder)
      throws XMLStreamException, GmParseException {
    String keyString = getAttributeValue(xmlReader, "id", 0);
    // The id is converted to the configured key type here, so an id that is invalid for that type
    // fails at this node's position.
    Object key = readNodeKey(keyString, currentLine(xmlReader), currentColumn(xmlReader));
    int nodeId = builder.addVertex(key);
    // Example: with two configured vertex properties, <node
    // id="a"><data>1</data><data>x</data><data>y</data></node> stores 1 and x under indices 0 and
    // 1, and the third data element is skipped; a node with only one data child fails.
    for (int i = 0; i < getNumNodeProps(); i++) {
      if (xmlReader.nextTag() != XMLStreamConstants.START_ELEMENT) {
        throw new GmParseException(ErrorMessages.getMessage("INSUFFICIENT_NODE_PROPERTIES"),
            currentLine(xmlReader), currentColumn(xmlReader));
      }
      String token = parseProperty(xmlReader);
      builder.addVertexPropertyValue(i, nodeId, token);
    }
    skipAdditionalProperties(xmlReader);
  }

  private void parseEdge(XMLStreamReader xmlReader, GraphBuilder builder)
      throws XMLStreamException, GmParseException {
    String srcKeyString = getAttributeValue(xmlReader, "source", 0);
    Object srcKey = readNodeKey(srcKeyString, currentLine(xmlReader), currentColumn(xmlReader));
    String dstKeyString = getAttributeValue(xmlReader, "target", 1);
    Object dstKey = readNodeKey(dstKeyString, currentLine(xmlReader), currentColumn(xmlReader));

    // Both endpoints go through addVertex to get their builder ids before the edge between them is
    // added.
    int srcId = builder.addVertex(srcKey);
    int dstId = builder.addVertex(dstKey);

    long edgeId = builder.addEdge(srcId, dstId);

    // Edge values bind to the configured edge properties by position, in the same way as node
    // values.
    for (int i = 0; i < getNumEdgeProps(); i++) {
      if (xmlReader.nextTag() != XMLStreamConstants.START_ELEMENT) {
        throw new GmParseException(ErrorMessages.getMessage("INSUFFICIENT_EDGE_PROPERTIES"),
            currentLine(xmlReader), currentColumn(xmlReader));
      }
      String token = parseProperty(xmlReader);
      builder.addEdgePropertyValue(i, edgeId, token);
    }
    skipAdditionalProperties(xmlReader);
  }

  private void skipAdditionalProperties(XMLStreamReader xmlReader) throws XMLStreamException {
    // On entry the reader sits on the end tag of the last data element read, or on the element's
    // start tag when no properties are configured. The next tag is either this element's end tag
    // or a further data child.
    int eventType = xmlReader.nextTag();
    if (eventType == XMLStreamConstants.END_ELEMENT) {
      // no additional properties
      return;
    } else if (eventType == XMLStreamConstants.START_ELEMENT) {
      // skip additional properties
      while (xmlReader.getLocalName().equals("data")) {
        // skip property value, then go to the next data start tag or the element's end tag
        xmlReader.getElementText();
        xmlReader.nextTag();
      }
    } else if (eventType == XMLStreamConstants.CHARACTERS) {
      // skip additional text information
      while (xmlReader.next() == XMLStreamConstants.CHARACTERS) {
      }
    }
  }

  /**
   * The reader must be on a data start tag. This returns all its text, empty for an empty element,
   * and leaves the reader on the closing data tag.
   */
  private String parseProperty(XMLStreamReader xmlReader) throws XMLStreamException,
      GmParseException {
    // Only the element name is checked; the data element's key attribute is not used.
    if (!xmlReader.getLocalName().equals("data")) {
      throw new GmParseException(
          ErrorMessages.getMessage("EXPECTED_DATA", xmlReader.getLocalName()),
          currentLine(xmlReader), currentColumn(xmlReader));
    }

    return xmlReader.getElementText();
  }

  private static int currentLine(XMLStreamReader xmlReader) {
    return currentLine(xmlReader.getLocation());
  }

  private static int currentLine(Location loc) {
    return loc.getLineNumber();
  }

  private static int currentColumn(XMLStreamReader xmlReader) {
    return currentColumn(xmlReader.getLocation());
  }

  private static int currentColumn(Location loc) {
    return loc.getColumnNumber();
  }

  private static String getAttributeValue(XMLStreamReader xmlReader, String attributeId,
      int startIndex) throws GmParseException {

    int count = xmlReader.getAttributeCount();
    for (int i = 0; i < count; i++) {
      // The scan starts at the expected position and wraps around: with three attributes and
      // startIndex 2 the indices tried are 2, 0, 1. With no attributes the loop is skipped and the
      // attribute is reported missing.
      int index = (startIndex + i) % count;
      String attributeName = xmlReader.getAttributeLocalName(index);
      if (attributeName.equals(attributeId)) {
        return xmlReader.getAttributeValue(index);
      }
    }

    throw new GmParseException(ErrorMessages.getMessage("XML_ATTRIBUTE_MISSING", attributeId),
        currentLine(xmlReader), currentColumn(xmlReader));
  }
}
