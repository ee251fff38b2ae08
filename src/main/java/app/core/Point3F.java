/*
 * Mutable 3D float point whose equality compares x, y and z exactly; toFloatPoint drops z to give
 * a new 2D point.
 */
package app.core;

public class Point3F {
    public float x;
    public float y;
    public float z;

    public Point3F() {
    }

    public FloatPoint toFloatPoint() {
        return new FloatPoint(this.x, this.y);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Point3F)) return false;

        Point3F that = (Point3F) o;

        // Float comparison treats 0f and -0f as equal and makes a NaN coordinate unequal.
        if (this.x != that.x) return false;
        if (this.y != that.y) return false;
        return this.z == that.z;
    }

    public String toString() {
        return "x: " + this.x + ", y: " + this.y + ", z: " + this.z;
    }
}
