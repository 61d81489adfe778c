package oracle.pgx.loaders.api;

import javax.annotation.Nullable;
import javax.xml.stream.Location;

import oracle.pgx.common.GmParseException;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.LoaderException;

/**
 * Builds the error messages and exceptions of parse failures, naming the file and the position.
 */
public final class LoaderUtils {

    private LoaderUtils() {
    }

    /**
     * Returns a {@link LoaderException} whose message names the file, the line, the offset and the
     * text of {@code e}, with {@code e} as cause.
     *
     * @param filename the name of the file being parsed
     * @param e the parse error
     */
    public static LoaderException createGraphParsingErrorException(String filename, GmParseException e) {
        String message = ErrorMessages.getMessage(
                "GRAPH_PARSING_ERROR",
                filename,
                positionToString(e.getLineNumber()),
                positionToString(e.getOffset()),
                e.getMessage());
        return new LoaderException(message, e);
    }

    /**
     * Returns the message of a GraphML parse error: file, line, column (the offset of {@code e})
     * and the text of {@code e}.
     *
     * @param filename the name of the GraphML file
     * @param e the parse error
     */
    public static String createGraphMLParsingErrorMessage(String filename, GmParseException e) {
        return createGraphMLParsingErrorMessage(filename, e.getMessage(), e.getLineNumber(), e.getOffset());
    }

    /**
     * Returns the message of a GraphML parse error at a StAX location.
     *
     * @param filename the name of the GraphML file
     * @param message the text of the error
     * @param location where the error is, or null when unknown
     */
    public static String createGraphMLParsingErrorMessage(
            String filename,
            String message,
            @Nullable Location location) {
        long line = location == null ? -1 : location.getLineNumber();
        long column = location == null ? -1 : location.getColumnNumber();
        return createGraphMLParsingErrorMessage(filename, message, line, column);
    }

    private static String createGraphMLParsingErrorMessage(
            String filename,
            String message,
            long line,
            long column) {
        return ErrorMessages.getMessage(
                "GRAPHML_PARSING_ERROR",
                filename,
                positionToString(line),
                positionToString(column),
                message);
    }

    /**
     * Line numbers and offsets are passed as text so they print without grouping; a negative value
     * means unknown and prints as "?".
     */
    private static String positionToString(long position) {
        return position < 0 ? "?" : Long.toString(position);
    }
}
