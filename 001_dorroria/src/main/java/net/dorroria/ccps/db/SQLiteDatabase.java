/*
 * Database contract used across the package. Transactions run as beginTransaction, then
 * setTransactionSuccessful, then endTransaction. Queries return cursors, and compileStatement
 * returns statements; callers close both. cancellableRawQuery returns a handle that is polled with
 * isDone and read with get.
 */
package net.dorroria.ccps.db;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.overlay.CancelledOp;

public interface SQLiteDatabase extends SQLiteClosable {
	boolean isOpen();
	
	boolean isReadOnly();

	void beginTransaction();

	boolean isTransationOpen();
	
	void setTransactionSuccessful() throws IllegalStateException;
	
	void endTransaction();
	
	@ScriptCallable
	void execSQL(String sql) throws SQLException;

	void execSQL(String[] sqls) throws SQLException;
	
	@ScriptCallable
	void execSQL(String sql, Object[] bindArgs) throws SQLException;
	
	SQLiteCursor rawQuery(String sql, String[] selectionArgs) throws SQLException;
	
	SQLiteStatement compileStatement(String sql) throws SQLException;
	
	String getPath();
	
	boolean allowsSpatial();
	
	public static interface CancellableQuery extends CancelledOp.CancelableMonitor {
		boolean isDone();
		SQLiteCursor get();
	}
	
	CancellableQuery cancellableRawQuery(String sql, String[] selectionArgs) throws SQLException;
}
