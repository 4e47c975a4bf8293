package net.dorroria.ccps.cache;

import java.util.Date;

/**
 * One cache entry on its way into or between caches: key, value and the time it expires.
 */
public class CacheObject<V> {

    private final String key;
    private final V value;
    private final Date expiry;

    public CacheObject(String key, V value, Date expiry) {
        this.key = key;
        this.value = value;
        this.expiry = expiry;
    }

    public String getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    public Date getExpiry() {
        return expiry;
    }
}
