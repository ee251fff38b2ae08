package i4;

import android.graphics.Point;

import measure.HitTest;

/** An overlay whose item a tap near it can snap to. */
public interface Overlay {
	/**
	 * Whether view pixel (screenX, screenY) lies near the item; if so, snapPoint gets the item's
	 * map pixel.
	 */
	boolean isNearTap(int screenX, int screenY, Point snapPoint, HitTest hitDistance);
}
