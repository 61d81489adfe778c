package oracle.pgx.loaders.files.text.tokenizer;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import oracle.pgx.common.GmParseException;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.Format;

/**
 * setString must be called before hasMoreTokens or nextToken, which read the tokenizer it creates.
 */
public abstract class PgxStringTokenizer {

  protected final String delimiters;
  protected StringTokenizer tokenizer;

  PgxStringTokenizer(String delimiters) {
    this.delimiters = delimiters;
  }

  public static PgxStringTokenizer getTokenizer(Format format, String delimiters, boolean hasVertexProperties, boolean hasVertexLabels) {

    switch (format) {
      case EDGE_LIST:
        return new EdgeListStringTokenizer(delimiters, hasVertexProperties, hasVertexLabels);
      case FLAT_FILE:
        // Flat files always split on commas; the delimiters and vertex flags are not used here.
        return new FlatFileStringTokenizer(',');
      case ADJ_LIST:
      case TWO_TABLES:
        return new DefaultStringTokenizer(delimiters);
      // CSV yields null, so callers must not use the result for CSV.
      case CSV:
        // CSV input is not tokenized by this class
        return null;
      default:
        throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_FILE_FORMAT", format));
    }
  }

  /**
   * Tests if there are more tokens available from this tokenizer's string. If this method returns true, then a
   * subsequent call to nextToken with no argument will successfully return a token.
   *
   * @return true if and only if there is at least one token in the string after the current position; false otherwise.
   */
  public boolean hasMoreTokens() {
    return tokenizer.hasMoreTokens();
  }

  public void setString(String string) {
    // The string is trimmed first. Delimiters come back as tokens so subclasses can act on empty
    // or repeated fields.
    this.tokenizer = new StringTokenizer(string.trim(), delimiters, true);
  }

  public String nextToken() throws GmParseException {
    try {
      return parseToken(tokenizer.nextToken());
    } catch (NoSuchElementException e) {
      throw new GmParseException(e.getMessage());
    }
  }

  /**
   * Delimiter is a single char
   */
  protected boolean isDelimiter(String token) {
    return checkToken(token, delimiters);
  }

  protected boolean checkToken(String token, String symbols) {
    // Multi-char tokens never match. StringTokenizer never returns an empty token, so charAt(0) is
    // in range.
    if (token.length() > 1) {
      return false;
    } else {
      char c = token.charAt(0);

      for (int i = 0; i < symbols.length(); i++) {
        char symbol = symbols.charAt(i);
        if (symbol == c) {
          return true;
        }
      }

      return false;
    }
  }

  /**
   * This method is the main place where tokens are parsed.
   */
  protected abstract String parseToken(String token) throws GmParseException;
}
