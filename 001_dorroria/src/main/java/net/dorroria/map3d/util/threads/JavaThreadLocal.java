/*
 * Adapts java.lang.ThreadLocal to the project's ThreadLocal interface, creating each thread's
 * value lazily from the given creator.
 */
package net.dorroria.map3d.util.threads;

import net.dorroria.map3d.util.ScratchPool;

public class JavaThreadLocal<T> implements ThreadLocal<T> {
	private java.lang.ThreadLocal<T> threadLocal;
	private ScratchPool.PooledObjectCreator<T> objectCreator;
	
	JavaThreadLocal(ScratchPool.PooledObjectCreator<T> objectCreator) {
		this.threadLocal = new java.lang.ThreadLocal<T>();
		this.objectCreator = objectCreator;
	}
	
	public T get() {
		T obj = threadLocal.get();
		// This branch runs on a thread's first get, after remove, or after set(null).
		if (obj == null) {
			obj = objectCreator.create();
			threadLocal.set(obj);
		}
		return obj;
	}
	
	public void remove() {
		threadLocal.remove();
	}
	
	public void set(T value) {
		threadLocal.set(value);
	}
}
