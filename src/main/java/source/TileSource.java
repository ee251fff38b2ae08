package source;

import config.CacheConfig;

/**
 * A source of square bitmap tiles over a range of zoom levels.
 */
public class TileSource {
	private final int minZoom;
	private final int maxZoom;
	private final int tileSize;
	/**
	 * The extension is appended as given, so it carries its own dot, such as ".png".
	 */
	protected final String extension;

	/**
	 * The name and cacheMode arguments are not kept by this class.
	 */
	public TileSource(String name, CacheConfig.CacheMode cacheMode, int minZoom, int maxZoom, int tileSize, String extension) {
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
		this.tileSize = tileSize;
		this.extension = extension;
	}

	/**
	 * The zoom bounds are stored as given and are not checked against each other.
	 */
	public int getMinZoomLevel() {
		return minZoom;
	}

	public int getMaxZoomLevel() {
		return maxZoom;
	}

	/** The size of a tile in pixels. */
	public int getLevelCount() {
		return tileSize;
	}
}
