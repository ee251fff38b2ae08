package cache;

/**
 * Marks the tile caches.
 */
public interface Cache {
}
