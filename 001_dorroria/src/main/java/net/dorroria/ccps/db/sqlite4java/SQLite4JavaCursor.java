/*
 * Wraps a sqlite4java statement as a SQLiteCursor. Each accessor goes through call, which runs it
 * via SQLite4JavaDatabase.call and turns a failure into a log entry and a fallback value. Column
 * names are read once in the constructor into the upper-cased map that getColumnIndex uses.
 */
package net.dorroria.ccps.db.sqlite4java;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

import com.almworks.sqlite4java.SQLiteConstants;
import com.almworks.sqlite4java.SQLiteQueue;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

/**
 * Cursor over a sqlite4java statement; every call runs on the database's queue thread. Column
 * indices are 0-based.
 */
public class SQLite4JavaCursor implements SQLiteCursor {
	private static final Logger LOG = LoggerFactory.getLogger();

	private final com.almworks.sqlite4java.SQLiteStatement stmt;
	private final SQLiteQueue queue;
	/**
	 * Keys are upper-cased column names, so lookups ignore case.
	 */
	private final HashMap<String, Integer> nameToIndexMap = new HashMap<String, Integer>();

	public SQLite4JavaCursor(final com.almworks.sqlite4java.SQLiteStatement stmt, SQLiteQueue queue) {
		this.stmt = stmt;
		this.queue = queue;
		try {
			SQLite4JavaDatabase.call(queue, connection -> {
				for (int i = 0; i < stmt.columnCount(); i++) {
					nameToIndexMap.put(stmt.getColumnName(i).toUpperCase(), i);
				}
				return null;
			});
		} catch (SQLException e) {
			// A failure here is only logged; the map may stay empty or partial, and the cursor is
			// still created.
			LOG.error(SQLite4JavaCursor.class, "Failed to create nameToIndexMap.", e);
		}
	}

	/**
	 * Never throws SQLException: on failure it logs and returns onError, so a caller cannot tell a
	 * fallback -1 or null from a real value.
	 */
	private <T> T call(String what, T onError, SQLite4JavaDatabase.QueueOp<T> op) {
		try {
			return SQLite4JavaDatabase.call(queue, op);
		} catch (SQLException e) {
			LOG.error(SQLite4JavaCursor.class, "Failed to " + what + ".", e);
			return onError;
		}
	}

	@Override
	public void close() {
		call("close", null, connection -> {
			stmt.dispose();
			return null;
		});
	}

	@Override
	public boolean moveToNext() {
		// step() advances one row and returns false after the last; a failure also returns false.
		return call("moveToNext()", false, connection -> stmt.step());
	}

	@Override
	public int getColumnCount() {
		return call("getColumnCount()", -1, connection -> stmt.columnCount());
	}

	@Override
	public String getColumnName(final int columnIndex) {
		return call("getColumnName()", null, connection -> stmt.getColumnName(columnIndex));
	}

	@Override
	public Type getColumnType(final int columnIndex) {
		// Only blob columns are distinguished: BLOB for those and null for every other storage
		// type.
		return call("getColumnType()", null, connection -> stmt.columnType(columnIndex) == SQLiteConstants.SQLITE_BLOB ? Type.BLOB : null);
	}

	@Override
	public int getColumnIndex(String columnName) {
		// The name is upper-cased to match the map keys, so matching is case-insensitive.
		return nameToIndexMap.get(columnName.toUpperCase());
	}

	@Override
	public boolean isNull(final int columnIndex) {
		return call("isNull()", true, connection -> stmt.columnNull(columnIndex));
	}

	@Override
	public int getInt(final int columnIndex) {
		return call("getInt()", -1, connection -> stmt.columnInt(columnIndex));
	}

	@Override
	public String getString(final int columnIndex) {
		return call("getString()", null, connection -> stmt.columnString(columnIndex));
	}

	@Override
	public float getFloat(final int columnIndex) {
		return call("getFloat()", -1f, connection -> (float) stmt.columnDouble(columnIndex));
	}

	@Override
	public double getDouble(final int columnIndex) {
		return call("getDouble()", -1d, connection -> stmt.columnDouble(columnIndex));
	}

	@Override
	public long getLong(final int columnIndex) {
		return call("getLong()", -1L, connection -> stmt.columnLong(columnIndex));
	}

	@Override
	public byte[] getBlob(final int columnIndex) {
		return call("getBlob()", null, connection -> stmt.columnBlob(columnIndex));
	}

	@Override
	public InputStream getBlobStream(int columnIndex) {
		// The whole blob is read into memory first; a null blob or a failed read gives null
		// instead of a stream.
		byte[] bytes = getBlob(columnIndex);
		return bytes == null ? null : new ByteArrayInputStream(bytes);
	}
}
