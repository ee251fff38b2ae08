/*
 * A Request that carries an expired flag. The flag starts false and is set only by markExpired;
 * the tile provider checks it so that an expired result marks its id pending instead of being
 * cached.
 */
package app.map.request;

import tiles.Request;
import tiles.TileId;
import tiles.TileListener;

import tileio.Loader;

public class ExpirableTileRequest extends Request {
	private boolean expired;
	private boolean cancelled;

    public ExpirableTileRequest(TileId tileId, Loader[] loader, TileListener listener) {
        super(tileId, loader, listener);
	    expired = false;
	    cancelled = false;
    }

	public boolean isExpired() {
		return expired;
	}

	public void markExpired() {
		expired = true;
    }

	public void markCancelled() {
		cancelled = true;
	}
}
