package net.dorroria.ccps.cache;

import java.util.Date;
import java.util.Set;

/**
 * Generic cache class with behaviour that is common to all caches. When a call to put() or
 * clear() is made, the cache is updated and the call is passed to the next lower (progressively
 * "mirror" the state of the lower caches), and when a call to get() is made, first the cache
 * is checked, and if nothing is found, the call propagates downward until an acceptable result
 * is returned or until the call would exit the scope of what this Cache would store.
 * @param <V> Type of the objects being stored.
 */
public abstract class AbstractCache<V> implements Cache<V> {

    /**
     * Raw type, so it can hold either a Cache<V> or a converted Cache<T>.
     */
    protected Cache subCache;
    private Converter converter;
    protected Boolean enabled = true;

    @Override
    public void setSubCache(Cache<V> subCache) {
        // Set only once. A second call throws, even with the same cache.
        if (this.subCache != null) {
            throw new IllegalStateException("SubCache can only be set once.");
        }

        this.subCache = subCache;
        // A null converter means sub-cache values pass through unchanged.
        converter = null;
    }

    @Override
    public <T> void setSubCache(Cache<T> subCache, Converter<V, T> converter) {
        if (this.subCache != null) {
            throw new IllegalStateException("SubCache can only be set once.");
        }

        if (converter == null) {
            throw new IllegalArgumentException("Converter cannot be null");
        }

        this.subCache = subCache;
        this.converter = converter;
    }

    @Override
    public void clear() {
        if (subCache != null) {
            subCache.clear();
        }
    }

    /**
     * This base class stores nothing itself: it returns the sub-cache's result, or null if there
     * is no sub-cache. convertForward also receives null when the sub-cache misses.
     */
    @Override
    public V get(String key) {


        if (subCache != null) {
            if (converter != null) {
                return (V)converter.convertForward(subCache.get(key));
            } else {
                return (V)subCache.get(key);
            }
        }

        return null;
    }

    @Override
    public void put(String key, V value) {
        put(key, value, true);
    }

    protected void put(String key, V value, boolean putInSubCache) {
        // Date(Long.MAX_VALUE) stands for no expiry.
        put(key, value, new Date(Long.MAX_VALUE), putInSubCache);
    }

    @Override
    public void put(String key, V value, Date expiry) {
        // A disabled cache neither stores the value nor passes it down to the sub-cache.
        if (enabled) {
            put(key, value, expiry, true);
        }
    }

    protected void put(String key, V value, Date expiry, boolean putInSubCache) {
        if (enabled) {
            put(new CacheObject<>(key, value, expiry), putInSubCache);
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void put(CacheObject<V> cacheObject) {
        put(cacheObject, true);
    }

    protected void put(CacheObject<V> cacheObject, boolean putInSubCache) {
        if (enabled) {
            // A null value acts as a removal: clear(key) drops the key here and in the sub-cache.
            if (cacheObject.getValue() == null) {
                clear(cacheObject.getKey());
            } else {
                _put(cacheObject);
            }

            if (putInSubCache && subCache != null) {
                subCache.put(cacheObject);
            }
        }
    }

    @Override
    public void clear(String key) {
        if (subCache != null) {
            subCache.clear(key);
        }
    }

    /**
     * With a converter, each object is converted V to T and put one at a time, keeping its expiry.
     * Without one, the whole set goes down in a single call.
     */
    public void push(Set<CacheObject<V>> toPush) {
        if (subCache != null) {
            if (converter != null) {
                for (CacheObject<V> cacheObject : toPush) {

                    subCache.put(cacheObject.getKey(), converter.convertBackward(cacheObject.getValue()), cacheObject.getExpiry());
                }
            } else {
                subCache.put(toPush);
            }
        }
    }

    /**
     * Affects only this cache; sub-caches keep their own setting.
     */
    @Override
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void visit(Cache.Visitor<V> visitor) {

        if (subCache != null) {
            subCache.visit(visitor);
        }
    }

    /**
     * Does the part of put() that is specific to the implementation of the Cache.
     * @param cacheObject
     */
    protected abstract void _put(CacheObject<V> cacheObject);
}
