package oracle.pgx.runtime.util.vectors;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * A property of long vectors of a fixed dimension, held in one flat {@link LongArray}.
 */
public class LongVectProperty extends VectHelpers.AbstractVectProperty<Long> {

    private final LongArray backingArray;

    /**
     * Allocates a zero-filled backing array of {@code numVectors * dimension} components.
     */
    public LongVectProperty(DataStructureFactory dataStructureFactory, long numVectors, int dimension) {
        this(dataStructureFactory.allocateLongArray(numComponents(numVectors, dimension), Initialize.ZERO_INIT), numVectors,
                dimension);
    }

    private LongVectProperty(LongArray backingArray, long numVectors, int dimension) {
        super(PropertyType.LONG, numVectors, dimension, Long.BYTES, backingArray);
        this.backingArray = backingArray;
    }

    /**
     * Returns the flat array of all components, vector after vector.
     */
    public LongArray getBackingArray() {
        return backingArray;
    }

    @Override
    Long component(long position) {
        return backingArray.get(position);
    }

    @Override
    Long[] newComponents(int dimension) {
        return new Long[dimension];
    }
}
