package net.dorroria.ccps.geopackage.revisions;

import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;

/**
 * Callbacks around applying a changefile. The per-change hooks receive different databases: the
 * changefile before, the workfile after.
 */
public interface ChangeHook {
	// Called before a change is applied.
	public void beforeApplyChange(Change change, SQLiteDatabase changefileDb) throws Exception;
	
	// Called after a change has been applied.
	public void afterApplyChange(Change change, SQLiteDatabase workfileDb) throws Exception;
	
	// Called after all changes have been applied.
	public void afterApplyChanges(GeoPackage gpkg) throws Exception;
}
