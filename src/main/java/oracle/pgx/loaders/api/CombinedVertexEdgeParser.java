package oracle.pgx.loaders.api;

import oracle.pgx.loaders.api.entity.LoaderElement;
import oracle.pgx.runtime.LoaderException;

/**
 * A parser of a source that holds vertices and edges interleaved.
 */
public interface CombinedVertexEdgeParser extends Parser {

    void prepareLoading() throws LoaderException;

    /**
     * Returns the next vertex or edge. The returned object is reused by the next call.
     */
    LoaderElement getNextElement() throws LoaderException;
}
