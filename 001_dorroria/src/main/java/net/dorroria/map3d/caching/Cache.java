/*
 * Minimal key/value cache contract: get, put, remove and clear.
 */
package net.dorroria.map3d.caching;

public interface Cache<K, V> {

    public V get(K key);
    public void put(K key, V value);
    public V remove(K key);
    public void clear();
}
