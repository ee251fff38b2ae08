/*
 * Loads tiles on background threads, newest request first. enqueue files a request under its tile
 * in a shared map, trims the oldest waiting entries and submits a loader task. Each task takes
 * work through next(), calls loadTile, then done() clears the tile and the listener hears the
 * outcome. Both collections are guarded by the lock on pending.
 */
package tileio;

import android.graphics.drawable.Drawable;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import source.TileSource;
import tiles.BitmapHolder;
import tiles.Request;
import tiles.TileId;

/**
 * Loads requested tiles on its own threads, newest request first, and tells each request's
 * listener the outcome. Past the queue size the oldest waiting requests are dropped.
 */
public abstract class Loader {
	private final ExecutorService executor;
	private final int queueSize;
	/**
	 * Insertion order is age, with at most one request per tile.
	 */
	private final LinkedHashMap<TileId, Request> pending = new LinkedHashMap<>();
	/**
	 * Tiles held by a worker, which trimming and detach skip.
	 */
	private final HashSet<TileId> working = new HashSet<>();

	public Loader(int threads, int queueSize) {
		this.queueSize = queueSize;
		executor = Executors.newFixedThreadPool(threads, r -> {
			Thread t = new Thread(r, getName());
			t.setDaemon(true);
			return t;
		});
	}

	protected abstract String getName();

	protected abstract Runnable getTileLoader();

	public abstract boolean usesDataConnection();

	public abstract int getMinZoomLevel();

	public abstract int getMaxZoomLevel();

	public abstract void setTileSource(TileSource source);

	public void enqueue(Request request) {
		synchronized (pending) {
			// Removing first moves a repeated tile to the end. With pending A,B, enqueuing A gives
			// B,A.
			pending.remove(request.getTileId());
			pending.put(request.getTileId(), request);
			Iterator<TileId> it = pending.keySet().iterator();
			// With queueSize 2, pending A,B,C and A in work, B is dropped.
			while (pending.size() > queueSize && it.hasNext()) {
				if (!working.contains(it.next())) it.remove();
			}
		}
		// Each task loops until next() returns null, so surplus tasks end at once.
		executor.execute(getTileLoader());
	}

	/** Drops the requests that wait; those being loaded still finish. */
	public void detach() {
		synchronized (pending) {
			pending.keySet().retainAll(working);
		}
	}

	private Request next() {
		synchronized (pending) {
			Request newest = null;
			for (Request r : pending.values()) {
				// The last free entry wins, which is the newest.
				if (!working.contains(r.getTileId())) newest = r;
			}
			// Marking the tile stops other threads and trimming from taking it.
			if (newest != null) working.add(newest.getTileId());
			return newest;
		}
	}

	private void done(Request request) {
		synchronized (pending) {
			pending.remove(request.getTileId());
			working.remove(request.getTileId());
		}
	}

	/** Loads waiting requests until none is left. */
	public abstract class TileLoaderBase implements Runnable {

		/** The tile, a placeholder (BitmapHolder state -1), or null when it cannot be had. */
		protected abstract Drawable loadTile(Request request);

		protected void tileLoaded(Request request, Drawable d) {
			done(request);
			request.getListener().onTileReceived(request, d);
		}

		protected void tileLoadedExpired(Request request, Drawable d) {
			done(request);
			request.getListener().onTileLoaded(request, d);
		}

		protected void tileLoadedFailed(Request request) {
			done(request);
			request.getListener().onTileFailed(request);
		}

		@Override
		public void run() {
			Request request;
			while ((request = next()) != null) {
				Drawable d = loadTile(request);
				// null means failed, and a placeholder goes to onTileLoaded.
				if (d == null) {
					tileLoadedFailed(request);
				} else if (BitmapHolder.isHolder(d)) {
					tileLoadedExpired(request, d);
				} else {
					tileLoaded(request, d);
				}
			}
		}
	}
}
