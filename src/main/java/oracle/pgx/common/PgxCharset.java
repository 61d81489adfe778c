package oracle.pgx.common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The one character set of every string in binary graph files (dictionaries, keys, names), of
 * GraphML reading and of format detection. Writers and readers must use the same one.
 */
public final class PgxCharset {

    private PgxCharset() {
    }

    /**
     * Returns UTF-8.
     */
    public static Charset getCharset() {
        return StandardCharsets.UTF_8;
    }
}
