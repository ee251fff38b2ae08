/*
 * Holds the minimum and maximum x and y of a box in the plane, read and set as corner vectors.
 */
package app.core;

/**
 * An axis-aligned box in the plane.
 */
public class BoundingBox {
	public double minX;
	public double maxX;
	public double minY;
	public double maxY;

	public BoundingBox() {
	}

	/**
	 * Each call returns a new Vec2, and setMin and setMax copy the coordinates, so the box and the
	 * vectors never share state.
	 */
	public Vec2 minCorner() {
		return new Vec2(minX, minY);
	}

	public Vec2 maxCorner() {
		return new Vec2(maxX, maxY);
	}

	public void setMin(Vec2 v) {
		minX = v.x;
		minY = v.y;
	}

	public void setMax(Vec2 v) {
		maxX = v.x;
		maxY = v.y;
	}
}
