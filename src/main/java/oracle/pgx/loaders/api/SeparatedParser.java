package oracle.pgx.loaders.api;

import oracle.pgx.loaders.api.entity.LoaderEdge;
import oracle.pgx.loaders.api.entity.LoaderRow;
import oracle.pgx.loaders.api.entity.LoaderVertex;
import oracle.pgx.runtime.LoaderException;

/**
 * A parser of sources that hold vertices, edges and rows separately: each phase is prepared and
 * read with its own pair of methods. The returned objects are reused by the next call.
 */
public interface SeparatedParser extends Parser {

    void prepareVertexLoading() throws LoaderException;

    void prepareEdgeLoading() throws LoaderException;

    void prepareRowLoading() throws LoaderException;

    LoaderVertex getNextVertex() throws Exception;

    LoaderEdge getNextEdge() throws Exception;

    LoaderRow getNextRow() throws Exception;
}
