package config;

/**
 * Resources and cache settings of the map; CacheMode names a tile source's caching.
 */
public interface CacheConfig {
	/** Pixels per dp. */
	float getDensity();

	/**
	 * valueOf and name() use these lowercase spellings.
	 */
	enum CacheMode {
		unknown, offline_mode
	}
}
