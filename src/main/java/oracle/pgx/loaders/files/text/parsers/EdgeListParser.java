/*
 * Parses a text edge list in which each line holds either a vertex or an edge, and returns the
 * reused vertex or edge object for that line. The first token is a vertex key, and a line with
 * only that token is a bare vertex. A second token of "*" marks a vertex line with labels and
 * properties. Any other second token is the destination of an edge from the first key, followed by
 * an optional label and the edge properties. prepareLoading opens the single reader once before
 * lines are parsed.
 */
package oracle.pgx.loaders.files.text.parsers;

import java.io.IOException;

import oracle.pgx.common.GmParseException;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.loaders.api.CombinedVertexEdgeParser;
import oracle.pgx.loaders.api.LoaderUtils;
import oracle.pgx.loaders.api.entity.LoaderElement;
import oracle.pgx.loaders.files.text.FileGraphParsingContext;
import oracle.pgx.loaders.files.text.tokenizer.PgxStringTokenizer;
import oracle.pgx.runtime.LoaderException;

public final class EdgeListParser extends AbstractFileParser implements CombinedVertexEdgeParser {
  /**
   * Edge keys are assigned in order of appearance within each parser instance, starting at 0.
   */
  private long lastEdgeKey = 0;

  public EdgeListParser(FileGraphParsingContext context, int partition) {
    super(context.getGraphConfig(), partition);
  }

  @Override
  public LoaderElement getNextElement() throws LoaderException {
    try {
      // line is set back to null once its element has been built.
      PgxStringTokenizer tokenizer = getPgxStringTokenizerForLine(line);
      String vertexKey = nextToken(tokenizer);
      // Vertex data for a single vertex with no outgoing edges
      if (!tokenizer.hasMoreTokens()) {
        addVertexKey(vertexKey);
        line = null;
        return vertex;
      } else {
        String token = nextToken(tokenizer);
        if (token.equals("*")) {
          // Vertex data for a single vertex line
          addVertexKey(vertexKey);
          parseVertexLabels(tokenizer);
          parseVertexProperties(tokenizer);
          line = null;
          return vertex;
        } else {
          // edge data
          edge.clear();
          edge.setLineNumber(lineNumber);
          // Example: on the line "1 2 knows" with labels enabled, the third edge read gets key 2,
          // source 1, destination 2 and label knows, and any further tokens are properties.
          edge.setEdgeKey(lastEdgeKey++);
          edge.setSourceVertex(readVertexKey(vertexKey));
          edge.setDestinationVertex(readVertexKey(token));
          edge.setEdgeLabel(parseEdgeLabel(tokenizer));
          parseEdgeProperties(tokenizer);
          line = null;
          return edge;
        }
      }
    } catch (GmParseException e) {
      throw LoaderUtils.createGraphParsingErrorException(filename, e);

    }
  }

  @Override
  public void prepareLoading() throws LoaderException {
    // One reader per instance; a second call fails rather than replacing the open reader.
    if (secureLineReader != null) {
      throw new IllegalStateException("Channel already opened");
    }
    try {
      // Vertices and edges share one file, so the vertex reader serves both.
      secureLineReader = getVertexReader();
    } catch (IOException e) {
      throw new LoaderException(ErrorMessages.getMessage("CANNOT_READ_THE_FILE", filename), e);
    }
  }

  private void parseVertexLabels(PgxStringTokenizer tokenizer)
      throws GmParseException {
    if (!isVertexLabelsLoadingEnabled) {
      return;
    }
    // Labels must follow "*" as tokens between braces, so "5 * { A B }" gives labels A and B; a
    // missing "{" is a parse error.
    boolean labelsExists = tokenizer.hasMoreTokens() && nextToken(tokenizer).equals("{");
    if (!labelsExists) {
      throw new GmParseException(ErrorMessages.getMessage("VERTEX_LABELS_NOT_EXIST"), lineNumber,
          errorOffset);
    }
    String token = nextToken(tokenizer);
    while (!token.equals("}")) {
      vertex.addLabel(token);
      token = nextToken(tokenizer);
    }
  }

  private void addVertexKey(String vertexKey)
      throws GmParseException {
    if (isStrictModeEnabled) {
      assertVertexIsUnique(vertexKey);
    }
    // Uniqueness is checked before the reused vertex is cleared and given its key and line number.
    vertex.clear();
    vertex.setVertexKey(readVertexKey(vertexKey));
    vertex.setLineNumber(lineNumber);
  }

  private String parseEdgeLabel(PgxStringTokenizer tokenizer)
      throws GmParseException {
    if (!isEdgeLabelLoadingEnabled) {
      // With labels disabled the edge gets an empty label, and the next token is read as a
      // property.
      return "";
    }
    // With labels enabled the label token is required, so an edge line ending at the destination
    // is a parse error.
    if (!tokenizer.hasMoreTokens()) {
      throw new GmParseException(ErrorMessages.getMessage("EDGE_LABEL_NOT_EXISTS"), lineNumber,
          errorOffset);
    }
    return nextToken(tokenizer);
  }
}
