/*
 * Cache that keeps nothing. Every write, clear, sub-cache setting and visit is a no-op, get always
 * returns null, and isEnabled reports true whatever setEnabled was given. It can fill a place
 * where a Cache is required without holding any data.
 */
package net.dorroria.ccps.cache;

import java.util.Date;
import java.util.Set;

public class NullCache<V> implements Cache<V> {

	@Override
	public void setSubCache(Cache<V> subCache) {
	}

	@Override
	public <T> void setSubCache(Cache<T> subCache, Converter<V, T> valueConverter) {
	}

	@Override
	public void clear() {
	}

	@Override
	public V get(String key) {
		return null;
	}

	@Override
	public void put(String key, V value) {
	}

	@Override
	public void put(String key, V value, Date expiry) {
	}

	@Override
	public void put(CacheObject<V> cachedObject) {
	}

	@Override
	public void put(Set<CacheObject<V>> cachedObjects) {
	}

	@Override
	public void clear(String key) {
	}

	@Override
	public void setEnabled(Boolean state) {
	}

	@Override
	public void visit(Visitor<V> visitor) {
	}

	@Override
	public boolean isEnabled() {
		return true;
	}
}
