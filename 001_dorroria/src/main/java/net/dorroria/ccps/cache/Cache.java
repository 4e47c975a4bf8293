package net.dorroria.ccps.cache;

import java.util.Date;
import java.util.Set;

/**
 * Generic caching interface.
 */
public interface Cache<V> {

    /**
     * Sets a sub-cache. Caches can be stacked vertically to allow for multiple types of cache at the same time.
     * The returned query results must be of the same type as this Cache.
     * @param subCache The sub-cache.
     */
    void setSubCache(Cache<V> subCache);

    /**
     * Sets a sub-cache, where the result of the lookup is converted to the sub-cache's type.
     * @param subCache The sub-cache which must return results of type T.
     * @param converter A converter that converts objects of type T to V.
     * @param <T> The type of the sub-cache's query results.
     */
    <T> void setSubCache(Cache<T> subCache, Converter<V, T> converter);

    /**
     * Removes all objects from this cache, also passing on the clear command to the sub-cache, if any.
     */
    void clear();

    /**
     * Gets the object with the specified key in the cache, of specified type.
     * @param key The key of the object. Should consist of all the parameters that could affect what is returned.
     * @return The object in the cache.
     */
    V get(String key);

    /**
     * Adds an object to the cache, with no expire time.
     * @param key A string that leads to the stored object.
     * @param value The object to be stored.
     */
    void put(String key, V value);

    /**
     * Adds an object to the cache, removing it after the expiry time
     * @param key A string that leads to the stored object.
     * @param value The object to be stored.
     * @param expiry Indicates when the object should expire.
     */
    void put(String key, V value, Date expiry);

    /**
     * Adds an object to the cache which may or may not have an expiry.
     * @param cacheObject The object to be stored.
     */
    void put(CacheObject<V> cacheObject);

    /**
     * Tell all sub-caches to store the specified objects (if the objects are set to expire, the
     * caches should use delete them appropriately, not just store the given objects).
     * @param cacheObjects A set of the CacheObjects to store.
     */
    public void put(Set<CacheObject<V>> cacheObjects);

    /**
     * Removes a single object from the cache.
     * @param key The key of the object to be removed.
     */
    void clear (String key);

    /**
     * Sets the caching of this Cache object (and potentially its subcaches) to enabled or
     * disabled. If disabled, nothing will be cached.
     * @param enabled True if caching should be enabled (default is enabled).
     */
    void setEnabled(Boolean enabled);

    /**
     * Whether this cache is enabled (only applies to this cache, subcaches could potentially
     * be enabled even if this one isn't).
     * @return True if caching is enabled.
     */
    boolean isEnabled();

    /**
     * One routine can walk any cache type through visit(). In AbstractCache, visit only forwards
     * to the sub-cache, so a subclass must visit its own entries for the visitor to see them.
     */
    interface Visitor<V> {

        /**
         * For each entry in the cache, does something which only needs to be implemented once,
         * instead of having a separate case specifically designed for every kind of cache.
         * @param key The key in this entry.
         * @param value The value in this entry.
         */
        void visitEntry(String key, V value);
    }

    /**
     * Visits all entries in this cache.
     * @param visitor The Visitor which will do something for each entry.
     */
    void visit(Visitor<V> visitor);
}
