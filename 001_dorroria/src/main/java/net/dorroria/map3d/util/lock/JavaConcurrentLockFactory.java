/*
 * Lock factory where each lock wraps its own ReentrantLock, so the owning thread may lock again
 * but must unlock as many times.
 */
package net.dorroria.map3d.util.lock;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Locks backed by java.util.concurrent ReentrantLock.
 */
public class JavaConcurrentLockFactory extends LockFactory {

	@Override
	protected Lock _createLock() {
		final ReentrantLock lock = new ReentrantLock();
		return new Lock() {
			@Override
			public void lock() {
				lock.lock();
			}

			@Override
			public void unlock() {
				// ReentrantLock throws IllegalMonitorStateException when the calling thread does
				// not hold it.
				lock.unlock();
			}
		};
	}
}
