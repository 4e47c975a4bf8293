package net.dorroria.ccps.http;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Response of a request executed by a CsltHttpClient.
 */
public abstract class HttpResponse {

	public abstract int getStatusCode();

	public abstract String getReasonPhrase();

	public abstract HttpHeader[] getAllHeaders();

	public abstract long getContentLength();

	public abstract InputStream getContentAsStream() throws IOException;

	public abstract byte[] getContentAsByteArray() throws IOException;

	public abstract void consumeContent();

	/**
	 * The body read as UTF-8 text, or null when there is no body.
	 */
	public String getContentAsString() throws IOException {
		byte[] bytes = getContentAsByteArray();
		return bytes != null ? new String(bytes, StandardCharsets.UTF_8) : null;
	}
}
