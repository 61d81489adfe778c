package oracle.pgx.loaders.api;

import oracle.pgx.runtime.LoaderException;

/**
 * Reads the elements of one partition of a data source. A parser is prepared (see the
 * sub-interfaces), then {@link #parseHeader()} is called once, then elements are read while
 * {@link #hasMoreElements()} is true, then the parser is closed.
 */
public interface Parser extends AutoCloseable {

    void parseHeader() throws LoaderException;

    /**
     * Returns whether another element can be read; the only end signal, and it may be called
     * again without reading.
     */
    boolean hasMoreElements() throws LoaderException;

    @Override
    void close() throws Exception;
}
