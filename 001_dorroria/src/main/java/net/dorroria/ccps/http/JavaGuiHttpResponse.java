/*
 * Wraps an Apache HttpClient response behind the program's HttpResponse type and gives neutral
 * defaults when parts are absent: status 0 and a null reason without a status line, and length 0
 * and null content without an entity.
 */
package net.dorroria.ccps.http;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.util.EntityUtils;

public class JavaGuiHttpResponse extends HttpResponse {

	private org.apache.http.HttpResponse httpResponse;
	
	public JavaGuiHttpResponse( org.apache.http.HttpResponse response ) {
		httpResponse = response;
	}

	@Override
	public int getStatusCode() {
		return ( httpResponse.getStatusLine() != null ) ? httpResponse.getStatusLine().getStatusCode() : 0;
	}
	
	public String getReasonPhrase() {
		return ( httpResponse.getStatusLine() != null ) ? httpResponse.getStatusLine().getReasonPhrase() : null;
	}

	/**
	 * Copies each Apache header into an HttpHeader, keeping order and duplicates.
	 */
	public HttpHeader[] getAllHeaders() {
		Header[] headers = httpResponse.getAllHeaders();
		if ( null == headers ) return null;
		HttpHeader[] ret = new HttpHeader[headers.length];
		for ( int i = 0; i < headers.length; i++ ) {
			ret[i] = new HttpHeader( headers[i].getName(), headers[i].getValue() );
		}
		return ret;
	}

	public long getContentLength() {
		return (httpResponse.getEntity() != null ) ? httpResponse.getEntity().getContentLength() : 0;
	}

	public InputStream getContentAsStream() throws IOException {
		return (httpResponse.getEntity() != null ) ? httpResponse.getEntity().getContent() : null;
	}

	/**
	 * Reads the whole entity into memory, which consumes its content stream.
	 */
	public byte[] getContentAsByteArray() throws IOException {
		return (httpResponse.getEntity() != null ) ? EntityUtils.toByteArray(httpResponse.getEntity()) : null;
	}
	
	/**
	 * Drains the entity while ignoring I/O errors; it is safe to call when there is no entity.
	 */
	public void consumeContent() {
		if ( httpResponse != null && httpResponse.getEntity() != null ) {
			EntityUtils.consumeQuietly(httpResponse.getEntity());
		}
	}

}
