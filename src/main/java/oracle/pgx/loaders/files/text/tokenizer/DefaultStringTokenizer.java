package oracle.pgx.loaders.files.text.tokenizer;

import oracle.pgx.common.GmParseException;
import oracle.pgx.common.util.ErrorMessages;

/**
 * Tokenizer that can handle quoted strings as a single token.
 * e.g. "string without quotes in between" -> is a single token
 *
 */
class DefaultStringTokenizer extends PgxStringTokenizer {
  private final StringBuilder builder = new StringBuilder();

  DefaultStringTokenizer(String delimiters) {
    super(delimiters);
  }

  @Override
  public String parseToken(String token) throws GmParseException {
    // Delimiters arrive as tokens and are skipped; if only delimiters are left, the value is
    // missing.
    while (isDelimiter(token)) {
      if (!hasMoreTokens()) {
        throw new GmParseException(ErrorMessages.getMessage("MISSING_PROPERTY_VALUE"));
      }
      token = tokenizer.nextToken();
    }

    if (token.charAt(0) == '"') {
      return tokenizeQuotedString(token);
    }
    return token;
  }

  private String tokenizeQuotedString(String token) {
    builder.setLength(0);
    builder.append(token);

    // a lone quote would otherwise be taken as its own closing quote,
    // so the following delimiter and the next token are consumed as well.
    if (token.length() == 1) {
      builder.append(tokenizer.nextToken()).append(tokenizer.nextToken());
    }

    // string is ended with " but this should not be an escaped quote of the type \"
    while (builder.charAt(builder.length() - 1) != '"' || endsWithEscapedQuote()) {
      // Delimiter tokens are appended too, so delimiters inside quotes are kept. A missing closing
      // quote ends in an exception.
      builder.append(tokenizer.nextToken());
    }

    return builder.substring(1, builder.length() - 1);
  }

  /**
   * This method works on the assumption that builder always contains a quote string,
   * so you can only call it when last char is " and len >= 2 && builder is always a valid quoted string.
   */
  private boolean endsWithEscapedQuote() {
    //search the position, where the quote is located
    int index = builder.length() - 2;
    // For "a\" the count is 4 - 1 = 3, which is odd, so the quote is escaped. For "a\\" it is 5 -
    // 1 = 4, so the quote closes the string.
    while (index >= 0 && builder.charAt(index) == '\\') {
      index--;
    }

    //if the quote symbol is preceded by an uneven number of backslash symbols,
    //then this quote has been escaped.
    return (builder.length() - index) % 2 == 1;
  }
}
