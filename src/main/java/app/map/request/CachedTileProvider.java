/*
 * Serves map tiles from a shared in-memory cache and, on a miss, queues one request on one of
 * three loaders. The loader is chosen by key type: a TileKey goes to the file layer, and a
 * ZoomTileKey goes to the chart loader for layer 1 and to the topo loader otherwise. The loader
 * callbacks store the result, drop the id from pendingTiles and post a message to the handler.
 * pendingTiles stops a second request for a tile already in flight. The cache's pending set marks
 * ids whose expired results must not be served.
 */
package app.map.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import tiles.BitmapHolder;
import tiles.BroadcastRegistry;
import tiles.MapProvider;
import tiles.Request;
import tiles.TileId;

import tileio.ContextTileStore;
import tileio.Loader;
import tileio.TileDecoder;

import source.ChartCache;
import source.WebTileSource;

import loaders.NetworkLoader;

import map.DkwFileMapLayer;

import geometry.TileMath;

import config.CacheConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CachedTileProvider extends MapProvider {

    protected final HashMap<TileId, Request> pendingTiles;   // tile requests that have been sent to the loader
	/**
	 * Process-wide singleton from TileCacheManager, so every provider instance reads and writes
	 * the same tiles.
	 */
	protected final TileCacheManager tileCache;
    private boolean enabled = true;

    /**
     * Gets message 0 after a tile is stored and 1 after a failure; while null, callbacks post
     * nothing.
     */
    protected Handler handler;

	// page loaders and renderer
	protected final DkwFileMapLayer baseLoader;
	protected final NetworkLoader topoLoader;
	protected final NetworkLoader chartLoader;

    /**
     * Holds the three loaders in the order base, topo, chart; getTile also uses it as the lock
     * while it picks a loader.
     */
    protected final List<Loader> loaders;


	/**
	 * Works out the tile range and zoom shift for a zoom change, then moves any bitmaps queued in
	 * pendingBitmaps into the tile cache.
	 */
	private abstract class TileRenderer {
		protected final Point topLeft = new Point();
		protected final Point bottomRight = new Point();
		protected final int baseZoom;
		protected final HashMap<TileId, Bitmap> pendingBitmaps;

		protected Rect srcRect;
		protected Rect dstRect;
		protected int shift;
		protected int scaledTileSize;
		protected Paint paint;

		public TileRenderer(int baseZoom) {
			this.baseZoom = baseZoom;
			this.pendingBitmaps = new HashMap<>();
			srcRect = new Rect();
			dstRect = new Rect();
			paint = new Paint();
		}

		/**
		 * Each bitmap is wrapped with state -1 and passed to storeIfAbsent with a plain Request,
		 * so the expired branch never applies and nothing is stored over an existing key.
		 */
		public void drainPending() {
			// move pending bitmaps into the tile cache, marked with state -1
			while (!pendingBitmaps.isEmpty()) {
				TileId key = pendingBitmaps.keySet().iterator().next();
				Bitmap bm = pendingBitmaps.remove(key);
				BitmapHolder bmh = new BitmapHolder(bm);
				bmh.setState(new int[]{-1});
				Drawable d = tileCache.getTile(key);
				if (d == null || BitmapHolder.isHolder(d)) {
                    // store if nothing else went in while decoding
                    storeIfAbsent(new Request(key, new Loader[]{}, null), bmh);
                }
			}
		}

		/**
		 * Example: mapSize 256 with mapZoom 12 and baseZoom 10 gives shift 2 and scaledTileSize
		 * 64; the absolute value gives the same result in either zoom direction.
		 */
		public void computeShift(int mapZoom, int mapSize) {
			shift = Math.abs(mapZoom - baseZoom);
			scaledTileSize = mapSize >> shift;
		}

		/**
		 * Computes the visible tile range and the zoom shift, then drains
		 * the pending bitmaps into the cache.
		 */
		public final void draw(Canvas canvas, int mapZoom, int mapSize, Rect rectBounds) {
			TileMath.toTile(rectBounds.left, rectBounds.top, topLeft);
			// Widens the range by one tile up and left so that partly visible edge tiles are
			// included.
			topLeft.offset(-1, -1);
			TileMath.toTile(rectBounds.right, rectBounds.bottom, bottomRight);

			computeShift(mapZoom, mapSize);

			drainPending();
		}
	}

	private class ZoomOutRenderer extends TileRenderer {
		public ZoomOutRenderer(int baseZoom) {
			super(baseZoom);
		}
	}

	private class ZoomInRenderer extends TileRenderer {
		public ZoomInRenderer(int baseZoom) {
			super(baseZoom);
		}
	}

	public CachedTileProvider(BroadcastRegistry broadcastRegistry, Context context, int cacheSize) {
		super(app.map.tiles.TileRenderer.create());
		baseLoader = new DkwFileMapLayer(broadcastRegistry, (app.map.tiles.TileRenderer) getRenderer());
		// The setting "tileServer" (an address such as http://127.0.0.1:8080/) points the online layers
		// at a tile server on this machine: <address>topo/ and <address>noaa/.
		String tileServer = context.getSharedPreferences("com.seltefen.dkw2.settings", Context.MODE_PRIVATE).getString("tileServer", null);
		// The topo source builds URLs as base + zoom/x/y with no file suffix; the chart source
		// adds ".png".
		topoLoader = new NetworkLoader(new WebTileSource("ESRI World Topo Map", CacheConfig.CacheMode.unknown, 0, 22, 256, "",
                new String[]{tileServer != null ? tileServer + "topo/" : "http://services.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/"}) {
            @Override
            public String buildUrl(TileId tileId) {
                return getBaseUrl() + tileId.getZoom()+ "/" + tileId.getX() + "/" + tileId.getY();
            }
        }, new TileDecoder(), new ContextTileStore(context));
		chartLoader = new NetworkLoader(new ChartCache("NOAATiles", CacheConfig.CacheMode.unknown, 0, 20, 256, ".png",
                new String[]{tileServer != null ? tileServer + "noaa/" : "http://tileservice.charts.noaa.gov/tiles/50000_1/"}), new TileDecoder(), new ContextTileStore(context));

	    loaders = new ArrayList<>();
	    loaders.add(baseLoader);
        loaders.add(topoLoader);
        loaders.add(chartLoader);
		// The capacity argument only takes effect on the first call in the process; prefill then
		// adds placeholders only while the cache holds fewer entries than its capacity.
		tileCache = TileCacheManager.getInstance(cacheSize);
        tileCache.prefill();
        pendingTiles = new HashMap<>();

    }

	/**
	 * Uses storeIfAbsent, so a tile that is already cached under this id is kept rather than
	 * replaced.
	 */
	@Override
	public void onTileLoaded(Request request, Drawable d) {
		storeIfAbsent(request, d);
		if (handler != null) handler.sendEmptyMessage(0);
		synchronized (pendingTiles) {
			pendingTiles.remove(request.getTileId());
		}
	}

	/**
	 * Unlike onTileLoaded, this overwrites any cached entry, and it clears the in-flight mark
	 * before storing.
	 */
	@Override
	public void onTileReceived(Request request, Drawable d) {
		synchronized (pendingTiles) {
			pendingTiles.remove(request.getTileId());
		}
		storeTile(request, d);
		if (handler != null) handler.sendEmptyMessage(0);
	}

	@Override
	public void onTileFailed(Request request) {
		synchronized (pendingTiles) {
			pendingTiles.remove(request.getTileId());
		}
		// An expired request that fails still puts its id in the pending set, so getTile returns
		// null for it until clearCache runs.
		if (request instanceof ExpirableTileRequest && ((ExpirableTileRequest)request).isExpired()) {
			tileCache.markPending(request.getTileId());
		}
		if (handler != null) handler.sendEmptyMessage(1);
	}

	@Override
	public void clearCache() {
		tileCache.clear2();
	}

	/**
	 * Each loader is detached while holding its own monitor, and the in-flight map is emptied
	 * afterwards, so a callback that arrives later removes nothing.
	 */
	@Override
    public void shutdown() {
		synchronized (baseLoader) { baseLoader.detach(); }
		synchronized (topoLoader) { topoLoader.detach(); }
		synchronized (chartLoader) { chartLoader.detach(); }
		clearPending();
    }

    @Override
	public void resizeCache(int size) {
        tileCache.resize(size);
    }

    /**
     * Returns a real cached drawable at once. On a miss, or when the entry is a placeholder that
     * BitmapHolder.isHolder accepts, it queues a request at most once and returns that entry,
     * which may be null.
     */
    @Override
    public Drawable getTile(TileId tileId) {
		// Ids marked expired are never served or requested again until clear2 empties the pending
		// set.
		if (tileCache.isPending(tileId)) {
			return null;
		}

		// check the cache
		Drawable d = tileCache.getTile(tileId);

		if (d != null && !BitmapHolder.isHolder(d)) {
			return d;
		}
		boolean requested;
		synchronized (pendingTiles) {
			requested = pendingTiles.containsKey(tileId);
		}
		if (!requested) {
			// When disabled, no new requests are made, but cached tiles are still returned above.
			if (!enabled) return null;
			Request request;
			// This choice of loader has to match the enqueue branch below; otherwise the request
			// would name one loader and be queued on another.
			synchronized (loaders) {
				Loader[] loads = new Loader[1];
				if (tileId instanceof TileKey){
					loads[0] = baseLoader;
					request = new ExpirableTileRequest(tileId, loads, this);
				} else if (tileId instanceof ZoomTileKey) {
					if (((ZoomTileKey) tileId).getLayer() == 1) {
						loads[0] = chartLoader;
					} else {
						loads[0] = topoLoader;
					}
					request = new Request(tileId, loads,this);
				} else {
					loads[0] = topoLoader;
					request = new Request(tileId, loads,this);
				}
			}
			// Checked again under the lock because another thread may have added the same id since
			// the first check; only the thread that inserts the entry goes on to enqueue.
			synchronized (pendingTiles) {
				if (!pendingTiles.containsKey(tileId)) {
					pendingTiles.put(tileId, request);
				} else {
					return null;
				}
			}
			if (tileId instanceof TileKey){
				baseLoader.enqueue(request);
			} else if (tileId instanceof ZoomTileKey) {

				if (((ZoomTileKey) tileId).getLayer() == 1) {
					chartLoader.enqueue(request);
				} else {
					topoLoader.enqueue(request);
				}

			} else {
				topoLoader.enqueue(request);
			}
		}
		// For a tile that is already in flight or was just queued, this is the placeholder or null
		// found in the cache.
		return d;
    }

	@Override
	public int getMinZoom() {
		synchronized (baseLoader) {
            // Clamps the file layer's minimum to 0 or more, so a level of -2 gives 0.
            return baseLoader.getMinZoomLevel() > 0 ? baseLoader.getMinZoomLevel() : 0;
        }
	}

	@Override
	public int getMaxZoom() {
		synchronized (baseLoader) {
			// Caps the maximum at 22, the top zoom of the topo source; a level of 25 gives 22.
			return (baseLoader.getMaxZoomLevel() < 22) ? baseLoader.getMaxZoomLevel() : 22;
        }
	}

    /**
     * An expired request is not cached; its id is marked pending instead. A null drawable or an id
     * that is already cached leaves the cache unchanged.
     */
    @Override
    protected void storeIfAbsent(Request request, Drawable d) {
		if (request instanceof ExpirableTileRequest && ((ExpirableTileRequest)request).isExpired()) {
			tileCache.markPending(request.getTileId());
        } else {
            TileId tileId = request.getTileId();
            if (d != null && !tileCache.containsTile(tileId))
                tileCache.putTile(tileId, d);
        }
    }

	/**
	 * Same expired rule as storeIfAbsent, but a non-null drawable always replaces whatever is
	 * cached under the id.
	 */
	@Override
	protected void storeTile(Request request, Drawable d) {
		if (request instanceof ExpirableTileRequest && ((ExpirableTileRequest)request).isExpired()) {
			tileCache.markPending(request.getTileId());
		} else {
			TileId tileId = request.getTileId();
			if (d != null)
				tileCache.putTile(tileId, d);
		}
	}

    @Override
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

	@Override
	public void onZoomChanged(int oldZoom, int newZoom, Rect rectBounds) {

		if (oldZoom == newZoom) {
            return;
        }
		long start = System.currentTimeMillis();
		int mapSize = getRenderer().getLevelCount();
		// Half the map size at the old zoom; shifting the bounds by it moves the tile lookup to
		// the tile centres.
		int tileSize = TileMath.mapSize(oldZoom) >> 1;
		// offset rect by half the tile size to compute zoomed in tiles correctly
		Rect copy = new Rect(rectBounds);
		copy.offset(tileSize, tileSize);

		// A decrease in zoom picks ZoomInRenderer and an increase picks ZoomOutRenderer; both use
		// newZoom as the base zoom.
		TileRenderer renderer = (oldZoom > newZoom) ? new ZoomInRenderer(newZoom)
			: new ZoomOutRenderer(newZoom);

		// draw never touches the canvas, so null is enough; passing oldZoom makes the shift the
		// size of the zoom step.
		renderer.draw(null, oldZoom, mapSize, copy);

		long end = System.currentTimeMillis();
	}

	public boolean isPending(TileId tileId) {
		return tileCache.isPending(tileId);
	}

	public int getCacheCapacity() {
		return tileCache.getCapacity();
	}

	/**
	 * Only controls whether getTile starts new loads; requests already queued still complete.
	 */
	public void setEnabled(boolean b) {
		this.enabled = b;
	}

	/**
	 * Forgets in-flight requests, so a later getTile for the same ids queues them again.
	 */
	public void clearPending() {
		synchronized (pendingTiles) {
            pendingTiles.clear();
        }

	}
}
