package oracle.pgx.runtime.keymapping;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Translates the dense row ids {@code 0..size()-1} of a row table to the user's row keys and back.
 */
public interface KeyMapping extends MemoryResource {

    /**
     * Creates an empty mapping for {@code numRows} rows: an {@link IntKeyMapping} for INTEGER keys,
     * a {@link LongKeyMapping} for LONG keys; other key types are not supported for rows.
     */
    static KeyMapping createRowKeyMapping(DataStructureFactory dataStructureFactory, long numRows, IdType idType) {
        switch (idType) {
            case INTEGER:
                return new IntKeyMapping(dataStructureFactory, numRows);
            case LONG:
                return new LongKeyMapping(dataStructureFactory, numRows);
            default:
                throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_ROW_KEY_TYPE", idType));
        }
    }

    /**
     * Returns the type of the keys.
     */
    IdType getType();

    /**
     * Returns the number of row ids the mapping covers.
     */
    long size();

    /**
     * Returns the key of the row with the given id, boxed (Integer or Long).
     */
    Object idToKey(long id);
}
