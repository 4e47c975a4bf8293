package net.dorroria.ccps.db.pool;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteDatabase;

/**
 * Hands out database connections by file path and closes them when they are released.
 */
public interface SQLiteDatabasePool {

	/**
	 * Closing the returned database gives it back to the pool; the connection stays open until
	 * the path is released.
	 */
	SQLiteDatabase getPooledDatabase(String path, boolean largeBlobSupport) throws SQLException;

	void releasePooledDatabase(String path);

	void releaseAllPooledDatabases();
}
