/*
 * Adds read/write locking to any SQLiteDatabase through a dynamic proxy. The proxy intercepts
 * close and the four lock methods by name and forwards every other call to the wrapped database,
 * rethrowing the target's own exception. Each proxy keeps its own hold counts, but all proxies of
 * the same database instance share one fair ReentrantReadWriteLock through lockMap. Since lock
 * holds belong to a thread, release calls must come from the thread that acquired them. Taking the
 * write lock releases any read holds first, and releasing the last write hold takes them back.
 */
package net.dorroria.ccps.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public interface LockableSQLiteDatabase extends SQLiteDatabase {
	void acquireReadLock();

	void acquireWriteLock();
	
	void releaseReadLock();

	void releaseWriteLock();
	
	public static class Factory {
		@SuppressWarnings("unchecked")
		public static LockableSQLiteDatabase proxyDatabase(final SQLiteDatabase db) {
			return (LockableSQLiteDatabase)Proxy.newProxyInstance(db.getClass().getClassLoader(), 
					new Class[] {LockableSQLiteDatabase.class},
					new InvocationHandler() {						
						// Counts this proxy's read holds. While a write hold exists,
						// acquireReadLock adds none.
						private int readLockCount = 0;
						private int writeLockCount = 0;
						
						@Override
						public Object invoke(Object proxy, Method method, Object[] args)
								throws Throwable {
							// close drops every hold before closing the database, so no lock held
							// through this proxy stays locked.
							if (method.getName().equals("close")) {
								releaseAllLocks();
								db.close();
								return null;
							} else if (method.getName().equals("acquireReadLock")) {
								acquireReadLock();
								return null;
							} else if (method.getName().equals("acquireWriteLock")) {
								acquireWriteLock();
								return null;
							} else if (method.getName().equals("releaseReadLock")) {
								releaseReadLock();
								return null;
							} else if (method.getName().equals("releaseWriteLock")) {
								releaseWriteLock();
								return null;
							} else {
								try {
									// Unwrapping InvocationTargetException lets callers see the
									// database's own exception, such as SQLException, as they
									// would on a direct call.
									return method.invoke(db, args);
								} catch (InvocationTargetException e) {
									throw e.getCause();
								}								
							}
						}
						
						private ReadWriteLock getLock() {
							ReadWriteLock lock = lockMap.get(db);
							
							if (lock == null) {
								synchronized (lockMap) {
									lock = lockMap.get(db);
									
									if (lock == null) {
										lock = new ReentrantReadWriteLock(true);
										lockMap.put(db, lock);
									}
								}
							}
							
							return lock;
						}
						
						private void acquireReadLock() {
							if (writeLockCount == 0) {
								getLock().readLock().lock();
								readLockCount++;
							}
						}
						
						private void acquireWriteLock() {
							if (writeLockCount == 0) {
								// Transition existing read lock to write lock.					
								if (readLockCount > 0) {
									for (int i = 0; i < readLockCount; i++) {
										getLock().readLock().unlock();
									}
								}
								
								getLock().writeLock().lock();
							}
							
							writeLockCount++;
						}
						
						private void releaseReadLock() {
							if (readLockCount > 0) {
								getLock().readLock().unlock();
								readLockCount--;
							}
						}
						
						private void releaseAllLocks() {
							if (writeLockCount > 0) {
								getLock().writeLock().unlock();
								writeLockCount = 0;
							} else {
								// The post-decrement leaves the counter at -1, so it is reset
								// below.
								while (readLockCount-- > 0) {
									getLock().readLock().unlock();
								}
							}
							
							readLockCount = 0;
						}
						
						private void releaseWriteLock() {
							if (writeLockCount == 0) {
								return;
							}
							
							if (writeLockCount == 1) {
								ReadWriteLock lock = getLock();
								if (readLockCount > 0) {
									// Transition write lock to read lock
									for (int i = 0; i < readLockCount; i++) {
										lock.readLock().lock();
									}
								}
								lock.writeLock().unlock();
							}
							
							writeLockCount--;
						}
					});
		}
		
		private static final Map<SQLiteDatabase, ReadWriteLock> lockMap = new HashMap<SQLiteDatabase, ReadWriteLock>(); 
	}
}
