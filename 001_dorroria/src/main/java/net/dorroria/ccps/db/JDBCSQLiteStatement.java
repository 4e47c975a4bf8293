/*
 * Wraps one JDBC PreparedStatement as a reusable SQLiteStatement. Callers bind values by 1-based
 * JDBC parameter index, run one of the execute methods, and may clear the bindings to reuse it.
 * Binding failures are only logged, while execution failures are rethrown as the package's
 * SQLException.
 */
package net.dorroria.ccps.db;

import java.io.InputStream;
import java.sql.PreparedStatement;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class JDBCSQLiteStatement implements SQLiteStatement {
	private static final Logger LOG = LoggerFactory.getLogger();
	
	private PreparedStatement ps;
	
	public JDBCSQLiteStatement(PreparedStatement ps) {
		this.ps = ps;
	}
	
	@Override
	public void close() {
		// Only a successful close nulls ps, so a repeated close is skipped.
		if (ps != null) {
			try {
				ps.close();
				ps = null;
			} catch (java.sql.SQLException e) {
				LOG.error(JDBCSQLiteStatement.class, "Failed to close statement.", e);
			}
		}
	}

	@Override
	public void bindBlob(int index, byte[] value) {
		try {
			ps.setBytes(index, value);
		} catch (java.sql.SQLException e) {
			LOG.error(JDBCSQLiteStatement.class, "Failed to bindBlob.", e);
		}
	}

	@Override
	public void bindStream(int index, InputStream inputStream, long length) {
		// TODO Figure out how to close the stream.
		
		try {
			// The length is narrowed to int before it reaches the driver. The stream is read by
			// the driver and is not closed by this method.
			ps.setBinaryStream(index, inputStream, (int)length);
		} catch (java.sql.SQLException e) {
			LOG.error(JDBCSQLiteStatement.class, "Failed to bindStream.", e);
		}
	}

	@Override
	public void bindDouble(int index, double value) {
		try {
			ps.setDouble(index, value);
		} catch (java.sql.SQLException e) {
			LOG.error(JDBCSQLiteStatement.class, "Failed to bindDouble.", e);
		}
	}

	@Override
	public void bindLong(int index, long value) {
		try {
			ps.setLong(index, value);
		} catch (java.sql.SQLException e) {
			LOG.error(JDBCSQLiteStatement.class, "Failed to bindLong.", e);
		}
	}

	@Override
	public void bindString(int index, String value) {
		try {
			ps.setString(index, value);
		} catch (java.sql.SQLException e) {
			LOG.error(JDBCSQLiteStatement.class, "Failed to bindString.", e);
		}
	}

	@Override
	public void bindNull(int index) {
		try {
			// SQL NULL is bound by passing a null value to setObject.
			ps.setObject(index, null);
		} catch (java.sql.SQLException e) {
			LOG.error(JDBCSQLiteStatement.class, "Failed to bindNull.", e);
		}
	}

	@Override
	public void execute() throws SQLException {
		try {
			ps.execute();
		} catch (java.sql.SQLException e) {
			throw new SQLException("Failed to execute", e);
		}
	}

	@Override
	public long executeInsert() throws SQLException {
		try {
			// Returns the affected-row count from executeUpdate, the same value that
			// executeUpdateDelete returns.
			return ps.executeUpdate();
		} catch (java.sql.SQLException e) {
			throw new SQLException("Failed to executeInsert", e);
		}
	}

	@Override
	public int executeUpdateDelete() throws SQLException {
		try {
			return ps.executeUpdate();
		} catch (java.sql.SQLException e) {
			throw new SQLException("Failed to executeUpdateDelete", e);
		}
	}

	@Override
	public void clearBindings() {
		try {
			// Clears every bound parameter so the statement can be run again with new values.
			ps.clearParameters();
		} catch (java.sql.SQLException e) {
			LOG.error(JDBCSQLiteStatement.class, "Failed to clearBindings.", e);
		}
	}
}
