package mapres;

import android.content.Context;

import config.CacheConfig;

/** The map's resources taken from a Context: the display density that overlays size their drawing by. */
public class ViewContext implements CacheConfig {
	private final float density;

	public ViewContext(Context context) {
		// Read once when the object is made, in pixels per dp.
		density = context.getResources().getDisplayMetrics().density;
	}

	@Override
	public float getDensity() {
		return density;
	}
}
