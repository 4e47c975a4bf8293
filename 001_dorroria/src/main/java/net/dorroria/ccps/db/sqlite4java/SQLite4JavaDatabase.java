package net.dorroria.ccps.db.sqlite4java;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.IOUtils;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteJob;
import com.almworks.sqlite4java.SQLiteQueue;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.db.SQLiteDatabaseFactory;
import net.dorroria.ccps.db.SQLiteStatement;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

/**
 * SQLiteDatabase on sqlite4java (streams large blobs). Every call runs as a job on the
 * connection's SQLiteQueue thread.
 */
public class SQLite4JavaDatabase implements SQLiteDatabase {
	private static final Logger LOG = LoggerFactory.getLogger();

	/** Work done on the queue thread. */
	interface QueueOp<T> {
		T run(SQLiteConnection connection) throws Throwable;
	}

	private final String path;
	private final boolean readOnly;
	private SQLiteQueue queue;
	private SQLiteConnection conn;
	private boolean transactionSuccessful = false;

	public SQLite4JavaDatabase(String path, int flags) {
		this.path = path;
		this.readOnly = (flags & SQLiteDatabaseFactory.OPEN_READONLY) != 0;
		this.queue = new SQLiteQueue(new File(path)) {
			@Override
			protected SQLiteConnection openConnection() throws SQLiteException {
				SQLiteConnection connection = new SQLiteConnection(getDatabaseFile());
				if (readOnly) {
					connection.openReadonly();
				} else {
					connection.open(true);
				}
				connection.setBusyTimeout(60000);
				return connection;
			}
		}.start();
		try {
			conn = call(queue, connection -> connection);
		} catch (SQLException e) {
			LOG.error(SQLite4JavaDatabase.class, "Failed to open database.", e);
		}
	}

	/**
	 * Runs op on the queue thread and waits for it; its failure is rethrown as SQLException.
	 */
	static <T> T call(SQLiteQueue queue, final QueueOp<T> op) throws SQLException {
		SQLiteJob<T> job = queue.execute(new SQLiteJob<T>() {
			@Override
			protected T job(SQLiteConnection connection) throws Throwable {
				return op.run(connection);
			}
		});
		T result = job.complete();
		if (job.getError() != null) {
			throw new SQLException(job.getError().getMessage(), job.getError());
		}
		if (job.isCancelled()) {
			throw new SQLException("Database job was cancelled", null);
		}
		return result;
	}

	@Override
	public void close() {
		if (queue != null) {
			queue.stop(true);
			try {
				queue.join();
			} catch (InterruptedException e) {
				LOG.error(SQLite4JavaDatabase.class, "Interrupted while closing database.", e);
			}
			queue = null;
			conn = null;
		}
	}

	@Override
	public boolean isOpen() {
		return queue != null && !queue.isStopped() && conn != null;
	}

	@Override
	public boolean isReadOnly() {
		return readOnly;
	}

	@Override
	public void beginTransaction() {
		try {
			call(queue, connection -> connection.exec("BEGIN"));
			transactionSuccessful = false;
		} catch (SQLException e) {
			LOG.error(SQLite4JavaDatabase.class, "Failed to beginTransaction().", e);
		}
	}

	@Override
	public boolean isTransationOpen() {
		try {
			return !call(queue, connection -> connection.getAutoCommit());
		} catch (SQLException e) {
			LOG.error(SQLite4JavaDatabase.class, "Failed to isTransationOpen().", e);
			return false;
		}
	}

	@Override
	public void setTransactionSuccessful() throws IllegalStateException {
		transactionSuccessful = true;
	}

	@Override
	public void endTransaction() {
		final String sql = transactionSuccessful ? "COMMIT" : "ROLLBACK";
		try {
			call(queue, connection -> connection.exec(sql));
		} catch (SQLException e) {
			LOG.error(SQLite4JavaDatabase.class, "Failed to endTransaction().", e);
		}
	}

	@Override
	public void execSQL(String sql) throws SQLException {
		execSQL(sql, null);
	}

	@Override
	public void execSQL(String[] sqls) throws SQLException {
		try {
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
	public void execSQL(final String sql, final Object[] bindArgs) throws SQLException {
		call(queue, connection -> {
			com.almworks.sqlite4java.SQLiteStatement st = connection.prepare(sql, false);
			try {
				for (int i = 0; bindArgs != null && i < bindArgs.length; i++) {
					bind(st, i + 1, bindArgs[i]);
				}
				st.stepThrough();
			} finally {
				st.dispose();
			}
			return null;
		});
	}

	private static void bind(com.almworks.sqlite4java.SQLiteStatement st, int index, Object value) throws Exception {
		if (value == null) {
			st.bindNull(index);
		} else if (value instanceof byte[]) {
			st.bind(index, (byte[]) value);
		} else if (value instanceof InputStream) {
			st.bind(index, IOUtils.toByteArray((InputStream) value));
		} else if (value instanceof Double || value instanceof Float) {
			st.bind(index, ((Number) value).doubleValue());
		} else if (value instanceof Number) {
			st.bind(index, ((Number) value).longValue());
		} else if (value instanceof Boolean) {
			st.bind(index, ((Boolean) value) ? 1 : 0);
		} else {
			st.bind(index, value.toString());
		}
	}

	@Override
	public SQLiteCursor rawQuery(final String sql, final String[] selectionArgs) throws SQLException {
		com.almworks.sqlite4java.SQLiteStatement st = call(queue, connection -> {
			com.almworks.sqlite4java.SQLiteStatement s = connection.prepare(sql, false);
			for (int i = 0; selectionArgs != null && i < selectionArgs.length; i++) {
				bind(s, i + 1, selectionArgs[i]);
			}
			return s;
		});
		return new SQLite4JavaCursor(st, queue);
	}

	@Override
	public SQLiteStatement compileStatement(final String sql) throws SQLException {
		return new SQLite4JavaStatement(call(queue, connection -> connection.prepare(sql, false)), conn, queue);
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public boolean allowsSpatial() {
		return false;
	}

	@Override
	public CancellableQuery cancellableRawQuery(final String sql, final String[] selectionArgs) throws SQLException {
		final FutureTask<SQLiteCursor> task = new FutureTask<SQLiteCursor>(new Callable<SQLiteCursor>() {
			@Override
			public SQLiteCursor call() throws Exception {
				return rawQuery(sql, selectionArgs);
			}
		});
		new Thread(task).start();
		return new CancellableQuery() {
			@Override
			public boolean isDone() {
				return task.isDone();
			}

			@Override
			public SQLiteCursor get() {
				try {
					return task.get();
				} catch (InterruptedException | ExecutionException | CancellationException e) {
					return null;
				}
			}

			@Override
			public void cancel() {
				try {
					if (conn != null) {
						conn.interrupt();
					}
				} catch (SQLiteException e) {
					// errors from cancelling are ignored
				}
			}
		};
	}
}
