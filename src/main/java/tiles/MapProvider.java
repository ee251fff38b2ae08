package tiles;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import source.TileSource;

/**
 * Base of the tile providers that the map overlays draw from.
 */
public abstract class MapProvider implements TileListener {
	private final TileSource renderer;
	/**
	 * 100 percent means fully opaque.
	 */
	private int opacity = 100;

	public MapProvider(TileSource renderer) {
		this.renderer = renderer;
	}

	/** The tile source whose tiles this provider serves. */
	public TileSource getRenderer() {
		return renderer;
	}

	/** The tile when it is at hand; otherwise it is requested and null or a placeholder comes back. */
	public abstract Drawable getTile(TileId tileId);

	public abstract int getMinZoom();

	public abstract int getMaxZoom();

	public abstract void clearCache();

	public abstract void shutdown();

	public abstract void resizeCache(int size);

	/** The handler gets message 0 when a tile arrived and 1 when one failed. */
	public abstract void setHandler(Handler handler);

	public abstract void onZoomChanged(int oldZoom, int newZoom, Rect rectBounds);

	protected abstract void storeIfAbsent(Request request, Drawable d);

	protected abstract void storeTile(Request request, Drawable d);

	/** How opaque the tiles are drawn, in percent. */
	public int getOpacity() {
		return opacity;
	}

	public void setOpacity(int percentage) {
		// The value is stored as given, so callers keep it within 0..100.
		opacity = percentage;
	}
}
