package app.core;

/**
 * A mutable 4D vector (homogeneous point or plane).
 */
public class Vec4 {
	public double x;
	public double y;
	public double z;
	public double w;

	public Vec4() {
	}

	/**
	 * Only x, y and z are copied; w keeps its value.
	 */
	public void copyFrom(Vector3 v) {
		x = v.x;
		y = v.y;
		z = v.z;
	}
}
