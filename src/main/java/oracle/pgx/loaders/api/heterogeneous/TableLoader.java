package oracle.pgx.loaders.api.heterogeneous;

import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.LoaderException;

/**
 * Loads one vertex, edge or row table from the data source of its table config.
 */
public interface TableLoader {

    GmVertexTableWithProperties loadVertexTable() throws LoaderException;

    /**
     * Loads an edge table whose sources are vertices of {@code sourceTable} and whose
     * destinations are vertices of {@code destinationTable}.
     */
    GmEdgeTableWithProperties loadEdgeTable(
            GmVertexTableWithProperties sourceTable,
            GmVertexTableWithProperties destinationTable) throws LoaderException;

    GmRowTableWithProperties loadRowTable() throws LoaderException;
}
