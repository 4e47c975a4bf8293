package net.dorroria.map3d.caching;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map holding at most capacity entries; adding one more drops the least recently used entry.
 * Not synchronized.
 */
public class LRUCapacityCache<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;
    private final int capacity;

    public LRUCapacityCache(int capacity) {
        super(16, 0.75f, true);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > capacity;
    }

    public void removeAll(Collection<K> keys) {
        keySet().removeAll(keys);
    }
}
