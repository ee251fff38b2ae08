package tiles;

import tileio.Loader;

/**
 * A request for one tile, handed to a loader; the loader reports to the listener.
 */
public class Request {
	private final TileId tileId;
	private final TileListener listener;

	/**
	 * The loaders argument is not kept, so a Request holds only its tile and listener.
	 */
	public Request(TileId tileId, Loader[] loaders, TileListener listener) {
		this.tileId = tileId;
		this.listener = listener;
	}

	public TileId getTileId() {
		return tileId;
	}

	public TileListener getListener() {
		return listener;
	}
}
