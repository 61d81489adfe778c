package oracle.pgx.common;

/**
 * Thrown when a text value, a key or a line of an input file cannot be parsed. Carries the line
 * number and the offset (token index or column) where the error was found; both are -1 when
 * unknown.
 */
public class GmParseException extends Exception {

    private final long lineNumber;
    private final long offset;

    public GmParseException(String message) {
        this(message, -1, -1);
    }

    public GmParseException(String message, long lineNumber, long offset) {
        super(message);
        this.lineNumber = lineNumber;
        this.offset = offset;
    }

    public long getLineNumber() {
        return lineNumber;
    }

    public long getOffset() {
        return offset;
    }
}
