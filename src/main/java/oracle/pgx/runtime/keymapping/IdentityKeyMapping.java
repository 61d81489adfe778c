package oracle.pgx.runtime.keymapping;

import oracle.pgx.common.types.IdType;

/**
 * The mapping of a row table without keys: the key of a row is its id, a LONG.
 */
public class IdentityKeyMapping implements KeyMapping {

    private final long size;

    public IdentityKeyMapping(long size) {
        this.size = size;
    }

    @Override
    public IdType getType() {
        return IdType.LONG;
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public Long idToKey(long id) {
        return id;
    }

    /**
     * Holds no memory, so there is nothing to release.
     */
    @Override
    public void close() {
    }
}
