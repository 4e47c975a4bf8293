package net.dorroria.ccps.db.pool;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.db.LockableSQLiteDatabase;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.db.SQLiteDatabaseFactory;
import net.dorroria.ccps.geopackage.GeoPackageManager;

/**
 * Keeps one open connection per database path, shared by every caller (so attached databases
 * and temporary tables are seen by all); the first request's large blob support decides how it is
 * opened. Each caller gets its own LockableSQLiteDatabase, so read/write locks are shared per
 * connection while the hold counts stay per caller; closing it only releases that caller's locks.
 */
public class SQLiteSingleConnectionDatabasePool implements SQLiteDatabasePool {

	private final Map<String, PooledConnection> connections = new HashMap<String, PooledConnection>();

	@Override
	public synchronized SQLiteDatabase getPooledDatabase(String path, boolean largeBlobSupport) throws SQLException {
		PooledConnection pooled = connections.get(path);
		if (pooled == null || !pooled.db.isOpen()) {
			SQLiteDatabase db = SQLiteDatabaseFactory.openOrCreateDatabase(path, largeBlobSupport);
			// GeoPackage work on pooled connections calls SpatiaLite (gpkgAddGeometryColumn, AsGPB...).
			GeoPackageManager.enableSpatialite(db);
			pooled = new PooledConnection(db);
			connections.put(path, pooled);
		}
		return LockableSQLiteDatabase.Factory.proxyDatabase(pooled.shared);
	}

	@Override
	public synchronized void releasePooledDatabase(String path) {
		PooledConnection pooled = connections.remove(path);
		if (pooled != null) {
			pooled.db.close();
		}
	}

	@Override
	public synchronized void releaseAllPooledDatabases() {
		for (PooledConnection pooled : connections.values()) {
			pooled.db.close();
		}
		connections.clear();
	}

	private static class PooledConnection {
		final SQLiteDatabase db;
		/** The connection as handed to callers: everything but close() goes to the connection. */
		final SQLiteDatabase shared;

		PooledConnection(final SQLiteDatabase db) {
			this.db = db;
			this.shared = (SQLiteDatabase) Proxy.newProxyInstance(SQLiteDatabase.class.getClassLoader(),
					new Class<?>[] { SQLiteDatabase.class }, (proxy, method, args) -> {
						if (method.getName().equals("close") && method.getParameterCount() == 0) {
							return null;
						}
						try {
							return method.invoke(db, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					});
		}
	}
}
