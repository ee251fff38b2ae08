/*
 * Holds a mutable x, y pair of doubles that its methods change in place. The arithmetic methods
 * overwrite this vector rather than return a new one, so every holder of a shared instance sees
 * each change.
 */
package app.core;

/**
 * A mutable 2D vector or point.
 */
public class Vec2 {
	public double x;
	public double y;

	public Vec2() {
	}

	public Vec2(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public static Vec2 of(double x, double y) {
		return new Vec2(x, y);
	}

	public static Vec2 zero() {
		return new Vec2();
	}

	public void set(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public void setFromPoint(android.graphics.Point p) {
		x = p.x;
		y = p.y;
	}

	public void add(Vec2 v) {
		x += v.x;
		y += v.y;
	}

	public void subtract(Vec2 v) {
		x -= v.x;
		y -= v.y;
	}

	/**
	 * Each coordinate reads only its own component of a and b, so a or b may be this vector
	 * itself.
	 */
	public void setDifference(Vec2 a, Vec2 b) {
		x = a.x - b.x;
		y = a.y - b.y;
	}

	public void scale(double factor) {
		x *= factor;
		y *= factor;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Vec2)) return false;
		Vec2 v = (Vec2) o;
		return v.x == x && v.y == y;
	}

	@Override
	public int hashCode() {
		// Weights the x hash by 31 before adding the y hash, so (1, 2) and (2, 1) usually get
		// different hashes.
		return Double.valueOf(x).hashCode() * 31 + Double.valueOf(y).hashCode();
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
