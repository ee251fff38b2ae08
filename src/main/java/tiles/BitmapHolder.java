package tiles;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * A tile bitmap; the state -1 marks it as a placeholder that a loaded tile replaces.
 */
public class BitmapHolder extends BitmapDrawable {

	public BitmapHolder(Bitmap bitmap) {
		super(bitmap);
	}

	public static boolean isHolder(Drawable d) {
		// Any -1 entry in the drawable's state set marks a placeholder.
		for (int state : d.getState()) {
			if (state == -1) return true;
		}
		return false;
	}
}
