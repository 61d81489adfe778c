package oracle.pgx.runtime.util.vectors;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.Initialize;

/**
 * A property of float vectors of a fixed dimension, held in one flat {@link FloatArray}.
 */
public class FloatVectProperty extends VectHelpers.AbstractVectProperty<Float> {

    private final FloatArray backingArray;

    /**
     * Allocates a zero-filled backing array of {@code numVectors * dimension} components.
     */
    public FloatVectProperty(DataStructureFactory dataStructureFactory, long numVectors, int dimension) {
        this(dataStructureFactory.allocateFloatArray(numComponents(numVectors, dimension), Initialize.ZERO_INIT), numVectors,
                dimension);
    }

    private FloatVectProperty(FloatArray backingArray, long numVectors, int dimension) {
        super(PropertyType.FLOAT, numVectors, dimension, Float.BYTES, backingArray);
        this.backingArray = backingArray;
    }

    /**
     * Returns the flat array of all components, vector after vector.
     */
    public FloatArray getBackingArray() {
        return backingArray;
    }

    @Override
    Float component(long position) {
        return backingArray.get(position);
    }

    @Override
    Float[] newComponents(int dimension) {
        return new Float[dimension];
    }
}
