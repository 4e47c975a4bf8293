/*
 * Wraps a sqlite4java statement behind the program's SQLiteStatement interface. sqlite4java ties a
 * connection and its statements to one thread, so each method packages its work as a SQLiteJob,
 * submits it to the shared queue and blocks on complete() until that job has run. Callers bind
 * values, then execute, and may clear bindings to reuse the statement before close disposes it.
 * Bind and clear failures are logged and swallowed, while the execute jobs catch nothing.
 */
package net.dorroria.ccps.db.sqlite4java;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteJob;
import com.almworks.sqlite4java.SQLiteQueue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteStatement;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.apache.commons.io.IOUtils;

public class SQLite4JavaStatement implements SQLiteStatement {

	private static final Logger LOG = LoggerFactory.getLogger();

	/**
	 * Prepared native statement; only touched from inside queued jobs, and disposed by close.
	 */
	private com.almworks.sqlite4java.SQLiteStatement stmt;
	/**
	 * Read only by executeInsert, which asks it for the changed-row count rather than using the
	 * job's connection argument.
	 */
	private SQLiteConnection conn;
	/**
	 * Queue whose single worker thread runs every job built in this class, in submission order.
	 */
	private SQLiteQueue queue;
	
	public SQLite4JavaStatement(com.almworks.sqlite4java.SQLiteStatement stmt, SQLiteConnection conn, SQLiteQueue queue) {
		this.stmt = stmt;
		this.conn = conn;
		this.queue = queue;
	}
		
	@Override
	public void close() {
		class CloseJob extends SQLiteJob<Void> {
			@Override
			protected Void job(com.almworks.sqlite4java.SQLiteConnection connection) throws Throwable {
        stmt.dispose();
				return null;
		    }
			}

		queue.execute(new CloseJob()).complete();
	}

	@Override
	public void bindBlob(final int index, final byte[] value) {
		SQLiteJob<Void> job = new SQLiteJob<Void>() {
		     @Override
		     protected Void job(com.almworks.sqlite4java.SQLiteConnection connection) throws Throwable {
		    	 try {
		    		 stmt.bind(index, value);
		    	 } catch (SQLiteException e) {
		    		 LOG.error(SQLite4JavaStatement.class, e.getMessage(), e);
		    	 }
		    	 return null;
		     }
		 };
		// Blocking on complete() ensures the value is bound before this call returns, so a
		// following execute cannot run ahead of it.
		queue.execute(job).complete();
	}

	@Override
	public void bindStream(final int index, final InputStream inputStream, final long length){
		SQLiteJob<Void> job = new SQLiteJob<Void>() {
		     @Override
		     protected Void job(com.almworks.sqlite4java.SQLiteConnection connection) throws Throwable {
		    	 OutputStream outputStream = null;
		    	 try { 
		    		 // the stream length is capped at Integer.MAX_VALUE
		    		 outputStream = stmt.bindStream(index, length > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)length);
		    		 // Copies until the input stream is exhausted; the input stream is not closed
		    		 // here and stays the caller's to close.
		    		 IOUtils.copyLarge(inputStream, outputStream);
		    	 } catch (Exception e) {
		    		 LOG.error(SQLite4JavaStatement.class, e.getMessage(), e);
		    	 } finally {
		    		 // Null means bindStream itself threw; otherwise closing the output stream is
		    		 // what completes the bound value in sqlite4java.
		    		 if (outputStream != null) {
		    			 try {
		    				 outputStream.close();
		    			 } catch (IOException e) {
		    				 LOG.error(SQLite4JavaStatement.class, e.getMessage(), e);
		    			 }
		    		 }
		    	 }
		    	 return null;
		     }
		    }; 
		queue.execute(job).complete();
	}

	@Override
	public void bindDouble(final int index, final double value) {
		SQLiteJob<Void> job = new SQLiteJob<Void>() {
		     @Override
		     protected Void job(com.almworks.sqlite4java.SQLiteConnection connection) throws Throwable {
		    	 try {
		    		 stmt.bind(index, value);
		    	 } catch (SQLiteException e) {
		    		 LOG.error(SQLite4JavaStatement.class, e.getMessage(), e);
		    	 }
		    	 return null;
		     }
		 }; 
		queue.execute(job).complete();
	}

	@Override
	public void bindLong(final int index, final long value) {
		SQLiteJob<Void> job = new SQLiteJob<Void>() {
		     @Override
		     protected Void job(com.almworks.sqlite4java.SQLiteConnection connection) throws Throwable {
		    	 try {
		    		 stmt.bind(index, value);
		    	 } catch (SQLiteException e) {
		    		 LOG.error(SQLite4JavaStatement.class, e.getMessage(), e);
		    	 }
		    	 return null;
		     }
		 }; 
		 queue.execute(job).complete();
	}

	@Override
	public void bindString(final int index, final String value) {
		SQLiteJob<Void> job = new SQLiteJob<Void>() {
		     @Override
		     protected Void job(com.almworks.sqlite4java.SQLiteConnection connection) throws Throwable {
		    	 try {
		    		 stmt.bind(index, value);
		    	 } catch (SQLiteException e) {
		    		 LOG.error(SQLite4JavaStatement.class, e.getMessage(), e);
		    	 }
		    	 return null;
		     }
		 }; 
		 queue.execute(job).complete();			
	}

	@Override
	public void bindNull(final int index) {
		SQLiteJob<Void> job = new SQLiteJob<Void>() {
		     @Override
		     protected Void job(com.almworks.sqlite4java.SQLiteConnection connection) throws Throwable {
		    	 try {
		    		 stmt.bindNull(index);
		    	 } catch (SQLiteException e) {
		    		 LOG.error(SQLite4JavaStatement.class, e.getMessage(), e);
		    	 }
		    	 return null;
		     }
		 }; 
		 queue.execute(job).complete();
	}

	@Override
	public void execute() throws SQLException {
		class ExecuteJob extends SQLiteJob<Void> {
			@Override
			protected Void job(com.almworks.sqlite4java.SQLiteConnection connection) throws Throwable {
		    	// A single step runs the statement once; any failure propagates out of the job
		    	// instead of being logged.
		    	stmt.step();
		    	return null;
		    }
		}
		queue.execute(new ExecuteJob()).complete();
	}

	@Override
	public long executeInsert() throws SQLException {
		class ExecuteInsertJob extends SQLiteJob<Long> {
			@Override
			protected Long job(com.almworks.sqlite4java.SQLiteConnection connection) throws Throwable {
		    	stmt.step();
		    	// getChanges reports how many rows the last statement modified, so a single-row
		    	// insert yields 1.
		    	return (long)conn.getChanges();
		    }
		}
		// complete() returns the job's boxed Long, which the cast unboxes.
		return (long)queue.execute(new ExecuteInsertJob()).complete();
	}

	@Override
	public int executeUpdateDelete() throws SQLException {
		// Reuses the same step-and-count job; the long row count is narrowed to int.
		return (int)executeInsert();
	}

	@Override
	public void clearBindings() {
		class ClearBindingsJob extends SQLiteJob<Void> {
			@Override
			protected Void job(com.almworks.sqlite4java.SQLiteConnection connection) throws Throwable {
		    	try {
		    	 // Resets every bound parameter so the statement can be bound afresh.
		    	 stmt.clearBindings();
		    	} catch (SQLiteException e) {
		    		LOG.error(SQLite4JavaStatement.class, e.getMessage(), e);
		    	}
		    	return null;
		    }
		}
		queue.execute(new ClearBindingsJob()).complete();
	}

}
