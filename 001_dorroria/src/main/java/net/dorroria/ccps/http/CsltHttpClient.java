/*
 * HTTP client abstraction: execute sends a request to a host and reports failures as
 * HttpClientException.
 */
package net.dorroria.ccps.http;

public interface CsltHttpClient {

	HttpResponse execute(HttpHost httpHost, HttpRequest httpRequest) throws HttpClientException;

	void shutdown();
}
