/*
 * Provides two overridable hooks, preGenerate and postGenerate, that receive the database and a
 * cache of column lists keyed by string; both do nothing unless a subclass overrides them.
 */
package net.dorroria.ccps.geopackage.revisions;

import java.util.HashMap;
import java.util.LinkedList;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.TableColumn;

public abstract class CustomChangeFileOps {
	protected void preGenerate(SQLiteDatabase gpkgDb, HashMap<String, LinkedList<TableColumn>> cache) throws SQLException {}
	protected void postGenerate(SQLiteDatabase gpkgDb, HashMap<String, LinkedList<TableColumn>> cache) throws SQLException {}
}
