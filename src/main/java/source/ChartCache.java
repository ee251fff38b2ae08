package source;

import config.CacheConfig;
import tiles.TileId;

/**
 * A web tile source whose tiles lie at base address + zoom/x/y + extension.
 */
public class ChartCache extends WebTileSource {

	public ChartCache(String name, CacheConfig.CacheMode cacheMode, int minZoom, int maxZoom, int tileSize,
			String extension, String[] baseUrls) {
		super(name, cacheMode, minZoom, maxZoom, tileSize, extension, baseUrls);
	}

	/**
	 * No separator is added after the base address. A base ending in "/" with zoom 5, x 17, y 11
	 * and extension ".png" gives base + "5/17/11.png".
	 */
	@Override
	public String buildUrl(TileId tileId) {
		return getBaseUrl() + tileId.getZoom() + "/" + tileId.getX() + "/" + tileId.getY() + extension;
	}
}
