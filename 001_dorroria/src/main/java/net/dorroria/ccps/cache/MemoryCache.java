/*
 * Keeps cache entries in a HashMap keyed by string, guarded by one fair read-write lock, on top of
 * AbstractPurgingCache. A read that misses here falls back to the parent's get and stores any
 * value it finds back locally. Each hit or store touches the entry. purge first drops expired
 * entries, then picks those with the smallest touched value and hands them to push, which here
 * removes them from the map. valueToObject and objectToValue convert between stored objects and
 * values and are identity by default.
 */
package net.dorroria.ccps.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

/**
 * An in-memory cache, with cascading support.
 */
public class MemoryCache<V> extends AbstractPurgingCache<V> {

    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Guarded by RWL: reads take the read lock, and every change takes the write lock.
     */
    private final Map<String, MemoryCacheObject> MEMORY_CACHE = new HashMap<String, MemoryCacheObject>();
    /**
     * Fair mode grants the lock to waiting threads roughly in arrival order, so a writer is not
     * starved by a steady stream of readers.
     */
    final ReentrantReadWriteLock RWL = new ReentrantReadWriteLock(true);

    public MemoryCache(int purgeLimit, int purgePercentage) {
        super("Memory", purgeLimit, purgePercentage);
    }

    public void put(CacheObject<V> cacheObject) {
        super.put(cacheObject);
    }

    public void put(Set<CacheObject<V>> cacheObjects) {
        for (CacheObject<V> cacheObject : cacheObjects) {
            put(cacheObject);
        }
    }

    @Override
    protected void _put(CacheObject<V> cacheObject) {
        // Reuses any existing entry for the key instead of replacing it, then updates value,
        // expiry and touch time together under the write lock, so readers holding the read lock do
        // not see a partly updated entry.
        Lock lock = RWL.writeLock();
        try {
            lock.lock();
            MemoryCacheObject memoryCacheObject = MEMORY_CACHE.get(cacheObject.getKey());
            if (memoryCacheObject == null) {
                memoryCacheObject = new MemoryCacheObject();
                MEMORY_CACHE.put(cacheObject.getKey(), memoryCacheObject);
            }
            memoryCacheObject.setValue(valueToObject(cacheObject.getValue()));
            memoryCacheObject.setExpiry(cacheObject.getExpiry());
            memoryCacheObject.touch();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Hook for subclasses to change the stored form; objectToValue must undo whatever it does.
     */
    protected Object valueToObject(V value) {
        return value;
    }

    @Override
    public void clear() {
        Lock lock = RWL.writeLock();
        try {
            lock.lock();
            MEMORY_CACHE.clear();
        } finally {
            lock.unlock();
        }
        super.clear();
    }

    @Override
    public void clear(String key) {
        Lock lock = RWL.writeLock();
        try {
            lock.lock();
            MEMORY_CACHE.remove(key);
        } finally {
            lock.unlock();
        }
        super.clear(key);
    }

    public V get(String key) {
        V result = null;
        Lock lock = RWL.readLock();
        try {
            lock.lock();
            MemoryCacheObject memoryCacheObject = MEMORY_CACHE.get(key);
            result = memoryCacheObject != null && memoryCacheObject.getValue() != null ? objectToValue(memoryCacheObject.getValue()) : null;
            if (result != null) {
                memoryCacheObject.touch();
            }
        } finally {
            lock.unlock();
        }
        // On a miss, the parent's get is consulted after the read lock is released, and a found
        // value is stored back here through the three-argument put.
        if (result == null) {
            result = super.get(key);
            if (result != null) {
                put(key, result, false);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    protected V objectToValue(Object obj) {
        return (V) obj;
    }

    @Override
    protected void purgeAll() {
        clear();
    }

    @Override
    protected void purge(int numberToPurge) {
        LOG.debug(MemoryCache.class, "purge:" + numberToPurge);
        Date now = new Date();
        Set<String> toDelete = new HashSet<String>();
        Lock lock = RWL.readLock();
        try {
            lock.lock();
            for (Map.Entry<String, MemoryCacheObject> entry : MEMORY_CACHE.entrySet()) {
                if (entry.getValue().getExpiry().before(now)) {
                    toDelete.add(entry.getKey());
                }
            }
        } finally {
            lock.unlock();
        }
        // Expired keys are removed only after the read lock is released. clear takes the write
        // lock, and a thread holding the read lock of a ReentrantReadWriteLock cannot take the
        // write lock.
        for (String key : toDelete) {
            clear(key);
        }
        // Expired removals count toward the target. Example: numberToPurge 10 with 3 expired keys
        // leaves 7 entries to push, chosen by smallest touched value.
        numberToPurge -= toDelete.size();
        Set<CacheObject<V>> toPushCacheObjects = null;
        if (numberToPurge > 0) {
            toPushCacheObjects = new HashSet<CacheObject<V>>();
            ArrayList<Map.Entry<String, MemoryCacheObject>> memoryCacheObjects = null;
            lock = RWL.readLock();
            try {
                lock.lock();
                // Entries are copied under the read lock and sorted after release, so the sort
                // does not hold up writers.
                memoryCacheObjects = new ArrayList<Map.Entry<String, MemoryCacheObject>>(MEMORY_CACHE.entrySet());
            } finally {
                lock.unlock();
            }
            Collections.sort(memoryCacheObjects, new Comparator<Map.Entry<String, MemoryCacheObject>>() {
                @Override
                public int compare(Map.Entry<String, MemoryCacheObject> o1, Map.Entry<String, MemoryCacheObject> o2) {
                    return Long.compare(o1.getValue().getTouched(), o2.getValue().getTouched());
                }

            });
            for (Map.Entry<String, MemoryCacheObject> memoryCacheObject : memoryCacheObjects) {
                if (toPushCacheObjects.size() >= numberToPurge) {
                    break;
                }
                toPushCacheObjects.add(new CacheObject<V>(memoryCacheObject.getKey(), objectToValue(memoryCacheObject.getValue().getValue()), memoryCacheObject.getValue().getExpiry()));
            }
        }
        if (toPushCacheObjects != null && toPushCacheObjects.size() > 0) {
            push(toPushCacheObjects);
        }
    }

    @Override
    public void push(Set<CacheObject<V>> toPush) {
        Lock lock = RWL.writeLock();
        try {
            lock.lock();
            for (CacheObject<V> cacheObject : toPush) {
                String key = cacheObject.getKey();
                MEMORY_CACHE.remove(key);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected int getSize() {
        Lock lock = RWL.readLock();
        try {
            lock.lock();
            return MEMORY_CACHE.size();
        } finally {
            lock.unlock();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void visit(Visitor<V> visitor) {
        // The visitor runs while the read lock is held, so a visitor that calls clear or push on
        // this cache blocks, since both need the write lock.
        Lock lock = RWL.readLock();
        try {
            lock.lock();
            for (Map.Entry<String, MemoryCacheObject> entry : MEMORY_CACHE.entrySet()) {
                visitor.visitEntry(entry.getKey(), objectToValue(entry.getValue().getValue()));
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected PurgeTask<V> getPurgeTask() {
        // A random UUID in the id keeps each task's name distinct.
        return new MemoryPurgeTask("MemoryCache PurgeTask : " + UUID.randomUUID().toString(), 1000L, this);
    }

    public static class MemoryPurgeTask<V> extends PurgeTask<V> {

        public MemoryPurgeTask(String id, long period, AbstractPurgingCache<V> cache) {
            super(id, period, cache);
        }

        @Override
        int getMaxBackgroundCount() {
            return 10;
        }

    }

}
