/*
 * Reuses objects: obtain takes a pooled object or asks the creator for a new one, and release
 * keeps returned objects for later obtains.
 */
package net.dorroria.map3d.util;

import java.util.ArrayDeque;
import java.util.Queue;

public class ScratchPool<T> {
	private PooledObjectCreator<T> objectCreator;
	private int maxPoolSize;
	private Queue<T> objects = new ArrayDeque<T>();

	public ScratchPool(int maxPoolSize, PooledObjectCreator<T> objectCreator) {
		this.maxPoolSize = maxPoolSize;
		this.objectCreator = objectCreator;
	}

	public T obtain() {
		T obj = objects.poll();
		if (obj == null)
			obj = objectCreator.create();
		return obj;
	}
	
	public void release(T obj) {
		// Once maxPoolSize objects are held, further releases are dropped.
		if (objects.size() < maxPoolSize)
			objects.offer(obj);
	}

	public interface PooledObjectCreator<T> {
		public T create();
	}
}
