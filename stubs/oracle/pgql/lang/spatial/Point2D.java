/*
 * Small replacement of the Point2D class of another product (a spatial point of the query
 * language library), written for this project with only the members that its code calls.
 */
package oracle.pgql.lang.spatial;

/**
 * A point in the plane.
 */
public class Point2D {

    private final double x;
    private final double y;

    public Point2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    @Override
    public String toString() {
        return x + " " + y;
    }
}
