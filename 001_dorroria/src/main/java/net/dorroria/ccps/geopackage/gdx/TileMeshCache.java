/*
 * Keeps one shared, capacity-bounded LRU cache of tessellated meshes keyed by TileMeshCacheKey,
 * reached through getInstance. put, get and both clear methods lock on the cache object itself.
 * clearCache(String) drops only the entries whose layer name matches.
 */
package net.dorroria.ccps.geopackage.gdx;

import java.util.HashSet;
import java.util.Set;

import net.dorroria.map3d.caching.LRUCapacityCache;
import net.dorroria.map3d.core.tessellation.TessellatedMesh;

public class TileMeshCache {
    /**
     * Read only when the single instance is constructed, so changing it after the first
     * getInstance call does not change the capacity.
     */
    public static int CACHE_SIZE = 10000;

    private static TileMeshCache instance;
    
    private LRUCapacityCache<TileMeshCacheKey, TessellatedMesh> cache = new LRUCapacityCache<>(CACHE_SIZE);
    
    public static TileMeshCache getInstance() {
        if (instance == null) {
            instance = new TileMeshCache();
        }
        return instance;
    }
    
    private TileMeshCache() {
    }

    public TessellatedMesh put(TileMeshCacheKey key, TessellatedMesh value) {
        synchronized (cache) {
            return cache.put(key, value);
        }
    }

    public TessellatedMesh get(TileMeshCacheKey key) {
        synchronized (cache) {
            return cache.get(key);
        }
    }

    public boolean containsKey(TileMeshCacheKey key) {
        return cache.containsKey(key);
    }

    public void clearCache() {
        synchronized (cache) {
            cache.clear();
        }
    }

    public void clearCache(String overlayName) {
        if (overlayName != null) {
            synchronized (cache) {
                // Matching keys are gathered first and removed afterwards, so the key set isn't
                // changed while it is being iterated. The match ignores case, and a null name
                // removes nothing.
                Set<TileMeshCacheKey> keysToRemove = new HashSet<TileMeshCacheKey>();
                for (TileMeshCacheKey key : cache.keySet()) {
                    if (key.getLayerName().equalsIgnoreCase(overlayName)) {
                        keysToRemove.add(key);
                    }
                }
                cache.removeAll(keysToRemove);
            }
        }
    }
}
