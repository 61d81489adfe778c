package oracle.pgx.loaders.files.text.tokenizer;

import oracle.pgx.common.GmParseException;

/**
 * Tokenizer for flat files: an empty field between two delimiters or after a trailing delimiter
 * is returned as a blank token.
 *
 */
final class FlatFileStringTokenizer extends PgxStringTokenizer {
  private static final String BLANK = "";
  private boolean wasLastTokenDelimiter = false;

  FlatFileStringTokenizer(char delimiter) {
    super(String.valueOf(delimiter));
  }

  @Override
  public String parseToken(String token) throws GmParseException {
    while (isDelimiter(token)) {
      // A second delimiter in a row, or one at line end, gives a blank field: "a,,b" gives a, "",
      // b and "a," gives a, "".
      if (shouldReturnBlank()) {
        return BLANK;
      }

      wasLastTokenDelimiter = true;
      token = tokenizer.nextToken();
    }

    wasLastTokenDelimiter = false;
    return token;
  }

  private boolean shouldReturnBlank() {
    return wasLastTokenDelimiter || !hasMoreTokens();
  }
}
