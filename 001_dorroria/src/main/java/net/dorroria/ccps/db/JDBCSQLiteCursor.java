/*
 * Adapts a JDBC ResultSet to the SQLiteCursor interface, converting the interface's 0-based column
 * indexes to JDBC's 1-based ones on every call. The constructor reads the result metadata once and
 * builds a case-insensitive map from column name to index. moveToNext advances the row, and the
 * typed getters read from the current row. JDBC failures are logged and turned into fallback
 * values rather than thrown; the one exception is an interrupt during moveToNext, which surfaces
 * as OperationCanceledException. close releases both the result set and the statement that
 * produced it, so the cursor owns that statement.
 */
package net.dorroria.ccps.db;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class JDBCSQLiteCursor implements SQLiteCursor {
	private static final Logger LOG = LoggerFactory.getLogger();
	
	/**
	 * Set to null after a successful close, so a second close does nothing.
	 */
	private ResultSet rs;
	/**
	 * Maps each upper-cased column name to its 0-based index. With duplicate names the later
	 * column wins because put overwrites: two columns named ID at JDBC positions 1 and 3 end up
	 * mapped to 2.
	 */
	private HashMap<String, Integer> nameToIndexMap = new HashMap<String, Integer>();

	public JDBCSQLiteCursor(ResultSet rs) {
		this.rs = rs;
		try {
			ResultSetMetaData md = rs.getMetaData();
			int count = md.getColumnCount();
			for (int i = 1; i <= count; i++) {
				// Example: a column named userName at JDBC position 1 is stored as USERNAME -> 0.
				nameToIndexMap.put(md.getColumnName(i).toUpperCase(), i - 1 /* 0-based index */);
			}
		} catch (java.sql.SQLException e) {
			// On failure the map is left partly or wholly empty, and the cursor is still built.
			LOG.error(JDBCSQLiteCursor.class, "Failed to create nameToIndexMap.", e);
		}
	}

	@Override
	public void close() {
		if (rs != null) {
			Statement st = null;
			
			try {
				// The statement is fetched while rs is still open, because it cannot be reached
				// through a closed result set; it is closed last so the query prepared for this
				// cursor is released with it.
				st = rs.getStatement();
			} catch (java.sql.SQLException e) {
				LOG.error(JDBCSQLiteCursor.class, "Failed to get statement.", e);
			}
			
			try {
				rs.close();
				rs = null;
			} catch (java.sql.SQLException e) {
				LOG.error(JDBCSQLiteCursor.class, "Failed to close result set.", e);
			}
			
			try {
				if (st != null) {
					st.close();
				}
			} catch (java.sql.SQLException e) {
				LOG.error(JDBCSQLiteCursor.class, "Failed to close statement.", e);
			}
		}
	}

	@Override
	public boolean moveToNext() {
		try {
			return rs.next();
		} catch (java.sql.SQLException e) {
			// The interrupt check runs first so a cancelled query escapes as an unchecked
			// exception. Any other failure ends iteration by returning false, just as when no rows
			// remain.
			handleOperationCanceled(e);
			LOG.error(JDBCSQLiteCursor.class, "Failed to moveToNext().", e);
			return false;
		}
	}

	@Override
	public int getColumnCount() {
		try {
			return rs.getMetaData().getColumnCount();
		} catch (java.sql.SQLException e) {
			LOG.error(JDBCSQLiteCursor.class, "Failed to getColumnCount(). Returning -1;", e);
			return -1;
		}
	}

	@Override
	public String getColumnName(int columnIndex) {
		try {
			return rs.getMetaData().getColumnName(columnIndex + 1);
		} catch (java.sql.SQLException e) {
			LOG.error(JDBCSQLiteCursor.class, "Failed to getColumnName(). Returning null;", e);
			return null;
		}
	}

	@Override
	public Type getColumnType(int columnIndex) {
		try {
			int dataType = rs.getMetaData().getColumnType(columnIndex + 1);
			// Only JDBC BLOB columns map to a Type; every other column type, and any metadata
			// failure, yields null.
			switch(dataType) {
			case Types.BLOB :
				return Type.BLOB;
			}
		} catch (java.sql.SQLException e) {
			LOG.error(JDBCSQLiteCursor.class, "Failed to getDataType(). Returning null;", e);
		}
		
		return null;
	}

	@Override
	public int getColumnIndex(String columnName) {
		// Both the stored keys and the argument are upper-cased, so the lookup ignores case; the
		// result is the 0-based index that the getters take.
		return nameToIndexMap.get(columnName.toUpperCase());
	}

	@Override
	public boolean isNull(int columnIndex) {
		try {
			// JDBC reports NULL only after a value has been read, so the value is fetched and
			// discarded before wasNull is asked.
			rs.getObject(columnIndex + 1);
			return rs.wasNull();
		} catch (java.sql.SQLException e) {
			LOG.error(JDBCSQLiteCursor.class, "Failed to isNull(). Returning true;", e);
			return true;
		}
	}

	@Override
	public int getInt(int columnIndex) {
		try {
			// JDBC returns 0 for SQL NULL, so callers use isNull to tell NULL from zero; on a read
			// failure -1 is returned.
			return rs.getInt(columnIndex + 1);
		} catch (java.sql.SQLException e) {
			LOG.error(JDBCSQLiteCursor.class, "Failed to getInt(). Returning -1;", e);
			return -1;
		}
	}

	@Override
	public String getString(int columnIndex) {
		try {
			return rs.getString(columnIndex + 1);
		} catch (java.sql.SQLException e) {
			LOG.error(JDBCSQLiteCursor.class, "Failed to getString(). Returning null;", e);
			return null;
		}
	}

	@Override
	public float getFloat(int columnIndex) {
		try {
			return rs.getFloat(columnIndex + 1);
		} catch (java.sql.SQLException e) {
			LOG.error(JDBCSQLiteCursor.class, "Failed to getFloat(). Returning -1;", e);
			return -1;
		}
	}

	@Override
	public double getDouble(int columnIndex) {
		try {
			return rs.getDouble(columnIndex + 1);
		} catch (java.sql.SQLException e) {
			LOG.error(JDBCSQLiteCursor.class, "Failed to getDouble(). Returning -1;", e);
			return -1;
		}
	}

	@Override
	public long getLong(int columnIndex) {
		try {
			return rs.getLong(columnIndex + 1);
		} catch (java.sql.SQLException e) {
			LOG.error(JDBCSQLiteCursor.class, "Failed to getLong(). Returning -1;", e);
			return -1;
		}
	}

	@Override
	public byte[] getBlob(int columnIndex) {
		try {
			byte[] blobAsBytes = rs.getBytes(columnIndex + 1);
			return blobAsBytes;
		} catch (java.sql.SQLException e) {
			LOG.error(JDBCSQLiteCursor.class, "Failed to getBlob(). Returning null;", e);
		}
		return null;
	}

	@Override
	public InputStream getBlobStream(int columnIndex) {
		try {
			// TODO Figure out how to handle streams.
			byte[] bytes = rs.getBytes(columnIndex + 1);
			if (bytes == null) {
				return null;
			}
			return new ByteArrayInputStream(bytes);
		} catch (java.sql.SQLException e) {
			LOG.error(JDBCSQLiteCursor.class, "Failed to getBinaryStream(). Returning null;", e);
		}
		return null;
	}
	
	/**
	 * Recognises SQLite's interrupt by the text of the driver message. A null message counts as
	 * not cancelled, and the method then returns without throwing.
	 */
	private void handleOperationCanceled(java.sql.SQLException e) {
		if (e.getMessage() == null) {
			return;
		}
		
		if (e.getMessage().contains("sqlite3_interrupt")) {
			throw new OperationCanceledException(e.getMessage(), e);
		}
	}
}
