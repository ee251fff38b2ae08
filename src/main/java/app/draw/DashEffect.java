package app.draw;

import android.graphics.Path;
import android.graphics.PathDashPathEffect;

/**
 * Draws a dashed path
 */
public class DashEffect extends PathDashPathEffect {

	public DashEffect(float[] intervals, float phase, float height) {
		// Advance is the sum of all intervals, so the shape is stamped once per full dash pattern.
		// MORPH bends it along the path.
		super(createDashPath(intervals, phase, height, null), sumIntervals(intervals), phase, Style.MORPH);
	}

	/**
	 * Get the shape of the dash for the given interval array
	 *
	 * @param intervals the interval array
	 * @param phase     the dash phase, not used by the shape
	 * @param height    the height of the shape
	 * @param out       the output path to use, or null to return a new one
	 * @return out if it is not null, otherwise a new path
	 */
	public static Path createDashPath(float[] intervals, float phase, float height, Path out) {
		if (out == null) {
			out = new Path();
		}
		// Clears a reused path so old contours are not kept.
		out.reset();
		out.moveTo(0f, 0f);
		for (int i = 0; i < intervals.length; i++) {
			// Even entries are dashes, each a closed rectangle height tall centred on the line.
			// Odd entries are gaps. For {10, 5} with height 4, this gives a box from x 0 to 10 and
			// y -2 to 2, then a 5 gap.
			if (i % 2 == 0) {
				out.rMoveTo(0f, height / 2f);
				out.rLineTo(intervals[i], 0f);
				out.rLineTo(0f, -height);
				out.rLineTo(-intervals[i], 0f);
				// Returns to the centre line before moving past the dash.
				out.rLineTo(0f, height / 2f);
				out.rMoveTo(intervals[i], 0f);
			} else {
				out.rMoveTo(intervals[i], 0);
			}
		}
		return out;
	}

	/**
	 * Sum up every segment
	 *
	 * @param intervals the interval array
	 * @return intervalsSum
	 */
	private static float sumIntervals(float[] intervals) {
		float out = 0f;
		for (int i = 0; i < intervals.length; i++) {
			out += intervals[i];
		}
		return out;
	}
}
