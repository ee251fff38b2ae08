package app.overlay;

import android.content.res.Resources;

/** The display's metrics. */
public final class ScreenInfo {
	private ScreenInfo() {
	}

	/** Pixels per dp. */
	public static float getDensity() {
		// This reads the system resources, so no Context is needed.
		return Resources.getSystem().getDisplayMetrics().density;
	}
}
