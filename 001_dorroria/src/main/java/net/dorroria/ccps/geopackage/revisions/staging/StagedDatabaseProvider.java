/*
 * Declares how a staged SQLite database is supplied: it reports whether base files exist, locates
 * the staged file in a folder, and prepares an open database.
 */
package net.dorroria.ccps.geopackage.revisions.staging;

import java.io.File;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLiteDatabase;

public interface StagedDatabaseProvider {
	HasBaseDatabaseFilesResponse hasBaseDatabaseFiles();
	
	File getStagedDatabaseFile(File retrievalSaveFolder);
	
	void initializeDb(SQLiteDatabase curDb);

	boolean isLocal();

	public interface HasBaseDatabaseFilesResponse {
		@ScriptCallable
		boolean hasAllFiles();
	}

}
