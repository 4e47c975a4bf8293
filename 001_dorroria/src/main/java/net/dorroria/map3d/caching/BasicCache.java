/*
 * Keeps key/value pairs for a fixed lifespan in milliseconds of System.currentTimeMillis, with a
 * parallel map holding a mutable expiry time per key. put() and touch() first purge every expired
 * entry, then set the key's expiry to now plus the lifespan. get() evicts only the requested key
 * when it has expired. Every eviction, remove() and clear() passes the dropped value to
 * itemRemoved(), which subclasses can override.
 */
package net.dorroria.map3d.caching;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BasicCache<K, V> implements Cache<K, V> {

    private long lifespan;
    /**
     * put adds to both maps and every removal removes from both, so they hold the same keys.
     */
    protected HashMap<K, V> data;
    protected HashMap<K, MutableLong> expirey;


    public BasicCache(long lifespan) {
        this.lifespan = lifespan;
        this.data = new HashMap<K, V>();
        this.expirey = new HashMap<K, MutableLong>();
    }


    /**
     * Returns 0 when the key has no recorded expiry.
     */
    private long getExpiry(K key) {
        MutableLong ml = expirey.get(key);
        if (ml != null) {
            return ml.getVal();
        }
        else {
            return 0;
        }
    }


    public V get(K key) {
        if (expirey.containsKey(key)) {
            long now = System.currentTimeMillis();
            long exp = getExpiry(key);
            // An entry is valid up to and including its expiry: with lifespan 1000 and a put at
            // 5000, expiry is 6000, so get at 6000 returns the value and get at 6001 evicts it and
            // returns null; a missing key or a stored null also yields null.
            if (now <= exp) {
                return data.get(key);
            }
            else {
                expirey.remove(key);
                itemRemoved(data.remove(key));
            }
        }
        return null;
    }


    public void put(K key, V value) {
        flush();

        long exp = System.currentTimeMillis() + lifespan;
        MutableLong ml = expirey.get(key);
        // An existing key reuses its holder, so only the time is replaced.
        if (ml != null) {
            ml.val = exp;
        }
        else {
            expirey.put(key, new MutableLong(exp));
        }
        data.put(key, value);
    }


    protected void touch(K key) {
        flush();
        // An absent key is not added; only existing expiries are extended.
        MutableLong ml = expirey.get(key);
        if (ml != null) {
            ml.val = System.currentTimeMillis() + lifespan;
        }
    }


    public V remove(K key) {
        V ret = data.remove(key);
        expirey.remove(key);
        // itemRemoved receives null when the key was absent.
        itemRemoved(ret);
        return ret;
    }

    private void flush() {
        long time = System.currentTimeMillis();
        // Keys are collected first and removed after the loop, because removing from the map while
        // iterating its entry set would throw ConcurrentModificationException.
        List<K> toRemove = new LinkedList<K>();

        // Find the list of items to be removed
        for (Map.Entry<K, MutableLong> e : expirey.entrySet()) {
            if (time > e.getValue().val) {
                toRemove.add(e.getKey());
            }
        }

        // If the list is not empty then remove the items
        if (!toRemove.isEmpty()) {
            for (K key : toRemove) {
                expirey.remove(key);
                itemRemoved(data.remove(key));
            }
        }
    }


    protected class MutableLong {
        private long val;

        private MutableLong(long val) {
            this.val = val;
        }

        public long getVal() {
            return val;
        }
    }


    public void clear() {
        expirey.clear();
        for (V item : data.values()) {
            // Each value is handed to itemRemoved before the data map is emptied.
            itemRemoved(item);
        }

        data.clear();
    }

    protected void itemRemoved(V removed) {
        // Override implementation
    }
}
