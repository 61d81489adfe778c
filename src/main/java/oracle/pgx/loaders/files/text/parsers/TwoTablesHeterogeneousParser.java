/*
 * Parses a separated text table in which each line describes one vertex, edge or row, for a table
 * config whose source and destination vertex id types may differ. A prepare method opens the
 * matching reader into the shared secureLineReader field, and each getNext call tokenizes the
 * current line, refills the reused vertex, edge or row object inherited from the base class, then
 * sets line to null. Edge keys are not read from the file but generated from a counter in reading
 * order. Any GmParseException raised while reading a line is turned into a loader exception that
 * names the file.
 */
package oracle.pgx.loaders.files.text.parsers;

import java.io.IOException;

import oracle.pgx.common.GmParseException;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.AbstractFileTableConfig;
import oracle.pgx.loaders.api.LoaderUtils;
import oracle.pgx.loaders.api.SeparatedParser;
import oracle.pgx.loaders.api.entity.LoaderEdge;
import oracle.pgx.loaders.api.entity.LoaderRow;
import oracle.pgx.loaders.api.entity.LoaderVertex;
import oracle.pgx.loaders.files.text.FileTableParsingContext;
import oracle.pgx.loaders.files.text.tokenizer.PgxStringTokenizer;
import oracle.pgx.runtime.LoaderException;

/**
 * Parser for heterogeneous data stored in text format.
 */
public final class TwoTablesHeterogeneousParser extends AbstractFileParser implements SeparatedParser {

    /**
     * Next generated edge key; edges are numbered in reading order.
     */
    private long lastEdgeKey = 0;

    /**
     * Parser for the source vertex key.
     */
    private final KeyParser<?> sourceVertexKeyReader;

    /**
     * Parsers for the destination vertex key.
     */
    private final KeyParser<?> destinationVertexKeyReader;

    /**
     * Creates a heterogeneous parser for textual table files.
     *
     * @param context   context for parsing a table
     * @param partition partition to load
     */
    public TwoTablesHeterogeneousParser(FileTableParsingContext context, int partition) {
        super(context.getTableConfig(), partition);

        AbstractFileTableConfig tableConfig = context.getTableConfig();
        IdType vertexIdType = tableConfig.getSourceVertexIdType();
        // Each end of an edge gets its own key parser built from its own id type, so source and
        // destination keys may have different types; a missing id type leaves that parser null.
        this.sourceVertexKeyReader = vertexIdType == null ? null : KeyParser.forType(vertexIdType);
        vertexIdType = tableConfig.getDestinationVertexIdType();
        this.destinationVertexKeyReader = vertexIdType == null ? null : KeyParser.forType(vertexIdType);
    }

    /**
     * Reads the next vertex description in the current line, if any.
     *
     * @return the next vertex in the vertex input file
     */
    @Override
    public LoaderVertex getNextVertex() throws LoaderException {
        try {
            PgxStringTokenizer tokenizer = getPgxStringTokenizerForLine(line);
            // A vertex line holds the key, then an optional label, then properties, so these calls
            // must run in this order. The line number is set after addVertexKey because that call
            // clears the vertex.
            addVertexKey(tokenizer);
            vertex.setLineNumber(lineNumber);
            parseVertexLabels(tokenizer);
            parseVertexProperties(tokenizer);
            this.line = null;
            return vertex;

        } catch (GmParseException ex) {
            throw LoaderUtils.createGraphParsingErrorException(filename, ex);
        }
    }

    /**
     * Reads the next edge description in the current line, if any.
     *
     * @return the next edge in the edge input file
     */
    @Override
    public LoaderEdge getNextEdge() throws LoaderException {
        try {
            PgxStringTokenizer tokenizer = getPgxStringTokenizerForLine(line);
            edge.clear();
            edge.setLineNumber(lineNumber);
            // Post-increment gives the first edge key 0, the second 1, and so on; the counter
            // belongs to this parser instance.
            edge.setEdgeKey(lastEdgeKey++);
            // An edge line holds the source key, the destination key, an optional label, then
            // properties, each key read with the parser for its own end.
            edge.setSourceVertex(readVertexKey(sourceVertexKeyReader, nextToken(tokenizer)));
            edge.setDestinationVertex(readVertexKey(destinationVertexKeyReader, nextToken(tokenizer)));
            parseEdgeLabel(tokenizer);
            parseEdgeProperties(tokenizer);
            this.line = null;
            return edge;
        } catch (GmParseException ex) {
            throw LoaderUtils.createGraphParsingErrorException(filename, ex);
        }
    }

    @Override
    public LoaderRow getNextRow() throws Exception {
        try {
            PgxStringTokenizer tokenizer = getPgxStringTokenizerForLine(line);
            // A row line holds an optional key, present only when a row key reader exists,
            // followed by properties.
            addRowKey(tokenizer);
            parseRowProperties(tokenizer);
            line = null;
            return row;
        } catch (GmParseException ex) {
            throw LoaderUtils.createGraphParsingErrorException(filename, ex);
        }
    }

    /**
     * Reads the vertex portion of heterogeneous data.
     */
    @Override
    public void prepareVertexLoading() throws LoaderException {
        // A parser opens one reader at most, so calling any second prepare method on the same
        // instance throws.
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
     * Reads the edge portion of heterogeneous data.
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

    private void addVertexKey(PgxStringTokenizer tokenizer) throws GmParseException {
        String vertexKey = nextToken(tokenizer);
        // Duplicate keys are checked only in strict mode; otherwise a repeated key is loaded again
        // without error.
        if (isStrictModeEnabled) {
            assertVertexIsUnique(vertexKey);
        }

        // Clearing happens after the uniqueness check, so a duplicate fails before the previous
        // vertex data is discarded.
        vertex.clear();
        vertex.setVertexKey(readVertexKey(vertexKey));
    }

    private void parseVertexLabels(PgxStringTokenizer tokenizer) throws GmParseException {
        // With labels disabled no token is consumed here, so the token after the key is treated as
        // property data.
        if (!isVertexLabelsLoadingEnabled) {
            // Source file does not have vertex labels
            return;
        }

        // With labels enabled the label column is mandatory, and exactly one token becomes the
        // label: for the line "7 Person ...", vertex 7 gets the single label "Person".
        if (!tokenizer.hasMoreTokens()) {
            throw new GmParseException(ErrorMessages.getMessage("VERTEX_LABELS_NOT_EXIST"), lineNumber, errorOffset);
        }

        String token = nextToken(tokenizer);
        vertex.addLabel(token);
    }

    private void addRowKey(PgxStringTokenizer tokenizer) throws GmParseException {
        row.clear();

        // Without a row key reader no key token is consumed, and the row is left without a key
        // after clearing.
        if (rowKeyReader != null) {
            String rowKey = nextToken(tokenizer);
            if (isStrictModeEnabled) {
                assertRowIsUnique(rowKey);
            }

            row.setKey(readRowKey(rowKey));
        }
    }

    private void parseEdgeLabel(PgxStringTokenizer tokenizer) throws GmParseException {
        if (!isEdgeLabelLoadingEnabled) {
            return;
        }

        // As with vertex labels, an enabled edge label column must be present, and its single
        // token is stored as the label undecoded.
        if (!tokenizer.hasMoreTokens()) {
            throw new GmParseException(ErrorMessages.getMessage("EDGE_LABEL_NOT_EXISTS"), lineNumber, errorOffset);
        }

        String token = nextToken(tokenizer);
        edge.setEdgeLabel(token);
    }
}
