/*
 * ThreadLocalFactory implementation whose thread-locals are backed by java.lang.ThreadLocal and
 * filled lazily from the creator.
 */
package net.dorroria.map3d.util.threads;

import net.dorroria.map3d.util.ScratchPool;

public class JavaThreadLocalFactory extends ThreadLocalFactory {
	
	public <T> ThreadLocal<T> createThreadLocal(ScratchPool.PooledObjectCreator<T> objectCreator) {
		return new JavaThreadLocal<T>(objectCreator);
	}
}
