/*
 * Gives row-by-row read access to a query result, using 0-based column indexes. Type names only
 * the BLOB column kind.
 */
package net.dorroria.ccps.db;

import java.io.InputStream;

public interface SQLiteCursor extends SQLiteClosable {
	/**
	 * Returns false when no row remains, and must be called before the first row is read.
	 */
	public boolean moveToNext();
	public int getColumnCount();
	public String getColumnName(int columnIndex);
	public Type getColumnType(int columnIndex);
	public int getColumnIndex(String columnName);
	public boolean isNull(int columnIndex);
	public int getInt(int columnIndex);
	public String getString(int columnIndex);
	public float getFloat(int columnIndex);
	public double getDouble(int columnIndex);
	public long getLong(int columnIndex);
	public byte[] getBlob(int columnIndex);
	public InputStream getBlobStream(int columnIndex);
	
	public static enum Type {
		BLOB
	}
}
