/*
 * An exception that can carry an HTTP response code. Only the (message, responseCode) constructor
 * sets it; with every other constructor getResponseCode returns the int default 0.
 */
package net.dorroria.ccps.http;

public class HttpClientException extends Exception {

	private static final long serialVersionUID = 1295662101434792623L;

	public HttpClientException() {
		super();
	}

	public HttpClientException(String message) {
		super(message);
	}

	public HttpClientException(String message, int responseCode) {
		super(message);
		this.responseCode = responseCode;
	}

	public HttpClientException(Throwable cause) {
		super(cause);
	}

	public HttpClientException(String message, Throwable cause) {
		super(message, cause);
	}

	public int getResponseCode() {
		return responseCode;
	}

	private int responseCode;

}
