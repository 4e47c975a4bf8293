/*
 * Opens SQLite databases for the factory. It loads the native libraries once, when the class
 * initialises, and then chooses between the SQLite4Java and JDBC implementations.
 */
package net.dorroria.ccps.db;

import java.io.File;

import net.dorroria.ccps.db.sqlite4java.SQLite4JavaDatabase;
import net.dorroria.ccps.util.EnvironmentFactory;

public class JDBCSQLiteDatabaseFactory extends SQLiteDatabaseFactory {
	static {
        EnvironmentFactory.IMPL.loadSqliteDBLibraries();
	}
	
	public static boolean SQLite4JavaDatabaseEnabled = false;

	@Override
	protected SQLiteDatabase _openDatabase(String path, int flags, boolean largeBlobSupport) throws SQLException {
		// A name with no path separator is treated as a file in the conf directory: map.db becomes
		// the absolute path of conf/map.db, and conf is created if it is missing. SQLite4Java is
		// used only when the switch is on and large blob support is requested.
		if (!path.contains("/") && !path.contains("\\")) {
			File databaseFile = _getDatabasePath(path);
			databaseFile.getParentFile().mkdirs();
			path = databaseFile.getAbsolutePath();			
		}
		
		if (SQLite4JavaDatabaseEnabled) {
			if (largeBlobSupport) {
				return new SQLite4JavaDatabase(path, flags);
			}
		}
		
		return new JDBCSQLiteDatabase(path, flags);
	}
	
	@Override
	protected File _getDatabasePath(String dbFileName) {
		return new File("conf", dbFileName);		
	}
}
