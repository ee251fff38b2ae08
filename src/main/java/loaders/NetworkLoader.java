/*
 * Fetches each requested tile over HTTP from the current web source's URL and decodes it,
 * returning null when the store reports no network or an I/O error occurs, so a failed tile yields
 * no drawable. The zoom range always follows the current source.
 */
package loaders;

import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import source.TileSource;
import source.WebTileSource;
import tileio.ContextTileStore;
import tileio.Loader;
import tileio.TileDecoder;
import tiles.Request;

/**
 * Downloads tiles from a web tile source.
 */
public class NetworkLoader extends Loader {
	/**
	 * Not final because setTileSource replaces it; a source of any other type is ignored and the
	 * previous web source stays.
	 */
	private WebTileSource source;
	private final TileDecoder decoder;
	private final ContextTileStore network;

	public NetworkLoader(WebTileSource source, TileDecoder decoder, ContextTileStore network) {
		super(2, 40);
		this.source = source;
		this.decoder = decoder;
		this.network = network;
	}

	@Override
	protected String getName() {
		return "downloader";
	}

	@Override
	protected Runnable getTileLoader() {
		return new TileLoaderBase() {
			@Override
			protected Drawable loadTile(Request request) {
				if (!network.isOnline()) return null;
				try {
					HttpURLConnection c = (HttpURLConnection) new URL(source.buildUrl(request.getTileId())).openConnection();
					try (InputStream in = c.getInputStream()) {
						return decoder.decode(in);
					} finally {
						c.disconnect();
					}
				} catch (IOException e) {
					return null;
				}
			}
		};
	}

	@Override
	public boolean usesDataConnection() {
		return true;
	}

	@Override
	public int getMinZoomLevel() {
		return source.getMinZoomLevel();
	}

	@Override
	public int getMaxZoomLevel() {
		return source.getMaxZoomLevel();
	}

	@Override
	public void setTileSource(TileSource source) {
		if (source instanceof WebTileSource) this.source = (WebTileSource) source;
	}
}
