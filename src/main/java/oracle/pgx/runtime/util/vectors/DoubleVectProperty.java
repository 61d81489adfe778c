package oracle.pgx.runtime.util.vectors;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.Initialize;

/**
 * A property of double vectors of a fixed dimension, held in one flat {@link DoubleArray}.
 */
public class DoubleVectProperty extends VectHelpers.AbstractVectProperty<Double> {

    private final DoubleArray backingArray;

    /**
     * Allocates a zero-filled backing array of {@code numVectors * dimension} components.
     */
    public DoubleVectProperty(DataStructureFactory dataStructureFactory, long numVectors, int dimension) {
        this(dataStructureFactory.allocateDoubleArray(numComponents(numVectors, dimension), Initialize.ZERO_INIT), numVectors,
                dimension);
    }

    private DoubleVectProperty(DoubleArray backingArray, long numVectors, int dimension) {
        super(PropertyType.DOUBLE, numVectors, dimension, Double.BYTES, backingArray);
        this.backingArray = backingArray;
    }

    /**
     * Returns the flat array of all components, vector after vector.
     */
    public DoubleArray getBackingArray() {
        return backingArray;
    }

    @Override
    Double component(long position) {
        return backingArray.get(position);
    }

    @Override
    Double[] newComponents(int dimension) {
        return new Double[dimension];
    }
}
