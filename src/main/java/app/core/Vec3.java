/*
 * Extends Vector3 with in-place setters and arithmetic on x, y and z; each method overwrites this
 * vector. The Vector3 constructor copies the three coordinates, so later changes to v do not reach
 * the new Vec3.
 */
package app.core;

/**
 * A mutable 3D vector or point with the arithmetic the geometry code uses.
 */
public class Vec3 extends Vector3 {

	public Vec3() {
	}

	public Vec3(double x, double y, double z) {
		super(x, y, z);
	}

	public Vec3(Vector3 v) {
		super(v.x, v.y, v.z);
	}

	public static Vec3 of(double x, double y, double z) {
		return new Vec3(x, y, z);
	}

	public static Vec3 zero() {
		return new Vec3();
	}

	public void set(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void setDifference(Vector3 a, Vector3 b) {
		x = a.x - b.x;
		y = a.y - b.y;
		z = a.z - b.z;
	}

	public void setSum(Vector3 a, Vector3 b) {
		x = a.x + b.x;
		y = a.y + b.y;
		z = a.z + b.z;
	}

	public void scale(double factor) {
		x *= factor;
		y *= factor;
		z *= factor;
	}

	/**
	 * A zero divisor gives infinities or NaN without an exception, as double arithmetic does.
	 */
	public void divide(double divisor) {
		x /= divisor;
		y /= divisor;
		z /= divisor;
	}
}
