/*
 * Splits edge-list lines so that '*' (when vertex properties exist) and '{' and '}' (when vertex
 * labels exist) come back as single-character tokens. setString adds them to the delimiter set,
 * and parseToken returns them as they are; any other token goes through the inherited
 * delimiter-skipping and quote handling.
 */
package oracle.pgx.loaders.files.text.tokenizer;

import java.util.StringTokenizer;

import oracle.pgx.common.GmParseException;

/**
 * The special characters are added to the tokenizer's delimiters, otherwise they could not be retrieved as tokens.
 *
 */
final class EdgeListStringTokenizer extends DefaultStringTokenizer {
  private final String specialChars;
  private final boolean hasSpecialChars;

  EdgeListStringTokenizer(String delimiters, boolean hasVertexProperties, boolean hasVertexLabels) {
    super(delimiters);
    String specialChars = "";
    if (hasVertexProperties) {
      specialChars = "*";
    }
    if (hasVertexLabels) {
      // "*{}" still contains '*', so enabling labels keeps the properties marker too.
      specialChars = "*{}";
    }
    this.specialChars = specialChars;
    this.hasSpecialChars = hasVertexProperties || hasVertexLabels;
  }

  @Override
  public void setString(String string) {
    // The true flag makes each delimiter and special character come back as its own one-character
    // token.
    this.tokenizer = new StringTokenizer(string.trim(), delimiters + specialChars, true);
  }

  @Override
  public String parseToken(String token) throws GmParseException {
    if (isSpecialChar(token)) {
      return token;
    } else {
      return super.parseToken(token);
    }
  }

  private boolean isSpecialChar(String token) {
    return hasSpecialChars && checkToken(token, specialChars);
  }
}
