package source;

import config.CacheConfig;
import tiles.TileId;

/**
 * A tile source on a web server; buildUrl gives the address of a tile.
 */
public abstract class WebTileSource extends TileSource {
	/**
	 * The array must hold at least one entry, because getBaseUrl reads index 0.
	 */
	private final String[] baseUrls;

	public WebTileSource(String name, CacheConfig.CacheMode cacheMode, int minZoom, int maxZoom, int tileSize,
			String extension, String[] baseUrls) {
		super(name, cacheMode, minZoom, maxZoom, tileSize, extension);
		this.baseUrls = baseUrls;
	}

	public abstract String buildUrl(TileId tileId);

	protected String getBaseUrl() {
		// Only the first base address is ever used; an empty array throws
		// ArrayIndexOutOfBoundsException.
		return baseUrls[0];
	}
}
