/*
 * Draws a scale bar once a map view is set. onDraw reads the ground resolution at the centre's
 * latitude and zoom, converts the drawable width to the chosen unit and rounds it down with
 * roundDown. It then draws a bar of that length with a tick at each end and its label. setMetric
 * and setNautical switch the unit and redraw.
 */
package overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.seltefen.osmdroid.views.MapView;

import geometry.TileMath;

/**
 * A scale bar for the map view: the longest round distance (1, 2 or 5 times a power of ten, in
 * metres and kilometres or in nautical miles) that fits the view's width at the latitude of the
 * map's centre.
 */
public class ScaleBarView extends View {
	private static final double METRES_PER_MILE = 1852;

	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private MapView mapView;
	private boolean nautical;

	public ScaleBarView(Context context) {
		super(context);
		density = context.getResources().getDisplayMetrics().density;
		linePaint.setColor(Color.BLACK);
		linePaint.setStrokeWidth(2 * density);
		linePaint.setStyle(Paint.Style.STROKE);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(12 * density);
	}

	public void setMapView(MapView mapView) {
		this.mapView = mapView;
	}

	public void setMetric() {
		nautical = false;
		invalidate();
	}

	public void setNautical() {
		nautical = true;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		setMeasuredDimension(resolveSize((int) (150 * density), widthSpec), resolveSize((int) (32 * density), heightSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mapView == null) {
			return;
		}
		float margin = 4 * density;
		double metresPerPixel = TileMath.groundResolution(mapView.getMapCenter().getLatitude(), mapView.getZoomLevel());
		double unit = nautical ? METRES_PER_MILE : 1;
		// Example: 300 px wide at density 2 leaves 284 px; at 10 m per pixel that is 2840 m,
		// switched to 2.84 km and rounded down to 2, so the bar ends at 8 + 2 * 1000 / 10 = 208 px
		// and reads 2 km.
		double fits = (getWidth() - 2 * margin) * metresPerPixel / unit;
		if (!nautical && fits >= 1000) {
			unit = 1000;
			fits /= 1000;
		}
		double length = roundDown(fits);
		float right = margin + (float) (length * unit / metresPerPixel);
		float bottom = getHeight() - margin;
		float top = bottom - 6 * density;
		canvas.drawLine(margin, bottom, right, bottom, linePaint);
		canvas.drawLine(margin, top, margin, bottom, linePaint);
		canvas.drawLine(right, top, right, bottom, linePaint);
		String symbol = nautical ? "NM" : unit == 1000 ? "km" : "m";
		// Lengths below one unit, such as 0.2 NM, print as a decimal; whole lengths print without
		// one.
		String number = length >= 1 ? String.valueOf((long) length) : String.valueOf((float) length);
		canvas.drawText(number + " " + symbol, margin, top - 2 * density, textPaint);
	}

	/** The largest 1, 2 or 5 times a power of ten that is at most value. */
	static double roundDown(double value) {
		// power is the largest power of ten not above value; for 0.3 it is 0.1, so first is 3 and
		// the result is 0.2.
		double power = Math.pow(10, Math.floor(Math.log10(value)));
		double first = value / power;
		return (first >= 5 ? 5 : first >= 2 ? 2 : 1) * power;
	}
}
