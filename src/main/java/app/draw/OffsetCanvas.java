/*
 * Wraps another Canvas and adds offsetX and offsetY to the coordinates of each draw, clip and
 * pivot call before forwarding it, so callers draw in local coordinates without translating the
 * wrapped canvas. setCanvas must be called first, since every method reaches the wrapped canvas
 * through getCanvas. Rect arguments are shifted in place and shifted back after the forwarded
 * call, while round rects and line arrays are converted into shared static scratch objects. Calls
 * with no coordinates, such as save, restore, translate, scale and colour fills, are forwarded
 * unchanged.
 */
package app.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

/**
 * Offsets all values by a specified amount so that the canvas doesn't have to be translated.
 */
public class OffsetCanvas extends Canvas implements Canvas2 {
	private final static Matrix scratchMatrix = new Matrix();
	/**
	 * Target of every forwarded call; null until setCanvas runs.
	 */
	private Canvas canvas;
	/**
	 * Added to x values; it is public, so callers can move the origin between draws without making
	 * a new instance.
	 */
	public int offsetX;
	public int offsetY;
	private final Matrix matrix = new Matrix();
	/**
	 * Shared by all instances. drawRoundRect overwrites it on each call, so it holds no state
	 * between calls.
	 */
	private final static RectF scratchRect = new RectF();
	/**
	 * Has length zero, so offsetPoints allocates a fresh array for any non-empty input and
	 * drawLines gets one sized exactly to its points.
	 */
	private static float[] scratchPoints = new float[0];

	public Canvas getCanvas() {
		return canvas;
	}

	public Canvas getBaseCanvas() {
		return this;
	}

	@Override
	public void drawPath(PlotPath path, AntiAliasPaint paint) {
		// The path is drawn as given; no offset is added to it.
		getCanvas().drawPath(path, paint);
	}

	@Override
	public boolean clipRect(int left, int top, int right, int bottom) {
		// With offset (5, 7), clipRect(0, 0, 10, 10) clips the wrapped canvas to (5, 7, 15, 17).
		return getCanvas().clipRect(left + offsetX, top + offsetY, right + offsetX, bottom +	offsetY);
	}

	@Override
	protected Object clone() {
		// The new instance shares the wrapped canvas, but its offsets start at zero because they
		// are not copied.
		OffsetCanvas out = new OffsetCanvas();
		out.setCanvas(canvas);
		return out;
	}

	@Override
	public void concat(Matrix matrix) {
		getCanvas().concat(matrix);
	}

	@Override
	public void drawCircle(double i, double i1, float v, AntiAliasPaint paint) {
		getCanvas().drawCircle((float) (i + offsetX), (float) (i1 + offsetY), v, paint);
	}

	@Override
	public void drawARGB(int i, int i1, int i2, int i3) {
		getCanvas().drawARGB(i, i1, i2, i3);
	}

	@Override
	public void drawBitmap(Bitmap bitmap, Rect rect, Rect rect1, Paint paint) {
		// Only the destination rect is shifted; the source rect selects bitmap pixels and stays in
		// bitmap coordinates. The caller's rect is mutated for the call and restored afterwards.
		rect1.offset(offsetX, offsetY);
		getCanvas().drawBitmap(bitmap, rect, rect1, paint);
		rect1.offset(-offsetX, -offsetY);
	}

	@Override
	public void drawColor(int i, PorterDuff.Mode mode) {
		getCanvas().drawColor(i, mode);
	}

	@Override
	public void drawPicture(Picture picture, Rect rect) {
		rect.offset(offsetX, offsetY);
		getCanvas().drawPicture(picture, rect);
		rect.offset(-offsetX, -offsetY);
	}

	@Override
	public void drawRGB(int i, int i1, int i2) {
		getCanvas().drawRGB(i, i1, i2);
	}

	@Override
	public void drawRect(Rect r, AntiAliasPaint anti) {
		r.offset(offsetX, offsetY);
		getCanvas().drawRect(r, anti);
		r.offset(-offsetX, -offsetY);
	}

	@Override
	public boolean equals(Object o) {
		// Compares and hashes as the wrapped canvas does, not by this object's fields.
		return getCanvas().equals(o);
	}

	@Override
	public void drawText(String text, double s, double y, AntiAliasPaint paint) {
		getCanvas().drawText(text, (float) (s + offsetX), (float) (y + offsetY), paint);
	}

	@Override
	public void drawRoundRect(Rect r, float rx, float ry, AntiAliasPaint paint) {
		// Canvas.drawRoundRect takes a RectF, so the int rect is converted, with the offset added,
		// into the shared scratchRect rather than shifted in place.
		getCanvas().drawRoundRect(toOffsetRect(r, scratchRect), rx, ry, paint);
	}

	@Override
	public boolean getClipBounds(Rect rect) {
		// The wrapped canvas reports bounds in its own coordinates; subtracting the offset returns
		// them in the caller's. With offset (5, 7), wrapped bounds (5, 7, 105, 107) come back as
		// (0, 0, 100, 100).
		boolean out = getCanvas().getClipBounds(rect);
		if (rect != null) {
			rect.offset(-offsetX, -offsetY);
		}
		return out;
	}

	@Override
	public int getDensity() {
		return getCanvas().getDensity();
	}

	@Override
	public DrawFilter getDrawFilter() {
		return getCanvas().getDrawFilter();
	}

	@Override
	public int getHeight() {
		return getCanvas().getHeight();
	}

	@Override
	public void getMatrix(Matrix matrix) {
		getCanvas().getMatrix(matrix);
	}

	@Override
	public int getSaveCount() {
		return getCanvas().getSaveCount();
	}

	@Override
	public int getWidth() {
		return getCanvas().getWidth();
	}

	@Override
	public void drawLine(double st, double y, double lastX, double last, AntiAliasPaint paint) {
		getCanvas().drawLine((float) (st + offsetX), (float) (y + offsetY), (float) (lastX + offsetX), (float) (last + offsetY), paint);
	}

	@Override
	public int hashCode() {
		return getCanvas().hashCode();
	}

	@Override
	public void drawLines(double[] points, AntiAliasPaint paint) {
		getCanvas().drawLines(offsetPoints(points, scratchPoints), paint);
	}

	@Override
	public boolean isOpaque() {
		return getCanvas().isOpaque();
	}

	@Override
	public int getOffsetX() {
		return offsetX;
	}

	@Override
	public void rotate(float degrees, double i, double v) {
		// The pivot is a point, so it is offset like any other coordinate.
		getCanvas().rotate(degrees, (float) (i + offsetX), (float) (v + offsetY));
	}

	@Override
	public int getOffsetY() {
		return offsetY;
	}

	@Override
	public void drawBitmap(Bitmap bitmap, double x, double y, AntiAliasPaint paint) {
		getCanvas().drawBitmap(bitmap, (float) (x + offsetX), (float) (y + offsetY), paint);
	}

	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
		// Copies the wrapped canvas's current matrix into this instance's matrix field.
		canvas.getMatrix(matrix);
	}

	/**
	 * Offset all points in points on the canvas
	 *
	 * @param points the array to offset, may not be null
	 * @param out    the output array, may be null
	 * @return out
	 */
	protected final float[] offsetPoints(double[] points, float[] out) {
		// Reuses out only when it can hold every value; in that case the result may be longer than
		// points.
		if (out == null || out.length < points.length) {
			out = new float[points.length];
		}
		for (int i = 0; i < points.length; i++) {
			// Even indices are x values and odd ones are y values: points {1, 2, 3, 4} with offset
			// (10, 20) give {11, 22, 13, 24}.
			out[i] = (float) (points[i] + (i % 2 == 0 ? offsetX : offsetY));
		}
		return out;
	}

	/**
	 * Offset the given rectangle by offset and put the result inside out
	 *
	 * @param r   the rectangle to offset, may not be null
	 * @param out the output RectF, may be null
	 * @return out
	 */
	protected final RectF toOffsetRect(Rect r, RectF out) {
		if (out == null) {
			out = new RectF();
		}
		out.set(r.left + offsetX, r.top + offsetY,
				r.right + offsetX, r.bottom + offsetY);
		return out;
	}

	public void restore() {
		getCanvas().restore();
	}

	public void restoreToCount(int saveCount) {
		getCanvas().restoreToCount(saveCount);
	}

	public void rotate(float degrees) {
		// Rotates about the caller's origin, which sits at (offsetX, offsetY) in the wrapped
		// canvas; the second translate undoes the first, so only the rotation remains.
		getCanvas().translate(offsetX, offsetY);
		getCanvas().rotate(degrees);
		getCanvas().translate(-offsetX, -offsetY);

	}

	public int save() {
		return getCanvas().save();
	}

	public void scale(float sx, float sy) {
		getCanvas().scale(sx, sy);
	}

	public void setBitmap(Bitmap bitmap) {
		getCanvas().setBitmap(bitmap);
	}

	public void setDensity(int density) {
		getCanvas().setDensity(density);
	}

	public void setDrawFilter(DrawFilter drawFilter) {
		getCanvas().setDrawFilter(drawFilter);
	}

	public void setMatrix(Matrix matrix) {
		getCanvas().setMatrix(matrix);
	}

	public void skew(float sx, float sy) {
		getCanvas().skew(sx, sy);
	}

	public String toString() {
		return getCanvas().toString();
	}

	public void translate(float dx, float dy) {
		// Translation is a relative move, so no offset is added.
		getCanvas().translate(dx, dy);
	}

	public boolean clipRect(Rect rect, Region.Op op) {
		rect.offset(offsetX, offsetY);
		boolean out = getCanvas().clipRect(rect, op);
		rect.offset(-offsetX, -offsetY);
		return out;
	}

	public void drawColor(int color) {
		getCanvas().drawColor(color);
	}

	public boolean clipRect(Rect rect) {
		rect.offset(offsetX, offsetY);
		boolean out = getCanvas().clipRect(rect);
		rect.offset(-offsetX, -offsetY);
		return out;
	}

	public void drawPicture(Picture picture) {
		getCanvas().drawPicture(picture);
	}
}
