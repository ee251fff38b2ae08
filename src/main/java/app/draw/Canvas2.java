/*
 * Drawing surface that takes double coordinates and AntiAliasPaint paints, reports the x and y
 * offset it applies, and exposes both the canvas it draws into and the one callers hold;
 * OffsetCanvas implements it by adding its offsets to each coordinate.
 */
package app.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;

public interface Canvas2 {
	void drawLine(double st, double y, double lastX, double last, AntiAliasPaint paint);

	void drawLines(double[] points, AntiAliasPaint paint);

	int getOffsetX();

	void rotate(float degrees, double i, double v);

	int getOffsetY();

	public void drawBitmap(Bitmap bitmap, double x, double y, AntiAliasPaint paint);

	boolean clipRect(Rect r, Region.Op op);

	void drawCircle(double cx, double cy, float radius, AntiAliasPaint paint);

	void drawRect(Rect r, AntiAliasPaint anti);

	void drawText(String text, double s, double y, AntiAliasPaint paint);

	void drawRoundRect(Rect r, float rx, float ry, AntiAliasPaint paint);

	void rotate(float deg);

	void translate(float x, float y);

	void drawPath(PlotPath path, AntiAliasPaint paint);

	int save();

	int getHeight();

	void restore();

	void restoreToCount(int saveCount);

	/**
	 * OffsetCanvas returns its wrapped canvas here and returns itself from getBaseCanvas.
	 */
	Canvas getCanvas();

	Canvas getBaseCanvas();

	int getWidth();
}
