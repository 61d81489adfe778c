package oracle.pgx.runtime.util.vectors;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;

/**
 * A property of int vectors of a fixed dimension, held in one flat {@link IntArray}.
 */
public class IntVectProperty extends VectHelpers.AbstractVectProperty<Integer> {

    private final IntArray backingArray;

    /**
     * Allocates a zero-filled backing array of {@code numVectors * dimension} components.
     */
    public IntVectProperty(DataStructureFactory dataStructureFactory, long numVectors, int dimension) {
        this(dataStructureFactory.allocateIntArray(numComponents(numVectors, dimension), Initialize.ZERO_INIT), numVectors,
                dimension);
    }

    private IntVectProperty(IntArray backingArray, long numVectors, int dimension) {
        super(PropertyType.INTEGER, numVectors, dimension, Integer.BYTES, backingArray);
        this.backingArray = backingArray;
    }

    /**
     * Returns the flat array of all components, vector after vector.
     */
    public IntArray getBackingArray() {
        return backingArray;
    }

    @Override
    Integer component(long position) {
        return backingArray.get(position);
    }

    @Override
    Integer[] newComponents(int dimension) {
        return new Integer[dimension];
    }
}
