package oracle.pgx.vfs;

/**
 * Compression of files that are written.
 */
public enum Compression {
    /** Plain data. */
    NONE,
    /** gzip ({@link java.util.zip.GZIPOutputStream}). */
    GZIP
}
