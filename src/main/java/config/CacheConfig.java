package config;

/**
 * Resources and cache settings of the map; CacheMode names a tile source's caching.
 */
public interface CacheConfig {
	enum CacheMode {
		unknown, offline_mode
	}
}
