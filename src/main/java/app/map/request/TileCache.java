package app.map.request;

import android.graphics.drawable.Drawable;

import tiles.TileId;

import cache.Cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A LRU cache for tiles.
 */
public class TileCache extends LinkedHashMap<TileId, Drawable> implements Cache {
	// maximum number of elements in the cache
    private int capacity;
	// callback for cache entries
	private EvictionListener listener;

    /**
     * Simple callback for evictions from the cache.
     */
    public interface EvictionListener {
        void onEvict(Drawable evicted);
    }

    /**
     * Constructs a TileCache object.
     *
     * @param capacity the preferred capacity of the cache.
     */
    public TileCache(int capacity) {
        // Access order (third argument true) makes iteration run from least to most recently used,
        // so the first key is always the eviction candidate; two extra slots keep the table from
        // rehashing before removeEldestEntry trims it.
        super(capacity + 2, 0.95f, true);
        this.capacity = capacity;
    }

    /**
     * Callback on eviction.
     *
     * @param listener the listener to notify when elements are removed.
     */
	public void setListener (EvictionListener listener) {
		this.listener = listener;
	}

    /**
     * Returns the listener invoked on evictions.
     *
     * @return the current listener.
     */
	public EvictionListener getListener () {
		return listener;
	}

    /**
     * Removes the given element from the cache. If a listener is set
     * and the key is a TileKey, the listener will be notified.
     *
     * @param key the key of the object to remove.
     * @return the removed object.
     */
	@Override
    public Drawable remove(Object key) {
	    Drawable d =  super.remove(key);
		// Only TileKey entries reach the listener; other key types are dropped from the map
		// without a callback, so their drawables are not handed back.
		if (getListener() != null && key instanceof TileKey)
			getListener().onEvict(d);
		return d;
	}

    /**
     * Resizes the cache (discards entries if the new capacity is
     * smaller than the current capacity).
     *
     * @param capacity the new size of the cache.
     */
    public void resize(int capacity) {
        if (capacity != this.capacity) {
            while (size() > capacity) {
                // With access order the first key is the least recently used entry, so shrinking
                // discards the stalest tiles first.
                Object o = keySet().iterator().next();
                remove(o);
            }
            this.capacity = capacity;
        }
    }

    public int getCapacity() {
        return capacity;
    }

    /**
     * Removes all objects from the cache, passing each one through
     * {@link #remove(Object)} so the listener can release it.
     */
	@Override
    public void clear () {
        // release all bitmaps from cache tiles
        while (!isEmpty()) remove(keySet().iterator().next());
        // The loop has already emptied the map; this only resets LinkedHashMap state.
        super.clear();
    }

	/**
	 * Runs after every put; removing here instead of returning true sends the eviction through
	 * remove, so the listener sees it. With capacity 3, the fourth put brings size to 4 and drops
	 * the eldest.
	 */
	@Override
    protected boolean removeEldestEntry(Map.Entry<TileId, Drawable> eldest) {
        // make room for one additional drawable
        if (size() > capacity)
            remove(eldest.getKey());
        // let remove handle deallocation
        return false;
    }

}
