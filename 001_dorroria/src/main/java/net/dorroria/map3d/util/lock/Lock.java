/*
 * Lock contract with only lock and unlock, created through LockFactory.
 */
package net.dorroria.map3d.util.lock;

public interface Lock {
	public void lock();
	public void unlock();
}
