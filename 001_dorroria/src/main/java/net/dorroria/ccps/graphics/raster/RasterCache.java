package net.dorroria.ccps.graphics.raster;

import net.dorroria.map3d.caching.LRUCapacityCache;

public class RasterCache {

	public static int CACHE_SIZE = 100;

	private static RasterCache instance;

	/**
	 * Capacity comes from CACHE_SIZE once, when the single instance is built; changing CACHE_SIZE
	 * later does not resize this cache.
	 */
	private LRUCapacityCache<RasterCacheKey, Raster> cache = new LRUCapacityCache<RasterCacheKey, Raster>(CACHE_SIZE);

	public static RasterCache getInstance() {
		if (instance == null) {
			instance = new RasterCache();
		}
		return instance;
	}

	private RasterCache() {
	}

	public Raster put(RasterCacheKey key, Raster value) {
		synchronized (cache) {
			return cache.put(key, value);
		}
	}

	public Raster get(RasterCacheKey key) {
		synchronized (cache) {
			return cache.get(key);
		}
	}

	public boolean containsKey(RasterCacheKey key) {
		return cache.containsKey(key);
	}

}
