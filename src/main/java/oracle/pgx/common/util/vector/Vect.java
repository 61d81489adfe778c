/*
 * Wraps an array of coordinates as one vector value; equality and hash code follow the
 * coordinates' contents and order, so two vectors with equal coordinates are equal.
 */
package oracle.pgx.common.util.vector;

import java.util.Arrays;

/**
 * One value of a vector property: a fixed number of coordinates of one type.
 */
public final class Vect<T> {

    private final T[] coordinates;

    public Vect(T[] coordinates) {
        this.coordinates = coordinates;
    }

    public int getDimension() {
        return coordinates.length;
    }

    public T get(int index) {
        return coordinates[index];
    }

    @Override
    public boolean equals(Object o) {
        // Null or any other class is unequal; each coordinate is compared by its own equals.
        return o instanceof Vect && Arrays.equals(coordinates, ((Vect<?>) o).coordinates);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(coordinates);
    }

    @Override
    public String toString() {
        return Arrays.toString(coordinates);
    }
}
