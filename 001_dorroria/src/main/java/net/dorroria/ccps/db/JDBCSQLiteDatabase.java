/*
 * Implements SQLiteDatabase over a single JDBC connection to a SQLite file. Every statement runs
 * as a prepared statement with a 60-second timeout. execSQL closes its statement at once, while
 * queries hand their statement to a JDBCSQLiteCursor, which closes it. Transactions work by
 * switching auto-commit off, recording success in a flag, and committing or rolling back in
 * endTransaction. Cancellable queries run on their own thread and can be stopped through the
 * statement's cancel.
 */
package net.dorroria.ccps.db;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.apache.commons.io.IOUtils;
import org.sqlite.SQLiteConfig;

public class JDBCSQLiteDatabase implements SQLiteDatabase {
	private static final Logger LOG = LoggerFactory.getLogger();
	
	private Connection conn;
	private String path;
	/**
	 * Reset by beginTransaction and read by endTransaction. Callers must run begin, then
	 * setTransactionSuccessful, then end; without the middle call, the work is rolled back.
	 */
	private boolean transactionSuccessful = false;

	public JDBCSQLiteDatabase(Connection connection, String path) {
		this.conn = connection;
		this.path = path;
	}
	
	public JDBCSQLiteDatabase(String path, int flags) {
		try {
			// Loads the driver class so that DriverManager can resolve the jdbc:sqlite: URL.
			Class.forName("org.sqlite.JDBC");
			
			SQLiteConfig config = new SQLiteConfig();
			config.enableLoadExtension(true);
			
			config.enforceForeignKeys(false);
			
			// The config only takes effect because it is passed as connection properties when the
			// connection opens.
			conn = DriverManager.getConnection("jdbc:sqlite:" + path, config.toProperties());
			
			PreparedStatement ps = null;
			try {
				// cache_size is counted in pages. The statement is closed in finally even if
				// execution fails.
				ps = conn.prepareStatement("pragma cache_size = 10000");
				ps.execute();
			} finally {
				if (ps != null) {
					ps.close();
				}
			}
		} catch (Exception e) {
			// Any failure leaves conn null, so isOpen reports false; the path is still recorded
			// below.
			LOG.error(JDBCSQLiteDatabase.class, "Failed to get connection.", e);
		}
		this.path = path;
	}

	@Override
	public void close() {
		try {
			if (conn != null) {			
				conn.close();
				conn = null;
			}
		} catch (java.sql.SQLException e) {
			LOG.error(JDBCSQLiteDatabase.class, "Failed to close connection.", e);
		}
	}

	@Override
	public boolean isOpen() {
		try {
			// If the isClosed check itself fails, the connection counts as closed.
			return conn != null && !conn.isClosed();
		} catch (java.sql.SQLException e) {
			return false;
		}
	}

	@Override
	public void beginTransaction() {
		try {
			conn.setAutoCommit(false);
			transactionSuccessful = false;
		} catch (java.sql.SQLException e) {
			LOG.error(JDBCSQLiteDatabase.class, "Failed to beginTransaction().", e);
		}
	}

	@Override
	public boolean isTransationOpen() {
		try {
			// Auto-commit being off is the only marker of an open transaction.
			return !conn.getAutoCommit();
		} catch (java.sql.SQLException e) {
			LOG.error(JDBCSQLiteDatabase.class, "Failed to isTransationOpen().", e);
			return false;
		}
	}

	@Override
	public void setTransactionSuccessful() throws IllegalStateException {
		transactionSuccessful = true;
	}

	@Override
	public void endTransaction() {
		try {
			if (transactionSuccessful) {
				conn.commit();
			} else {
				conn.rollback();
			}
			
			// Restoring auto-commit makes later statements commit one by one again.
			conn.setAutoCommit(true);
		} catch (java.sql.SQLException e) {
			LOG.error(JDBCSQLiteDatabase.class, "Failed to beginTransaction().", e);
		}
	}

	@Override
	public void execSQL(String sql) throws SQLException {
		execSQL(sql, null);
	}
	
	@Override
	public void execSQL(String[] sqls) throws SQLException {
		try {
			// All the statements share one transaction. If any of them throws, the flag stays
			// false and finally rolls back the whole batch: with three statements where the second
			// fails, none is applied.
			beginTransaction();
			for (String sql : sqls) {
				execSQL(sql);
			}
			setTransactionSuccessful();
		} finally {
			endTransaction();
		}
	}

	@Override
	public void execSQL(String sql, Object[] bindArgs) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setQueryTimeout(60);
			
			if (bindArgs != null && bindArgs.length > 0) {
				for (int i = 0; i < bindArgs.length; i++) {
					// An InputStream argument is read fully into a byte array and bound as a blob;
					// if reading fails, NULL is bound and the statement still runs. Every other
					// value goes through setObject, with the position shifted to JDBC's 1-based
					// numbering.
					if (bindArgs[i] != null && bindArgs[i] instanceof InputStream) {
						try {
							ps.setBytes(i + 1, IOUtils.toByteArray((InputStream) bindArgs[i]));
						} catch (IOException e) {
							LOG.error(JDBCSQLiteDatabase.class, e.getMessage(), e);
							ps.setObject(i + 1, null);
						}
					} else {
						ps.setObject(i + 1, bindArgs[i]);
					}
				}
			}
			ps.execute();			
		} catch (java.sql.SQLException e) {
			// Driver errors are rethrown as the package's SQLException, with the SQL text in the
			// message.
			throw new SQLException("Failed to run rawQuery: " + sql, e);
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (java.sql.SQLException e) {
				LOG.error(JDBCSQLiteDatabase.class, "Failed to close statement.", e);
			}
		}
	}
	
	private PreparedStatement prepareQuery(String sql, String[] selectionArgs) throws SQLException {
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setQueryTimeout(60);
			
			if (selectionArgs != null && selectionArgs.length > 0) {
				for (int i = 0; i < selectionArgs.length; i++) {
					// Every selection argument is bound as text.
					ps.setString(i + 1, selectionArgs[i]);
				}
			}
			
			return ps;
		} catch (java.sql.SQLException e) {
			throw new SQLException("Failed to prepare statement", e);
		}
	}
	
	@Override
	public CancellableQuery cancellableRawQuery(String sql, String[] selectionArgs) throws SQLException {
		return new JDBCCancellableQuery(prepareQuery(sql, selectionArgs));
	}
	
	@Override
	public SQLiteCursor rawQuery(String sql, String[] selectionArgs) throws SQLException {
		return rawQuery(prepareQuery(sql, selectionArgs));
	}

	/**
	 * Takes ownership of ps. If execution fails, ps is closed here before the error is rethrown;
	 * if it succeeds, the returned cursor closes ps when the cursor is closed.
	 */
	private SQLiteCursor rawQuery(PreparedStatement ps) throws SQLException {
		try {
			ResultSet rs = null;
			
			try {
				if (ps != null) {
					rs = ps.executeQuery();
				}
			} catch (java.sql.SQLException e) {
				ps.close();
				throw e;
			}
			
			return new JDBCSQLiteCursor(rs);
		} catch (java.sql.SQLException e) {
			throw new SQLException("Failed to run rawQuery", e);
		}
	}

	@Override
	public SQLiteStatement compileStatement(String sql) throws SQLException {
		try {
			// The returned statement owns the prepared statement, and the caller must close it.
			return new JDBCSQLiteStatement(conn.prepareStatement(sql));
		} catch (java.sql.SQLException e) {
			throw new SQLException("Failed to compileStatement", e);
		}
	}
	
	@Override
	public String getPath() {
		return path;
	}

	/**
	 * Exposes the raw connection, which does not go through the transaction flag kept here.
	 */
	public Connection getInnerConnection() {
		return conn;
	}
	
	/**
	 * Runs rawQuery on a new thread that is started by the constructor, so the query is already
	 * under way when the handle is returned.
	 */
	public class JDBCCancellableQuery implements CancellableQuery {
		private PreparedStatement ps;
		private FutureTask<SQLiteCursor> fsc;

		private JDBCCancellableQuery(PreparedStatement ps) {
			this.ps = ps;
			
			this.fsc = new FutureTask<SQLiteCursor>(new Callable<SQLiteCursor>() {
				@Override
				public SQLiteCursor call() throws Exception {
					return rawQuery(ps);
				}
			});
			new Thread(this.fsc).start();			
		}

		@Override
		public boolean isDone() {
			return this.fsc != null && this.fsc.isDone();			
		}

		@Override
		public SQLiteCursor get() {
			try {
				// Blocks until the worker finishes. An interrupt, a query failure or a cancelled
				// task all yield null, so null is the only sign that no cursor was produced.
				return this.fsc.get();
			} catch (InterruptedException | ExecutionException | CancellationException e) {
				return null;
			}
		}

		@Override
		public void cancel() {
			try {
				// Cancels the running statement through JDBC. An error while cancelling is
				// swallowed, and get then reports the outcome.
				this.ps.cancel();
			} catch (java.sql.SQLException e) {
			}
		}		
	}

	@Override
	public boolean allowsSpatial() {
		return true;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}
}
