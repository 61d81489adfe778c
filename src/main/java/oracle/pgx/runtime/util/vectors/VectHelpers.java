package oracle.pgx.runtime.util.vectors;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.common.util.vector.Vect;
import oracle.pgx.runtime.property.GmProperty;

/**
 * Helpers for vector values and the common part of the vector properties of this package.
 */
public final class VectHelpers {

    /** Delimiter of the components when none is configured. */
    private static final char DEFAULT_COMPONENT_DELIMITER = ';';

    private VectHelpers() {
    }

    /**
     * Joins the components of a vector with the delimiter, {@code ';'} when it is null; for
     * example {@code 1;2;3}.
     */
    public static String coordinatesToString(Vect<?> vect, Character delimiter) {
        String separator = String.valueOf(delimiter == null ? DEFAULT_COMPONENT_DELIMITER : delimiter.charValue());
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < vect.getDimension(); i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(vect.get(i));
        }
        return builder.toString();
    }

    /**
     * A vector property over one flat backing array of {@code numVectors * dimension} components;
     * vector {@code i} is the components {@code [i * dimension, (i + 1) * dimension)}. The number
     * of vectors stays valid after {@link #close()}.
     */
    abstract static class AbstractVectProperty<T> implements GmProperty<Vect<T>> {

        private final PropertyType componentType;
        private final long numVectors;
        private final int dimension;
        private final int componentBytes;
        private final MemoryResource backingArray;
        private boolean closed;

        AbstractVectProperty(PropertyType componentType, long numVectors, int dimension, int componentBytes,
                MemoryResource backingArray) {
            this.componentType = componentType;
            this.numVectors = numVectors;
            this.dimension = dimension;
            this.componentBytes = componentBytes;
            this.backingArray = backingArray;
        }

        /**
         * Number of components of all vectors, the length of the backing array.
         */
        static long numComponents(long numVectors, int dimension) {
            return numVectors * dimension;
        }

        /**
         * Returns the component at the given position of the backing array.
         */
        abstract T component(long position);

        abstract T[] newComponents(int dimension);

        @Override
        public Vect<T> GET(long index) {
            T[] components = newComponents(dimension);
            long first = index * dimension;
            for (int i = 0; i < dimension; i++) {
                components[i] = component(first + i);
            }
            return new Vect<>(components);
        }

        /**
         * Returns the type of the components.
         */
        @Override
        public PropertyType getType() {
            return componentType;
        }

        @Override
        public long size() {
            return numVectors;
        }

        @Override
        public int getDimension() {
            return dimension;
        }

        /**
         * Returns 0 once the property is closed.
         */
        @Override
        public synchronized long getSizeInBytes() {
            return closed ? 0 : numComponents(numVectors, dimension) * componentBytes;
        }

        @Override
        public synchronized void close() {
            if (!closed) {
                closed = true;
                backingArray.close();
            }
        }
    }
}
