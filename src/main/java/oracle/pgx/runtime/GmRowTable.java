package oracle.pgx.runtime;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.keymapping.IdentityKeyMapping;
import oracle.pgx.runtime.keymapping.KeyMapping;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * The rows of one row type: dense ids {@code 0..numRows()-1} and their key mapping. Without a key
 * mapping (or with an identity mapping) the key of a row is its id.
 */
public class GmRowTable implements MemoryResource {

    private KeyMapping rowKeyMapping;
    /**
     * -1 until set; then {@link #numRows()} falls back to the size of the key mapping.
     */
    private long numRows = -1;
    private boolean closed;

    /**
     * The table allocates nothing itself, so it does not keep the factory.
     */
    public GmRowTable(DataStructureFactory dataStructureFactory) {
    }

    /**
     * Sets the key mapping; null or an {@link IdentityKeyMapping} means the key of a row is its id.
     * The table takes ownership of the mapping.
     */
    public void overrideRowKeyMapping(KeyMapping rowKeyMapping) {
        this.rowKeyMapping = rowKeyMapping;
    }

    public void overrideNumRows(long numRows) {
        this.numRows = numRows;
    }

    /**
     * Returns the number set by {@link #overrideNumRows(long)}, else the size of the key mapping,
     * else 0.
     */
    public long numRows() {
        if (numRows >= 0) {
            return numRows;
        }
        return rowKeyMapping == null ? 0 : rowKeyMapping.size();
    }

    /**
     * Same as {@link #numRows()}.
     */
    public long numElements() {
        return numRows();
    }

    /**
     * Returns the key mapping as set (null if none was set).
     */
    public KeyMapping getRowKeyMapping() {
        return rowKeyMapping;
    }

    public boolean isIdentityRowKeyMapping() {
        return rowKeyMapping == null || rowKeyMapping instanceof IdentityKeyMapping;
    }

    /**
     * Returns the type of the keys; LONG without a key mapping.
     */
    public IdType getEntityKeyType() {
        return rowKeyMapping == null ? IdType.LONG : rowKeyMapping.getType();
    }

    /**
     * Returns the boxed key of the row (Integer or Long); without a key mapping the Long id.
     */
    public Object idToKey(long id) {
        return rowKeyMapping == null ? Long.valueOf(id) : rowKeyMapping.idToKey(id);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (rowKeyMapping != null) {
            rowKeyMapping.close();
            rowKeyMapping = null;
        }
    }
}
