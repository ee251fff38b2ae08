package tiles;

import android.graphics.drawable.Drawable;

/**
 * Told by a loader how a tile request ended.
 */
public interface TileListener {
	/** A tile that only replaces a missing one (a placeholder) was loaded. */
	void onTileLoaded(Request request, Drawable d);

	/** The tile was loaded. */
	void onTileReceived(Request request, Drawable d);

	/** The tile could not be loaded. */
	void onTileFailed(Request request);
}
