/*
 * Operations common to all requests: headers, a timeout in milliseconds, and abort, which the
 * retriever uses to cancel.
 */
package net.dorroria.ccps.http;

public interface HttpRequest {

	void addHeader(String key, String value);

	void addHeader(HttpHeader header);

	void setTimeout(int milliseconds);

	void abort();
}
