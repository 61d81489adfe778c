package oracle.pgx.loaders.api;

import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;

/**
 * Stores vertex, edge and row tables in the format and place of its table config.
 */
public interface TableStorer extends AutoCloseable {

    void storeVertexTable(GmVertexTableWithProperties<?> table, boolean overwrite) throws StorerException;

    void storeEdgeTable(GmEdgeTableWithProperties<?> table, boolean overwrite) throws StorerException;

    void storeRowTable(GmRowTableWithProperties<?> table, boolean overwrite) throws StorerException;

    @Override
    void close() throws StorerException;
}
