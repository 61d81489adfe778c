package oracle.pgx.runtime.property;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.MemoryResource;

/**
 * A property: one value of a fixed type for each element (vertex, edge or row) of a graph or
 * table, indexed by the element id. Properties compare by identity.
 *
 * @param <T> the boxed type of a value ({@code Set} for set properties, {@code Vect} for vectors)
 */
public interface GmProperty<T> extends MemoryResource {

    /**
     * Returns the boxed value of the element with the given index.
     */
    T GET(long index);

    PropertyType getType();

    /**
     * Returns the number of elements (vectors for a vector property).
     */
    long size();

    /**
     * Returns 0 for a scalar property, the vector length for a vector property.
     */
    default int getDimension() {
        return 0;
    }

    /**
     * Returns the memory the property holds, in bytes.
     */
    long getSizeInBytes();
}
