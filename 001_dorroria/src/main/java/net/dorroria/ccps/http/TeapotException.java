/*
 * Subtype of HttpClientException whose four constructors pass message and cause straight to the
 * parent without adding state.
 */
package net.dorroria.ccps.http;

public class TeapotException extends HttpClientException {
	private static final long serialVersionUID = 3098675272047670638L;

	public TeapotException() {
		super();
	}

	public TeapotException(String message) {
		super(message);
	}

	public TeapotException(Throwable cause) {
		super(cause);
	}

	public TeapotException(String message, Throwable cause) {
		super(message, cause);
	}
}
