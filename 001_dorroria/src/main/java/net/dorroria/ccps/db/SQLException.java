package net.dorroria.ccps.db;

/**
 * A database failure raised by the SQLite wrappers, wrapping the driver's own exception.
 */
public class SQLException extends Exception {

	private static final long serialVersionUID = 1L;

	public SQLException(String message, Throwable cause) {
		super(message, cause);
	}
}
