package app.core;

import android.graphics.Point;

/**
 * A label corner: its point, the box around it, its edge orientation and slope.
 */
public class CornerPoint {
	/**
	 * The point is created with the corner, so it can be set in place without a null check.
	 */
	public Point point = new Point();
	public int minX;
	public int minY;
	public int maxX;
	public int maxY;
	public boolean horizontal;
	public boolean vertical;
	public float slope;

	public CornerPoint() {
	}
}
