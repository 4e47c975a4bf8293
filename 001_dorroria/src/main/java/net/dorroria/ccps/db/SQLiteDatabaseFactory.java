/*
 * Static entry point for opening databases. The static methods delegate to the implementation
 * stored in IMPL, which must be assigned before any of them is called, or a NullPointerException
 * follows. openOrCreateDatabase always passes CREATE_IF_NECESSARY as its flags.
 */
package net.dorroria.ccps.db;

import java.io.File;

public abstract class SQLiteDatabaseFactory {
	public static SQLiteDatabaseFactory IMPL = null;

    public static final int OPEN_READWRITE = 0x00000000;
    public static final int OPEN_READONLY = 0x00000001;  
    public static final int CREATE_IF_NECESSARY = 0x10000000;
    public static final int NO_LOCALIZED_COLLATORS = 0x00000010;
	
 	public static SQLiteDatabase openOrCreateDatabase(String path, boolean largeBlobSupport) throws SQLException {
		return openDatabase(path, CREATE_IF_NECESSARY, largeBlobSupport);
	}
 	
 	public static SQLiteDatabase openDatabase(String path, int flags, boolean largeBlobSupport) throws SQLException {
 		return IMPL._openDatabase(path, flags, largeBlobSupport);
 	}
 	
	public static File getDatabasePath(String dbFileName) {
		return IMPL._getDatabasePath(dbFileName);
	}
 	
 	protected abstract SQLiteDatabase _openDatabase(String path, int flags, boolean largeBlobSupport) throws SQLException;
	
	protected abstract File _getDatabasePath(String dbFileName);
}
