/*
 * Static holder for the active thread-local factory; getInstance returns IMPL, which is null until
 * assigned, for example to a JavaThreadLocalFactory.
 */
package net.dorroria.map3d.util.threads;

import net.dorroria.map3d.util.ScratchPool;

public abstract class ThreadLocalFactory {
	public static ThreadLocalFactory IMPL;
	
	public static ThreadLocalFactory getInstance() {
		return ThreadLocalFactory.IMPL;
	}
	
	public abstract <T> ThreadLocal<T> createThreadLocal(ScratchPool.PooledObjectCreator<T> objectCreator);
}
