/*
 * Mutable 2D point with float coordinates, changed in place through setters, sums, differences and
 * scaling rather than by making new objects. Equality compares both coordinates exactly, and
 * hashing is kept consistent with it for zero values.
 */
package app.core;

public class FloatPoint {
    public float x;
    public float y;

    public FloatPoint() {
    }

    public static FloatPoint of(float x, float y) {
        return new FloatPoint(x, y);
    }

    /**
     * Each double component is narrowed to float, so precision beyond float is lost.
     */
    public static FloatPoint fromPair(Vec2 vec) {
        return new FloatPoint((float) vec.x, (float) vec.y);
    }

    public static FloatPoint zero() {
        return FloatPoint.of(0f, 0f);
    }

    /**
     * The receiver may also be one of the arguments, since each component is read just before it
     * is written.
     */
    public void setToSum(FloatPoint floatPoint1, FloatPoint floatPoint2) {
        this.x = floatPoint1.x + floatPoint2.x;
        this.y = floatPoint1.y + floatPoint2.y;
    }

    public void scale(float amount) {
        this.x *= amount;
        this.y *= amount;
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FloatPoint)) return false;

        FloatPoint that = (FloatPoint) o;

        // Uses float comparison, so 0f and -0f count as equal while a NaN coordinate never matches
        // another point.
        if (this.x != that.x) return false;
        return this.y == that.y;
    }

    @Override
    public int hashCode() {
        int result = floatHash(this.x);
        result = 31 * result + floatHash(this.y);
        return result;
    }

    private static int floatHash(float value) {
        // Zero is mapped to 0 because -0f equals 0f under == but has different bits; without this,
        // points equal by equals could hash differently.
        return value == 0f ? 0 : Float.floatToIntBits(value);
    }

    public FloatPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public FloatPoint(FloatPoint floatPoint) {
        this.x = floatPoint.x;
        this.y = floatPoint.y;
    }

    public void copyFrom(FloatPoint floatPoint) {
        this.x = floatPoint.x;
        this.y = floatPoint.y;
    }

    public void setToDifference(FloatPoint floatPoint1, FloatPoint floatPoint2) {
        this.x = floatPoint1.x - floatPoint2.x;
        this.y = floatPoint1.y - floatPoint2.y;
    }

    public String toString() {
        return "x: " + this.x + ", y: " + this.y;
    }
}
