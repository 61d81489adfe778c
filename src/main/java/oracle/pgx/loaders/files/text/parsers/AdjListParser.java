/*
 * Turns adjacency-list lines into a stream of elements: the first token of a line is a vertex key
 * followed by its properties, and each following token is a destination followed by that edge's
 * properties. A line "1 2 3" with no properties yields vertex 1, then edges 1→2 and 1→3.
 * hasMoreElements must precede each getNextElement, because it either reports tokens left on the
 * current line or loads the next line and resets the state to vertex parsing. Edge keys come from
 * a counter that runs across all lines of the partition.
 */
package oracle.pgx.loaders.files.text.parsers;

import java.io.IOException;

import oracle.pgx.common.GmParseException;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.loaders.api.CombinedVertexEdgeParser;
import oracle.pgx.loaders.api.LoaderUtils;
import oracle.pgx.loaders.api.entity.LoaderEdge;
import oracle.pgx.loaders.api.entity.LoaderElement;
import oracle.pgx.loaders.api.entity.LoaderVertex;
import oracle.pgx.loaders.files.text.FileGraphParsingContext;
import oracle.pgx.loaders.files.text.tokenizer.PgxStringTokenizer;
import oracle.pgx.runtime.LoaderException;

/**
 * Loader for graphs with adjacency list data format.
 */
public final class AdjListParser extends AbstractFileParser implements CombinedVertexEdgeParser {

    /**
     * Holds the base class's shared tokenizer so hasMoreElements can check for tokens left on the
     * current line; null until the first line is loaded.
     */
    private PgxStringTokenizer tokenizer;

    private enum LoaderState {
        PARSE_VERTEX, PARSE_EDGE
    }

    /**
     * Kept as the raw token and parsed again for every edge of the line.
     */
    private String currentVertexKey = null;
    private LoaderState loaderState = LoaderState.PARSE_VERTEX;

    // count the number of edges read
    // this is used to generate edge keys
    private long lastEdgeKey = 0L;

    public AdjListParser(FileGraphParsingContext context, int partition) {
        super(context.getGraphConfig(), partition);
    }

    @Override
    public LoaderElement getNextElement() throws LoaderException {
        try {
            return loaderState == LoaderState.PARSE_VERTEX ? parseVertex() : parseEdge();
        } catch (GmParseException e) {
            throw LoaderUtils.createGraphParsingErrorException(filename, e);
        }
    }

    @Override
    public boolean hasMoreElements() throws LoaderException {
        // Tokens still remaining on the current line mean more edges, so no new line is read yet.
        if (tokenizer != null && tokenizer.hasMoreTokens()) {
            return true;
        }

        try {
            if (!hasMoreLines()) {
                return false;
            }
            initializeLine();
            return true;
        } catch (IOException e) {
            throw new LoaderException(
                ErrorMessages.getMessage("CANNOT_READ_THE_FILE", filename),
                e
            );
        }
    }

    @Override
    public void prepareLoading() throws LoaderException {
        // A parser opens its file only once; a second call throws instead of replacing the open
        // reader.
        if (secureLineReader != null) {
            throw new IllegalStateException("Channel already opened");
        }
        try {
            secureLineReader = getVertexReader();
        } catch (IOException e) {
            throw new LoaderException(
                ErrorMessages.getMessage("CANNOT_READ_THE_FILE", filename), e);
        }
    }

    private void initializeLine() {
        tokenizer = getPgxStringTokenizerForLine(line);
        // Clearing line marks it consumed so the next hasMoreLines reads further, and the state
        // returns to vertex because each new line starts with a vertex key.
        line = null;
        loaderState = LoaderState.PARSE_VERTEX;
    }

    private LoaderVertex parseVertex() throws GmParseException {
        String vertexKey = nextToken(tokenizer);

        if (isStrictModeEnabled) {
            assertVertexIsUnique(vertexKey);
        }

        vertex.clear();
        vertex.setLineNumber(lineNumber);
        vertex.setVertexKey(readVertexKey(vertexKey));
        currentVertexKey = vertexKey;
        parseVertexProperties(tokenizer);

        // Every remaining token on this line is now read as an edge destination.
        loaderState = LoaderState.PARSE_EDGE;
        return vertex;
    }

    private LoaderEdge parseEdge() throws GmParseException {
        String destKey = nextToken(tokenizer);

        edge.clear();
        edge.setLineNumber(lineNumber);
        // Post-increment gives the first edge key 0, then 1, 2 and so on; each parser instance
        // starts its count at 0.
        edge.setEdgeKey(lastEdgeKey++);
        edge.setSourceVertex(readVertexKey(currentVertexKey));
        edge.setDestinationVertex(readVertexKey(destKey));

        // Edge properties are read right after the destination, so properties and destinations
        // must alternate on the line.
        parseEdgeProperties(tokenizer);
        return edge;
    }
}
