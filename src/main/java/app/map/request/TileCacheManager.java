/*
 * Wraps a single TileCache behind one lock, together with a set of tile ids that the provider must
 * not serve. Evicted entries are returned to the BitmapPool. prefill fills the cache with
 * placeholder bitmaps up to its capacity.
 */
package app.map.request;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import app.core.StorageFile;
import app.map.BitmapPool;

import tiles.BitmapHolder;
import tiles.TileId;

import cache.Cache;

import java.util.HashSet;

/**
 * Controls the allocation of tiles to the tile cache.
 */
public class TileCacheManager implements TileCache.EvictionListener, Cache {

	private static TileCacheManager instance;

	protected TileCache cache;
	/**
	 * Guards both the cache and the pending set; every public accessor except prefill takes it.
	 */
	protected final Object lock = new Object();
    private HashSet<TileId> pending;

    private TileCacheManager(int capacity) {
		this.cache = new TileCache(capacity);
		this.cache.setListener(this);
        pending = new HashSet<>();
	}

	/**
	 * The capacity is used only when the instance is first created; later calls return the
	 * existing instance unchanged.
	 */
	public static synchronized TileCacheManager getInstance(int capacity) {
		if (instance == null) {
			instance = new TileCacheManager(capacity);
		}
		return instance;
	}

	@Override
	public void onEvict(Drawable evicted) {
		// Assumes each entry removed through a TileKey is a BitmapHolder, which holds for the
		// prefill placeholders.
		BitmapPool.getInstance().release((BitmapHolder) evicted);
	}

	/**
	 * Also empties the pending set, which is the only place ids leave it.
	 */
	public void clear2() {
		synchronized (lock) {
			cache.clear();
            pending.clear();
		}
	}

	public boolean containsTile(TileId tileId) {
		synchronized (lock) {
			return cache.containsKey(tileId);
		}
	}

	public boolean isPending(TileId tileId) {
		synchronized (lock) {
            return pending.contains(tileId);
        }
	}

    public void resize(int capacity) {
		synchronized (lock) {
			cache.resize(capacity);
        }
    }

    public void prefill() {
        long c = 0;
		// fill the cache with placeholder bitmaps until it is full
		StorageFile sf = new StorageFile("dummy");
		// Each key gets a new timestamp from c, so every placeholder is a distinct entry and the
		// size grows by one each pass until it equals the capacity; with capacity 0 the loop never
		// runs.
		while (!isFull()) {
            Bitmap bmp = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            BitmapHolder h = new BitmapHolder(bmp);
            putTile(new TileKey(sf, c++, 1, 256, 256, 0, true), h);
		}
    }

    public int getCapacity() {
		synchronized (lock) {
			return cache.getCapacity();
		}
    }

    public Drawable getTile (TileId tId) {
		synchronized (lock) {
			return cache.get(tId);
		}
    }

    public boolean isFull() {
		synchronized (lock) {
			return cache.size() == cache.getCapacity();
		}
    }

    public void putTile(TileId tId, Drawable d) {
		// A null drawable is ignored, so a null value is never stored in the cache.
		if (d == null)
			return;
		synchronized (lock) {
			cache.put(tId,d);
		}
    }

    public void markPending(TileId tileId) {
        synchronized (lock) {
            pending.add(tileId);
        }
    }

}
