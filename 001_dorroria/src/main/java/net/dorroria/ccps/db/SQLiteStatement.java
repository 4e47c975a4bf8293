/*
 * Binds values to a compiled statement's parameters and runs it; executeInsert and
 * executeUpdateDelete return a result, and only the three execute methods throw SQLException.
 */
package net.dorroria.ccps.db;

import java.io.InputStream;

/**
 * A compiled statement. Bind indices are 1-based.
 */
public interface SQLiteStatement extends SQLiteClosable {

	void bindBlob(int index, byte[] value);

	void bindStream(int index, InputStream inputStream, long length);

	void bindDouble(int index, double value);

	void bindLong(int index, long value);

	void bindString(int index, String value);

	void bindNull(int index);

	void clearBindings();

	void execute() throws SQLException;

	long executeInsert() throws SQLException;

	int executeUpdateDelete() throws SQLException;
}
