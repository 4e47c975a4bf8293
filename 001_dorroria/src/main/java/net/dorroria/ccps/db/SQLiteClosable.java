/*
 * Narrows close so it throws no checked exception, which suits try-with-resources.
 */
package net.dorroria.ccps.db;

public interface SQLiteClosable extends AutoCloseable {
	@Override
	public void close();
}
