package net.dorroria.ccps.gml.navigation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

/**
 *
 * @param <K> The type of the map key.
 * @param <V> The type of the map value.
 */
public class Cache<K, V> {
	protected static final Logger LOG = LoggerFactory.getLogger();
    /**
     * Milliseconds added to the current time on every put or touch. An entry expires once now
     * exceeds put time plus lifespan.
     */
    private long lifespan;
    protected HashMap<K, V> data;
    protected HashMap<K, MutableLong> expiry;
    /**
     * Fair lock: waiting threads take the lock roughly in arrival order.
     */
    private ReadWriteLock rwLock = new ReentrantReadWriteLock(true);

    /**
     *
     * @param lifespan The lifespan of this Cache (in ms).
     */
    public Cache(long lifespan) {
        this.lifespan = lifespan;
        this.data = new HashMap<>();
        this.expiry = new HashMap<>();
    }

    public Set<K> getKeySet() {
        Lock activeLock = rwLock.readLock();
        activeLock.lock();
        try {
            // Copies are returned so callers can iterate without the lock. Entries that have
            // expired but are not yet flushed are still included.
            return new HashSet<>(data.keySet());
        } finally {
            activeLock.unlock();
        }
    }

    public Collection<V> getValues() {
        Lock activeLock = rwLock.readLock();
        activeLock.lock();
        try {
            return new ArrayList<>(data.values());
        } finally {
            activeLock.unlock();
        }
    }

    /**
     * Caller must hold a lock. A missing expiry returns 0, which counts as already expired.
     */
    private long getExpiry(K key) {
        try {
            MutableLong ml = expiry.get(key);
            if (ml != null) {
                return ml.getVal();
            }
            LOG.debug(Cache.class,"Expiry value is null for key "+key.toString());
        } catch (RuntimeException e) {
        	LOG.warn(Cache.class,"Unable to get expiry value.",e);
        }
        return 0L;
    }

    /**
     *
     * @param key The map key (can be null).
     * @return The map value (can be null).
     */
    public V get(K key) {
        Lock activeLock = rwLock.readLock();
        activeLock.lock();
        try {
            if (!expiry.containsKey(key)) {
                return null; 
            }
            long now = System.currentTimeMillis();
            long exp = getExpiry(key);
            if (now > exp) {
                // A read lock cannot be upgraded to a write lock, so it is released first. The
                // finally block releases whichever lock activeLock now refers to.
                activeLock.unlock();
                activeLock = rwLock.writeLock();
                activeLock.lock();
                expiry.remove(key);
                cleanUp(key, data.remove(key));
                return null;
            }
            return data.get(key);
        } finally {
            activeLock.unlock();
        }
    }

    /**
     *
     * @param key
     * @return True if the requested key is found, false otherwise.
     */
    public boolean containsKey(K key) {
        return this.containsKey(key, true);
    }

    /**
     * 
     * @param key
     * @param ignoreNulls If this is false, then the value can be null. If it is
     * true and this method returns true, then the value cannot be null
     */
    public boolean containsKey(K key, boolean ignoreNulls) {
        V value = this.get(key);
        // Only with ignoreNulls false does a key stored with a null value count as present. An
        // expired key was already removed by get.
        if (value == null && !ignoreNulls) {
            return this.data.containsKey(key);
        }
        return value != null;
    }

    /**
     * Inserts a value into this map with the supplied key. If a value already
     * exists in the map for the provided key, this call replaces the value
     * with the provided value.
     *
     * @param key The map key (can be null).
     * @param value The map value (can be null).
     * @return The previous value, or null if there was no previous value.
     */
    public V put(K key, V value) {
        // Expired entries are removed only before put, putAll and touch, and in get for the
        // requested key. No timer runs.
        this.flush();
        this.rwLock.writeLock().lock();
        try {
            return _put(key, value);
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     *
     * @param map The map to insert into this Cache.
     */
    public void putAll(Map<K, V> map) {
        this.flush();
        this.rwLock.writeLock().lock();
        try {
            if (map == null || map.isEmpty()) {
                return;
            }
            Map.Entry<K, V> entry;
            for (Iterator<Map.Entry<K, V>> it = map.entrySet().iterator(); it.hasNext();) {
                entry = it.next();
                this._put(entry.getKey(), entry.getValue());
            }
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * Caller must hold the write lock. Putting an existing key restarts its lifespan and reuses
     * its MutableLong.
     */
    private V _put(K key, V value) {
        long exp = System.currentTimeMillis() + this.lifespan;
        MutableLong ml = expiry.get(key);
        if (ml != null) {
            ml.val = exp;
        } else {
            expiry.put(key, new MutableLong(exp));
        }
        return this.data.put(key, value);
    }

    /**
     * Only extends keys already present; an absent key is not added.
     */
    public void touch(K key) {
        this.flush();
        this.rwLock.readLock().lock();
        try {
            MutableLong ml = expiry.get(key);
            if (ml != null) {
                ml.val = System.currentTimeMillis() + this.lifespan;
            }
        } finally {
            this.rwLock.readLock().unlock();
        }
    }

    /**
     *
     * @param key The map key (can be null).
     * @return The map value (can be null).
     */
    public V remove(K key) {
        this.rwLock.writeLock().lock();
        try {
            V ret = this.data.remove(key);
            expiry.remove(key);
            cleanUp(key, ret);
            return ret;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     *
     * @param keys The keys of all the items to remove.
     */
    public void removeAll(Collection<K> keys) {
        this.rwLock.writeLock().lock();
        try {
            for (K key : keys) {
                expiry.remove(key);
                cleanUp(key, data.remove(key));
            }
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * Expired keys are found under the read lock and removed under the write lock. The read lock
     * is dropped first, since holding it while taking the write lock would block forever.
     */
    private void flush() {
        Lock activeLock = this.rwLock.readLock();
        activeLock.lock();
        try {
            Map.Entry e;
            long time = System.currentTimeMillis();
            List<K> toRemove = new LinkedList<>();
            for (Iterator it = this.expiry.entrySet().iterator(); it.hasNext();) {
                e = (Map.Entry) it.next();
                if (time > ((MutableLong) e.getValue()).getVal()) {
                    toRemove.add((K) e.getKey());
                }
            }
            if (!toRemove.isEmpty()) {
                activeLock.unlock();
                activeLock = this.rwLock.writeLock();
                activeLock.lock();
                for (K key : toRemove) {
                    expiry.remove(key);
                    cleanUp(key, data.remove(key));
                }
            }
        } finally {
            activeLock.unlock();
        }
    }

    /**
     * Clears this map, removing all data and expiry pairs. The cleanup method
     * is called on each entry removed
     */
    public void purge() {
        this.rwLock.writeLock().lock();
        try {
            K key;
            // Iterates over a copy because removing from data inside the loop would break an
            // iterator over data itself.
            Map<K, V> clonedData = new HashMap<>(data);
            for (Iterator<K> it = clonedData.keySet().iterator(); it.hasNext();) {
                key = it.next();
                expiry.remove(key);
                cleanUp(key, data.remove(key));
            }
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    public void purge(K key) {
        this.rwLock.writeLock().lock();
        try {
            expiry.remove(key);
            cleanUp(key, data.remove(key));
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * Implement this method to cleanup data when it is removed, either manually
     * or via timeout. The key and value may be null depending on the method
     * calling this one.
     *
     * @param removedKey The key for the removed item.
     * @param removed The value of the removed item.
     */
    protected void cleanUp(K removedKey, V removed){
        //implement in subclass 
    }

    protected Lock getReadLock() {
        return this.rwLock.readLock();
    }

    protected Lock getWriteLock() {
        return this.rwLock.writeLock();
    }

    /**
     * Mutable so a re-put or touch updates the expiry in place.
     */
    protected class MutableLong {
        private long val;

        private MutableLong(long val) {
            this.val = val;
        }

        /**
         * @return the val
         */
        public long getVal() {
            return val;
        }

        @Override
        public String toString() {
            return Long.toString(this.val);
        }
    }

    /**
     * Will display the concatenated toString of the data Map and expiry Map.
     * It is not recommended that this Method be part of any production code
     * since the underlying data could be quite large.
     *
     */
    @Override
    public String toString() {
        Lock activeLock = rwLock.readLock();
        activeLock.lock();
        StringBuilder sb = new StringBuilder("");
        try {
            sb.append("Data Map: ");
            sb.append(data != null && !data.isEmpty() ? data.toString() : "[no data]");
            sb.append(", ");
            sb.append("Expiry Map: ");
            sb.append(expiry != null && !expiry.isEmpty() ? expiry.toString() : "[no expiry data]");
        } catch (Throwable e) {
            // no-op, as we don't want the toString operation to ever throw
        } finally {
            activeLock.unlock();
        }

        return sb.toString();
    }
}
