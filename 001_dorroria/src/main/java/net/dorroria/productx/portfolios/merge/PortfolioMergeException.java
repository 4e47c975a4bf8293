/*
 * Checked exception type whose constructors each forward to the matching Exception constructor and
 * add no state, so callers can tell it apart only by its type.
 */
package net.dorroria.productx.portfolios.merge;

public class PortfolioMergeException extends Exception {

	private static final long serialVersionUID = -108778235336315357L;

	public PortfolioMergeException() {
	}

	public PortfolioMergeException(String message) {
		super(message);
	}

	public PortfolioMergeException(Throwable cause) {
		super(cause);
	}

	public PortfolioMergeException(String message, Throwable cause) {
		super(message, cause);
	}

	public PortfolioMergeException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
