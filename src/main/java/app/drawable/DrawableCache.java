package app.drawable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

/** Drawables decoded once per resource id and shared by everything that draws them. */
public final class DrawableCache {
	private static final DrawableCache instance = new DrawableCache();

	private final SparseArray<Drawable> drawables = new SparseArray<>();

	private DrawableCache() {
	}

	public static DrawableCache getInstance() {
		return instance;
	}

	/** The drawable of the resource id, decoded on the first call. */
	public static Drawable get(Context context, int resId) {
		// The lock on the array lets get and clear run on different threads.
		synchronized (instance.drawables) {
			Drawable d = instance.drawables.get(resId);
			if (d == null) {
				// One Drawable instance is shared by all callers, so bounds, alpha or a filter set
				// by one caller show wherever it is drawn.
				d = context.getResources().getDrawable(resId, null);
				instance.drawables.put(resId, d);
			}
			return d;
		}
	}

	/** Drops the decoded drawables, e.g. when the app closes or runs low on memory. */
	public void clear() {
		synchronized (drawables) {
			drawables.clear();
		}
	}
}
