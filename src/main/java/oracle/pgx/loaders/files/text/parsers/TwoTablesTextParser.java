package oracle.pgx.loaders.files.text.parsers;

import java.io.IOException;

import oracle.pgx.common.GmParseException;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.loaders.api.LoaderUtils;
import oracle.pgx.loaders.api.SeparatedParser;
import oracle.pgx.loaders.api.entity.LoaderEdge;
import oracle.pgx.loaders.api.entity.LoaderRow;
import oracle.pgx.loaders.api.entity.LoaderVertex;
import oracle.pgx.loaders.files.text.FileGraphParsingContext;
import oracle.pgx.loaders.files.text.tokenizer.PgxStringTokenizer;
import oracle.pgx.runtime.LoaderException;

/**
 * Parser for graphs stored as separate vertex and edge text files.
 */
public final class TwoTablesTextParser extends AbstractFileParser implements SeparatedParser {

    /**
     * Next generated edge key; edges are numbered in reading order.
     */
    private long lastEdgeKey = 0;

    /**
     * Creates a parser for textual vertex and edge files.
     *
     * @param context   context for parsing a vertex and edge file
     * @param partition partition to load
     */
    public TwoTablesTextParser(FileGraphParsingContext context, int partition) {
        super(context.getGraphConfig(), partition);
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
            String vertexKey = nextToken(tokenizer);
            // In strict mode, duplicate keys are detected on the raw token before the vertex is
            // reset and parsed.
            if (isStrictModeEnabled) {
                assertVertexIsUnique(vertexKey);
            }
            vertex.clear();
            vertex.setLineNumber(lineNumber);
            vertex.setVertexKey(readVertexKey(vertexKey));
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
            // Edge keys are generated from 0 in reading order: the first edge read gets 0. The
            // counter belongs to this instance, so separate instances each start again at 0.
            edge.setEdgeKey(lastEdgeKey++);
            // Both endpoints go through the default vertex key reader, and there is no label
            // column; properties follow the destination directly.
            edge.setSourceVertex(readVertexKey(nextToken(tokenizer)));
            edge.setDestinationVertex(readVertexKey(nextToken(tokenizer)));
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
            row.clear();

            // Without a row key reader, rows are keyless and no token is consumed, so the first
            // column is a property.
            if (rowKeyReader != null) {
                String rowKey = nextToken(tokenizer);
                if (isStrictModeEnabled) {
                    assertRowIsUnique(rowKey);
                }

                row.setKey(readRowKey(rowKey));
            }

            parseRowProperties(tokenizer);
            this.line = null;

            return row;
        } catch (GmParseException ex) {
            throw LoaderUtils.createGraphParsingErrorException(filename, ex);
        }
    }

    /**
     * Opens the vertex file for reading.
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
     * Opens the edge file for reading.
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

}
