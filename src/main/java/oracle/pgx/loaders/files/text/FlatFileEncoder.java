package oracle.pgx.loaders.files.text;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Escapes and unescapes the characters that the flat file format reserves as separators or escape
 * markers.
 */
public final class FlatFileEncoder {

  /*
   * The flat file prohibits the following characters: {space, tab, new line, carriage return, ",",
   * "%"}. So whenever one of these characters appears in a line of flat file, it is replaced with
   * the three-character long encoding string pre-defined for it ("%" followed by two hex digits).
   */
  private static Map<String, String> java2FlatFileMap = createJava2FlatFileMap();
  private static Map<String, String> flatFile2JavaMap = createFlatFile2JavaMap();

  /**
   * These are compile-time constants, so they are already set when the static maps above are
   * built. A non-constant initializer here would still be null at that point.
   */
  private static final String FLAT_FILE_PERCENT = "%25"; // encoded string of Java "%" character
  private static final String FLAT_FILE_TAB = "%09"; // encoded string of Java "\t" character
  private static final String FLAT_FILE_SPACE = "%20"; // encoded string of Java " " character
  private static final String FLAT_FILE_NEW_LINE = "%0A"; // encoded string of Java "\n" character
  private static final String FLAT_FILE_RETURN = "%0D"; // encoded string of Java "\r" character
  private static final String FLAT_FILE_COMMA = "%2C"; // encoded string of Java "," character

  /**
   * "%" is escaped as well, so a literal "%20" in the input encodes to "%2520" and decodes back
   * unchanged instead of turning into a space.
   */
  private static final Pattern JAVA_PATTERN =
      Pattern.compile("( |\t|\n|\r|,|%)"); // " ", "\t", "\n", "\r",
                                             // ", and "%" characters
  private static final Pattern FLAT_FILE_PATTERN = Pattern.compile("(\\%[\\dA-F][\\dA-F])"); // "%"
                                                                                               // following
                                                                                               // by
                                                                                               // two
                                                                                               // "hex"
                                                                                               // characters

  private static Map<String, String> createJava2FlatFileMap() {
    Map<String, String> map = new HashMap<>();

    // java percent -> flat file percent
    map.put("%", FLAT_FILE_PERCENT);
    // java tab -> flat file tab
    map.put("\t", FLAT_FILE_TAB);
    // java space -> flat file space
    map.put(" ", FLAT_FILE_SPACE);
    // java new line -> flat file new line
    map.put("\n", FLAT_FILE_NEW_LINE);
    // java return -> flat file return
    map.put("\r", FLAT_FILE_RETURN);
    // java comma -> flat file comma
    map.put(",", FLAT_FILE_COMMA);

    return Collections.unmodifiableMap(map);
  }

  private static Map<String, String> createFlatFile2JavaMap() {
    Map<String, String> map = new HashMap<>();

    // flat file percent -> java percent
    map.put(FLAT_FILE_PERCENT, "%");
    // flat file tab -> java tab
    map.put(FLAT_FILE_TAB, "\t");
    // flat file space -> java space
    map.put(FLAT_FILE_SPACE, " ");
    // flat file new line -> java new line
    map.put(FLAT_FILE_NEW_LINE, "\n");
    // flat file return -> java return
    map.put(FLAT_FILE_RETURN, "\r");
    // flat file comma -> java comma
    map.put(FLAT_FILE_COMMA, ",");

    return Collections.unmodifiableMap(map);
  }

  private FlatFileEncoder() {
  }

  /**
   * Returns an encoded string replaced prohibited characters with their encoded form expected by
   * the Flat File format syntax.
   *
   * @param javaString string to encode
   * @return encoded string (i.e. Flat File compliant) where prohibited characters are replaced with
   *         corresponding encoded forms
   */
  public static String encode(String javaString) {
    Matcher matcher = JAVA_PATTERN.matcher(javaString);

    // Matcher.appendReplacement takes a StringBuffer here.
    StringBuffer sb = new StringBuffer();

    while (matcher.find()) {
      // Every match is one character from the pattern, and each of those characters is a key of
      // the map.
      String replacement = java2FlatFileMap.get(matcher.group());
      assert replacement != null;
      // The replacements contain only "%", digits and letters, with no "$" or "\", so
      // appendReplacement copies them literally.
      matcher.appendReplacement(sb, replacement);
    }

    matcher.appendTail(sb);

    return sb.toString();
  }

  /**
   * Returns a decoded string replacing encoded form with corresponding prohibited characters.
   *
   * @param flatFileString flat file string containing only acceptable characters which can include
   *          those that are a part of a flat file encoding sequences.
   * @return decoded string where the encoded forms are replaced with the corresponding
   *         prohibited characters
   */
  public static String decode(String flatFileString) {
    // Only uppercase hex digits match, so a sequence such as "%2c" is left as it is, and so is one
    // that encodes no reserved character, such as "%41".
    Matcher matcher = FLAT_FILE_PATTERN.matcher(flatFileString);

    StringBuffer sb = new StringBuffer();

    while (matcher.find()) {
      String replacement = flatFile2JavaMap.getOrDefault(matcher.group(), matcher.group());
      matcher.appendReplacement(sb, replacement);
    }

    matcher.appendTail(sb);

    return sb.toString();
  }
}
