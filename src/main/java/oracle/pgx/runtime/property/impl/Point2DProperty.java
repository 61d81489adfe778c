package oracle.pgx.runtime.property.impl;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.arrays.GenericArray;

/**
 * A property of {@link Point2D} values, one per element in a {@link GenericArray}.
 */
public class Point2DProperty extends AbstractProperty<Point2D> {

    /** Rough size of a Point2D object: its header and two doubles. */
    private static final long POINT_BYTES = 32;

    private final GenericArray<Point2D> values;

    public Point2DProperty(GenericArray<Point2D> values) {
        super(PropertyType.POINT2D, values.length(), values);
        this.values = values;
    }

    @Override
    public Point2D GET(long index) {
        return values.get(index);
    }

    @Override
    long estimateSizeInBytes() {
        return size() * (REFERENCE_BYTES + POINT_BYTES);
    }
}
