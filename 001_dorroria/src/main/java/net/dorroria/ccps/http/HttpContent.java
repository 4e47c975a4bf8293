package net.dorroria.ccps.http;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Result of a blocking HttpClient request: the status code, the headers and, for 2xx responses,
 * the body as a String or as the live response stream.
 */
public class HttpContent implements CCPSLoadable {

	private final int statusCode;
	private Object content;
	private HttpHeader[] headers;

	public HttpContent(int statusCode) {
		this.statusCode = statusCode;
	}

	@ScriptCallable
	public int getStatusCode() {
		return statusCode;
	}

	@ScriptCallable
	public Object getContent() {
		return content;
	}

	public void setContent(Object content) {
		this.content = content;
	}

	@ScriptCallable
	public HttpHeader[] getHeaders() {
		return headers;
	}

	public void setHeaders(HttpHeader[] headers) {
		this.headers = headers;
	}
}
