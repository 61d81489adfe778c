package oracle.pgx.loaders.files.text.parsers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import oracle.pgx.common.GmParseException;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.AbstractFileGraphConfig;
import oracle.pgx.config.AbstractFileTableConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.loaders.api.LoaderUtils;
import oracle.pgx.loaders.api.SeparatedParser;
import oracle.pgx.loaders.api.entity.LoaderEdge;
import oracle.pgx.loaders.api.entity.LoaderElement;
import oracle.pgx.loaders.api.entity.LoaderRow;
import oracle.pgx.loaders.api.entity.LoaderVertex;
import oracle.pgx.loaders.files.text.FileGraphParsingContext;
import oracle.pgx.loaders.files.text.FileTableParsingContext;
import oracle.pgx.loaders.files.text.FlatFileEncoder;
import oracle.pgx.loaders.files.text.FlatFileUtils;
import oracle.pgx.loaders.files.text.tokenizer.PgxStringTokenizer;
import oracle.pgx.runtime.LoaderException;

import org.apache.commons.lang3.StringUtils;

/**
 * Parser for flat file format.
 */
public final class FlatFileParser extends AbstractFileParser implements SeparatedParser {

    /**
     * Map from vertex property name to property index.
     */
    private final Map<String, Integer> vertexPropNameMapping = new HashMap<>();

    /**
     * Map from edge property name to property index.
     */
    private final Map<String, Integer> edgePropNameMapping = new HashMap<>();

    /**
     * Map from row property name to property index.
     */
    private final Map<String, Integer> rowPropNameMapping = new HashMap<>();

    /**
     * Reader for the source vertex key.
     */
    private final KeyParser<?> sourceVertexKeyReader;

    /**
     * Reader for the destination vertex key.
     */
    private final KeyParser<?> destinationVertexKeyReader;

    /**
     * Key of the element currently being assembled.
     */
    private String currentKey = null;

    /**
     * Creates a parser for one single textual file.
     *
     * @param context   context for parsing a vertex and edge file
     * @param partition partition to load
     */
    public FlatFileParser(FileGraphParsingContext context, int partition) {
        // The property lists that createPropNameMappings walks are filled by the superclass
        // constructor, so the mappings can only be built after this call.
        super(context.getGraphConfig(), partition);

        // The table constructor below repeats this step, so both kinds of parser resolve property
        // names the same way.
        createPropNameMappings();

        AbstractFileGraphConfig graphConfig = context.getGraphConfig();

        IdType vertexIdType = graphConfig.getVertexIdType();
        // A graph has a single vertex id type, so both edge endpoints share it. The table
        // constructor reads a separate type for each endpoint.
        this.sourceVertexKeyReader = KeyParser.forType(vertexIdType);
        this.destinationVertexKeyReader = KeyParser.forType(vertexIdType);
    }

    /**
     * Creates a parser for one single textual file.
     *
     * @param context   context for parsing a table
     * @param partition partition to load
     */
    public FlatFileParser(FileTableParsingContext context, int partition) {
        super(context.getTableConfig(), partition);

        createPropNameMappings();

        AbstractFileTableConfig tableConfig = context.getTableConfig();

        IdType vertexIdType = tableConfig.getSourceVertexIdType();
        this.sourceVertexKeyReader = KeyParser.forType(vertexIdType);
        vertexIdType = tableConfig.getDestinationVertexIdType();
        this.destinationVertexKeyReader = KeyParser.forType(vertexIdType);
    }

    /**
     * Creates necessary property mapping between the name of the defined properties and their usage index.
     */
    private void createPropNameMappings() {
        // Each index is the property's position in its config list. For example, vertex properties
        // [age, name] map to age→0 and name→1. If a name appears twice, the later position
        // overwrites the earlier one.
        int numProperties = 0;
        for (GraphPropertyConfig propConfig : vertexProps) {
            vertexPropNameMapping.put(propConfig.getName(), numProperties++);
        }

        numProperties = 0;
        for (GraphPropertyConfig propConfig : edgeProps) {
            edgePropNameMapping.put(propConfig.getName(), numProperties++);
        }

        numProperties = 0;
        for (GraphPropertyConfig propConfig : rowProps) {
            rowPropNameMapping.put(propConfig.getName(), numProperties++);
        }
    }

    /**
     * Reads the vertex portion of a combined file.
     */
    @Override
    public void prepareVertexLoading() throws LoaderException {
        // One instance opens only one reader, so calling a second prepare method on the same
        // parser throws.
        if (secureLineReader != null) {
            throw new IllegalStateException("Channel already opened");
        }

        try {
            secureLineReader = getVertexReader();
        } catch (IOException ex) {
            throw new LoaderException(ErrorMessages.getMessage("CANNOT_READ_THE_FILE", filename), ex);
        }
    }

    /**
     * Reads the edge portion of a combined file.
     */
    @Override
    public void prepareEdgeLoading() throws LoaderException {
        if (secureLineReader != null) {
            throw new IllegalStateException("Channel already opened");
        }

        try {
            secureLineReader = getEdgeReader();
        } catch (IOException ex) {
            throw new LoaderException(ErrorMessages.getMessage("CANNOT_READ_THE_FILE", filename), ex);
        }
    }

    @Override
    public void prepareRowLoading() throws LoaderException {
        if (secureLineReader != null) {
            throw new IllegalStateException("Channel already opened");
        }

        try {
            secureLineReader = getRowReader();
        } catch (IOException ex) {
            throw  new LoaderException(ErrorMessages.getMessage("CANNOT_READ_THE_FILE", filename), ex);
        }
    }

    /**
     * Prefetches the next vertex object.
     *
     * @return the prefetched vertex
     */
    @Override
    public LoaderVertex getNextVertex() throws LoaderException {
        // Callers must check hasMoreElements first; the pending line is expected to be the first
        // line of the next vertex.
        assert hasMoreElements();

        vertex.clear();
        vertex.setLineNumber(lineNumber);

        try {
            // Consecutive lines that share a key are merged into one vertex. The first line with a
            // different key ends the loop without being consumed, because line is left set, and it
            // becomes the start of the next call.
            while (hasMoreElements() && parseVertexLine()) {
                // do nothing
            }
        } catch (GmParseException ex) {
            throw LoaderUtils.createGraphParsingErrorException(filename, ex);
        }

        // Clearing the key lets the next call accept the retained line as a new vertex, rather
        // than rejecting it as belonging to another one.
        currentKey = null;

        return vertex;
    }

    /**
     * When this method is called, there are some tokens holding the vertex key and properties. Parsers around
     * this method, have the control of the structure of the vertex declaration and fills up the vertex object
     * <code>vertex</code> accordingly.
     *
     * @return <code>true</code> if we could successfully parsed the vertex information from this line.
     *        <code>false</code> if the line belongs to another vertex.
     */
    private boolean parseVertexLine() throws GmParseException {
        PgxStringTokenizer tokenizer = getPgxStringTokenizerForLine(line);
        // The first token of every line is the element key. Only the first line of a group parses
        // it; later lines just compare it.
        String vertexKey = nextToken(tokenizer);

        if (!loadingSameVertex(vertexKey)) {
            // this is a sign that another vertex line is ahead. We will stop processing.
            return false;
        }

        // if we reached here, it means we're dealing with the correct line
        parseVertexProperty(tokenizer);
        // Nulling the line marks it as consumed. A line rejected above keeps its value.
        line = null;

        return true;
    }

    private void parseVertexProperty(PgxStringTokenizer tokenizer) throws GmParseException {
        parseAndSetProperty(tokenizer, vertexPropNameMapping, vertex);
    }

    /**
     * Prefetches the next edge object.
     *
     * @return the prefetched edge
     */
    @Override
    public LoaderEdge getNextEdge() throws LoaderException {
        assert hasMoreElements();

        edge.clear();
        edge.setLineNumber(lineNumber);

        try {
            // Edges are grouped by key the same way vertices are. The unconsumed line of the next
            // edge is carried over to the next call.
            while (hasMoreElements() && parseEdgeLine()) {
                // do nothing
            }
        } catch (GmParseException ex) {
            throw LoaderUtils.createGraphParsingErrorException(filename, ex);
        }

        currentKey = null;

        return edge;
    }

    /**
     * When this method is called, there are some tokens holding the edge key, source vertex, destination vertex,
     * label and properties. Parsers around this method, have the control of the structure of the edge declaration and
     * fills up the edge object <code>edge</code> accordingly.
     *
     * @return <code>true</code> if we could successfully parsed the edge information from this line.
     *        <code>false</code> if the line belongs to another edge.
     * @throws GmParseException Parsing error occurs, usually related to file format issues.
     */
    private boolean parseEdgeLine() throws GmParseException {
        PgxStringTokenizer tokenizer = getPgxStringTokenizerForLine(line);
        String edgeKey = nextToken(tokenizer);

        if (!loadingSameEdge(edgeKey)) {
            // this is a sign that another edge line is ahead. We will stop processing.
            return false;
        }

        // Source, destination and label are read from every line of the group, so the values on
        // the group's last line are the ones kept.
        edge.setSourceVertex(readVertexKey(sourceVertexKeyReader, nextToken(tokenizer)));
        edge.setDestinationVertex(readVertexKey(destinationVertexKeyReader, nextToken(tokenizer)));
        // Labels are decoded with FlatFileEncoder, while vertex keys are passed to the key readers
        // as raw tokens.
        String label = FlatFileEncoder.decode(nextToken(tokenizer));

        parseEdgeProperty(tokenizer);

        if (isEdgeLabelLoadingEnabled) {
            edge.setEdgeLabel(label);
        }
        line = null;

        return true;
    }

    private void parseEdgeProperty(PgxStringTokenizer tokenizer) throws GmParseException {
        parseAndSetProperty(tokenizer, edgePropNameMapping, edge);
    }

    @Override
    public LoaderRow getNextRow() throws Exception {
        assert hasMoreElements();

        row.clear();

        try {
            // Rows are grouped by key the same way. Unlike vertices and edges, no line number is
            // recorded for a row.
            while (hasMoreElements() && parseRowLine()) {
                // do nothing
            }
        } catch (GmParseException ex) {
            throw LoaderUtils.createGraphParsingErrorException(filename, ex);
        }

        currentKey = null;

        return row;
    }

    private boolean parseRowLine() throws GmParseException {
        PgxStringTokenizer tokenizer = getPgxStringTokenizerForLine(line);
        String rowKey = nextToken(tokenizer);

        if (!loadingSameRow(rowKey)) {
            return false;
        }

        parseRowProperty(tokenizer);
        line = null;

        return true;
    }

    private void parseRowProperty(PgxStringTokenizer tokenizer) throws GmParseException {
        parseAndSetProperty(tokenizer, rowPropNameMapping, row);
    }

    private void parseAndSetProperty(PgxStringTokenizer tokenizer, Map<String, Integer> propNameMapping,
                                     LoaderElement element) throws GmParseException {

        // After the element key (and, for edges, source, destination and label), each line holds a
        // property name, a type code and then the value columns.
        String propName = nextToken(tokenizer);

        // A line may carry only the key and no property; the element is still started or continued
        // by such a line.
        if (FlatFileUtils.hasNoProperties(propName)) {
            return; // no property
        }

        // Names are matched after decoding, so the config holds the plain names.
        Integer propId = propNameMapping.get(FlatFileEncoder.decode(propName));
        if (propId == null) {
            // An unknown property name fails in strict mode; otherwise it is only logged, and the
            // rest of the line is ignored.
            handleUndefinedProperty(propName);
            return;
        }

        int valueType = Integer.parseInt(nextToken(tokenizer));
        PropertyType propertyType = FlatFileUtils.convertValueTypeToPropertyType(valueType, isStrictModeEnabled);

        // The value columns come in a fixed order: string, then numeric, then date. The type code
        // picks which one holds the value. Numeric types read the column after the string, and
        // date types skip the numeric column to read the third.
        String value = FlatFileEncoder.decode(nextToken(tokenizer));

        if (FlatFileUtils.isValueTypeNumeric(valueType)) {
            value = nextToken(tokenizer);
        }

        if (FlatFileUtils.isValueTypeDate(valueType)) {
            nextToken(tokenizer);
            value = nextToken(tokenizer);
        }

        // An empty value leaves the property unset instead of storing an empty string.
        if (StringUtils.isEmpty(value)) {
            // skip empty property values
            return;
        }

        element.setProperty(propId, parseIgnoringExceptions(propertyType, value));
    }

    private Object parseIgnoringExceptions(PropertyType propertyType, String value) throws GmParseException {
        // If the text does not parse as the declared type, the raw string is stored, so a property
        // slot can end up holding a String. NumberFormatException is caught as well, because
        // numeric parsing can throw it.
        Object typedValue = value;
        try {
            typedValue = propertyType.parse(value);
        } catch (GmParseException | NumberFormatException ex) {
            // unparsable values are kept as strings
        }
        return typedValue;
    }

    private void handleUndefinedProperty(String propName) throws GmParseException {
        if (isStrictModeEnabled) {
            throw new GmParseException(ErrorMessages.getMessage("UNDEFINED_PROPERTY", propName), lineNumber,
                    errorOffset);
        }
        LOG.warn(ErrorMessages.getMessage("UNDEFINED_PROPERTY", propName));
    }

    /**
     * This method is used under the assumption that the input file is properly sorted so that the same vertex is
     * defined in consequent lines. If the line relates to the same vertex as the previous line that was used to build
     * <code>vertex</code>, then the parser makes no further action. Otherwise, it is a clear sign that all lines for
     * the vertex in {@link AbstractFileParser#vertex} are defined and a new vertex should be loaded.
     *
     * @param vertexKey the key of the newly encountered vertex
     * @return true if reading information for the same vertex as currently being processed. It returns false if the
     *         line content relates to a new vertex and the current vertex has already all needed information.
     */
    private boolean loadingSameVertex(String vertexKey) throws GmParseException {
        // The key is parsed once, on the first line of a group, but groups are compared by raw
        // text. Tokens such as "01" and "1" therefore start separate vertices even if they parse
        // to the same key.
        if (currentKey == null) {
            vertex.setVertexKey(readVertexKey(vertexKey));
            // The grouping relies on the file being sorted by key. If lines for one vertex are
            // split apart, that vertex comes out as several elements.
            currentKey = vertexKey;
            return true;
        } else {
            return currentKey.equals(vertexKey);
        }
    }

    /**
     * This method is used under the assumption that the input file is properly sorted so that the same edge is defined
     * in consequent lines. If the line relates to the same edge as the previous line that was used to build
     * <code>edge</code>, then the parser makes no further action. Otherwise, it is a clear sign that all lines for the
     * edge in {@link AbstractFileParser#edge} are defined and a new edge should be loaded.
     *
     * @param edgeKey the key of the newly encountered edge
     * @return true if reading information for the same edge as currently being processed. It returns false if the line
     *         content relates to a new edge and the current edge has already all needed information.
     */
    private boolean loadingSameEdge(String edgeKey) throws GmParseException {
        if (currentKey == null) {
            // Same rule as for vertices: the key is parsed on the first line, and later lines are
            // compared as raw strings.
            edge.setEdgeKey(readEdgeKey(edgeKey));
            currentKey = edgeKey;
            return true;
        } else {
            return currentKey.equals(edgeKey);
        }
    }

    /**
     * This method is used under the assumption that the input file is properly sorted so that the same row is defined
     * in consequent lines. If the line relates to the same row as the previous line that was used to build
     * <code>row</code>, then the parser makes no further action. Otherwise, it is a clear sign that all lines for the
     * row in {@link AbstractFileParser#row} are defined and a new row should be loaded.
     *
     * @param rowKey the key of the newly encountered row
     * @return true if reading information for the same row as currently being processed. It returns false if the line
     *         content relates to a new row and the current row has already all needed information.
     */
    private boolean loadingSameRow(String rowKey) throws GmParseException {
        if (currentKey == null) {
            // Same rule as for vertices and edges, applied to rows.
            row.setKey(readRowKey(rowKey));
            currentKey = rowKey;
            return true;
        } else {
            return currentKey.equals(rowKey);
        }
    }
}
