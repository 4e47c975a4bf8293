/*
 * Keeps a single, lazily created registry of named caches. It can clear every registered cache at
 * once and switch caching on or off for all of them. Caches registered later take the current on
 * or off setting when they are added.
 */
package net.dorroria.ccps.cache;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Keeps track of various caches so that they can be refreshed as a whole.
 */
public class CacheManager implements CCPSLoadable {

    private Map<String, Cache<?>> caches = new HashMap<>();
    private boolean cachingEnabled = true;

    private static volatile CacheManager instance;

    @ScriptCallable
    public static CacheManager getInstance() {
        // Double-checked locking: the volatile field lets threads skip the lock once the instance
        // exists, and the second check inside the lock stops two threads from each creating one.
        if (instance == null) {

            // Prevent race conditions if multiple threads are doing getInstance()
            synchronized (CacheManager.class) {
                if (instance == null) {
                    instance = new CacheManager();
                }
            }
        }

        return instance;
    }

    @ScriptCallable
    public void clearAllCaches() {
        for (Cache cache : caches.values()) {
            cache.clear();
        }
    }

    private CacheManager() {
    }

    public void registerCache(String cacheName, Cache<?> cache) {
        // The first cache registered under a name is kept. A later cache with the same name is
        // neither stored nor has its enabled setting changed.
        if (!caches.containsKey(cacheName)) {
            cache.setEnabled(cachingEnabled);
            caches.put(cacheName, cache);
        }
    }

    public void disableCaching() {
        cachingEnabled = false;
        updateCaches();
    }

    public void enableCaching() {
        cachingEnabled = true;
        updateCaches();
    }

    /**
     * Pushes the current setting to each registered cache, so disableCaching followed by
     * enableCaching leaves every cache enabled again.
     */
    private void updateCaches() {
        for (Cache cache : caches.values()) {
            cache.setEnabled(cachingEnabled);
        }
    }
}
