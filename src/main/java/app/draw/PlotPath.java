package app.draw;

import android.graphics.Path;

/**
 * A Path whose points are shifted by the offset of the Canvas2 it is attached to, so it can be
 * drawn with Canvas2.drawPath2 in the same coordinates as the other Canvas2 calls.
 */
public class PlotPath extends Path {
	private int offsetX;
	private int offsetY;

	/**
	 * Call this before adding points, because the offset is applied as each point is added and
	 * earlier points keep the old offset.
	 */
	public void attachTo(Canvas2 canvas) {
		offsetX = canvas.getOffsetX();
		offsetY = canvas.getOffsetY();
	}

	@Override
	public void moveTo(float x, float y) {
		super.moveTo(x + offsetX, y + offsetY);
	}

	@Override
	public void lineTo(float x, float y) {
		super.lineTo(x + offsetX, y + offsetY);
	}

	/**
	 * The double overloads narrow to float and so also go through the shifted float methods.
	 */
	public void moveTo(double x, double y) {
		moveTo((float) x, (float) y);
	}

	public void lineTo(double x, double y) {
		lineTo((float) x, (float) y);
	}
}
