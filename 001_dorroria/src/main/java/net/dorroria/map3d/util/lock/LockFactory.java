/*
 * Creates locks through a pluggable static implementation held in IMPL.
 */
package net.dorroria.map3d.util.lock;

public abstract class LockFactory {
	public static LockFactory IMPL = null;
	
	public static Lock createLock() {
		// Without IMPL set, returns a lock whose calls do nothing.
		if (IMPL == null) {
			return new Lock() {
				@Override
				public void unlock() { }
				@Override
				public void lock() { }
			};
			
		} else {
			return IMPL._createLock();
		}
	}
	
	protected abstract Lock _createLock();
}
