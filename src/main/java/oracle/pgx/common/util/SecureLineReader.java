package oracle.pgx.common.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads lines from a {@link Reader} like {@link java.io.BufferedReader#readLine()}, but refuses
 * lines longer than {@link #MAX_LINE_LENGTH} characters instead of holding them in memory. Lines
 * end with {@code \n}, {@code \r\n} or {@code \r}.
 */
public class SecureLineReader implements Closeable {

    /**
     * Maximum number of characters of one line (16 MiB characters).
     */
    public static final int MAX_LINE_LENGTH = 16 * 1024 * 1024;

    private static final int BUFFER_SIZE = 8192;

    private final Reader reader;
    private final char[] buffer = new char[BUFFER_SIZE];
    private int position;
    private int limit;
    /** The previous line ended with {@code \r}; a {@code \n} right after it belongs to it. */
    private boolean skipLineFeed;
    private boolean endOfInput;

    public SecureLineReader(Reader reader) {
        this.reader = reader;
    }

    /**
     * Returns the next line without its terminator, or {@code null} at the end of the input.
     *
     * @param linesReadSoFar number of lines read before this one; only used in the error message
     * @throws IOException when reading fails or the line is longer than {@link #MAX_LINE_LENGTH}
     */
    public String readLine(long linesReadSoFar) throws IOException {
        StringBuilder line = null;
        while (true) {
            if (position >= limit && !fill()) {
                // end of input: the last line may lack a terminator
                return line == null ? null : line.toString();
            }
            if (skipLineFeed) {
                skipLineFeed = false;
                if (buffer[position] == '\n') {
                    position++;
                    continue;
                }
            }
            if (line == null) {
                line = new StringBuilder();
            }
            int start = position;
            while (position < limit && buffer[position] != '\n' && buffer[position] != '\r') {
                position++;
            }
            int count = position - start;
            if (line.length() + count > MAX_LINE_LENGTH) {
                throw new IOException(ErrorMessages.getMessage("LINE_TOO_LONG", linesReadSoFar + 1,
                        MAX_LINE_LENGTH));
            }
            line.append(buffer, start, count);
            if (position < limit) {
                // found a terminator
                skipLineFeed = buffer[position] == '\r';
                position++;
                return line.toString();
            }
        }
    }

    private boolean fill() throws IOException {
        if (endOfInput) {
            return false;
        }
        int read;
        do {
            read = reader.read(buffer, 0, buffer.length);
        } while (read == 0);
        if (read < 0) {
            endOfInput = true;
            return false;
        }
        position = 0;
        limit = read;
        return true;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
