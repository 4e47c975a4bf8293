/*
 * Checks that the pool hands every caller of one path the same connection until that path is
 * released. The test relies on a TEMP table, which only the connection that created it can see, so
 * the table stays visible while the connection is shared and is gone after a release.
 */
package net.dorroria.ccps.db.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.dorroria.ccps.db.JDBCSQLiteDatabaseFactory;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.db.SQLiteDatabaseFactory;
import net.dorroria.ccps.log.Log4JLogger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.util.EnvironmentFactory;
import net.dorroria.ccps.util.JavaGuiEnvironmentFactory;

class SQLiteSingleConnectionDatabasePoolTest {

	@BeforeAll
	static void platform() {
		LoggerFactory.IMPL = new Log4JLogger();
		// The environment and SQLite factories have to be set before the pool opens its first
		// database.
		EnvironmentFactory.IMPL = new JavaGuiEnvironmentFactory();
		SQLiteDatabaseFactory.IMPL = new JDBCSQLiteDatabaseFactory();
	}

	@Test
	void callersShareOneConnectionUntilReleased(@TempDir File dir) throws Exception {
		SQLiteDatabasePool pool = new SQLiteSingleConnectionDatabasePool();
		String path = new File(dir, "pool.gpkg").getAbsolutePath();

		// a TEMP table lives only in the connection that created it
		SQLiteDatabase first = pool.getPooledDatabase(path, false);
		first.execSQL("create temp table t (v integer)");
		first.execSQL("insert into t values (?)", new Object[] { 7 });
		// Closing the handle the pool returned does not end the pooled connection, as the next
		// lookup still finds the temp table.
		first.close();

		// Reading 7 from the temp table shows that this is the same connection that created it.
		SQLiteDatabase second = pool.getPooledDatabase(path, false);
		try (SQLiteCursor cursor = second.rawQuery("select v from t", null)) {
			cursor.moveToNext();
			assertEquals(7, cursor.getInt(0));
		}

		// After the release, the next lookup opens a new connection, which cannot see the temp
		// table, so the query throws SQLException.
		pool.releasePooledDatabase(path);
		SQLiteDatabase reopened = pool.getPooledDatabase(path, false);
		assertThrows(SQLException.class, () -> reopened.rawQuery("select v from t", null));
		// Releases the connection opened by the lookup after the release.
		pool.releaseAllPooledDatabases();
	}
}
