package net.dorroria.ccps.db;

/**
 * Thrown (unchecked) when a running query was interrupted, e.g. by cancelling it.
 */
public class OperationCanceledException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public OperationCanceledException(String message, Throwable cause) {
		super(message, cause);
	}
}
