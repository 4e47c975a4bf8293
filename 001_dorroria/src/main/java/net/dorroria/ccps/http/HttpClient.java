package net.dorroria.ccps.http;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Blocking HTTP helpers for scripts. Each request method resolves a host, takes the cached client
 * for that host, and returns an HttpContent with the status code and headers. It has a body only
 * for 2xx responses.
 */
public class HttpClient implements CCPSLoadable {

	/**
	 * Perform HTTP/HTTPS GET (blocking)
	 *
	 * @param urlString
	 *            url to download
	 * @return HttpContent The content from the URL, or null if no host could be created for the URL
	 * @throws net.dorroria.ccps.http.HttpClientException
	 * @throws IOException
	 */
	@ScriptCallable
	public static HttpContent doGet(final String urlString)
			throws HttpClientException, IOException {
		// Reads the body as a string and sends no extra headers.
		return doGet(urlString, false);
	}

	@ScriptCallable
	public static HttpContent doGet(final String urlString, final boolean asStream)
			throws HttpClientException, IOException {
		return doGet(urlString, asStream, null);
	}

	@ScriptCallable
	public static HttpContent doGet(final String urlString, final boolean asStream, final Map<String, String> headers)
			throws HttpClientException, IOException {
		// A null host skips the request entirely, so the method returns null instead of throwing.
		final HttpHost httpHost = HttpClientFactory.createHttpHost(urlString);

		HttpResponse response = null;
		HttpContent content = null;
		if ( httpHost != null ) {
			try {
				// Clients are shared per host and credential mode through HttpClientManager. They
				// are not shut down here because they stay cached for later requests.
				final BasicAuthHttpClientWrapper basicAuthHttpClientWrapper = HttpClientManager.getBasicAuthHttpClient(httpHost);
				final HttpGet httpget = HttpClientFactory.createHttpGet(urlString);
				httpget.addHeader("Accept", "*/*");
				if ( headers != null ) {
					for ( final Map.Entry<String, String> entry : headers.entrySet() ) {
						httpget.addHeader(entry.getKey(), entry.getValue());
					}
				}

				// Blocks until the server responds. If this throws, response is still null, so the
				// finally block releases nothing.
				response = basicAuthHttpClientWrapper.getHttpClient().execute(httpHost, httpget);

				if ( response != null )
					content = new HttpContent(response.getStatusCode());

				// Only status codes whose decimal text starts with "2" get a body. For example,
				// 204 is read, while 301 or 404 leave the content unset but still carry the status
				// code and headers.
				if ( response != null && Integer.toString(response.getStatusCode()).startsWith("2") ) {
					// With asStream true, the content holds the live response stream, which the
					// finally block below leaves open.
					if ( asStream )
						content.setContent(response.getContentAsStream());
					else
						content.setContent(response.getContentAsString());
				}

				// Headers are copied for every status, so callers can inspect them on error
				// responses too.
				if ( response != null )
					content.setHeaders(response.getAllHeaders());
			}
			finally {
				if ( response != null ) {
					// don't close the streams, as we may read from them later
					// Note: the caller is responsible for closing the stream
					// source when they are finished reading the content
					if ( !asStream )
						response.consumeContent();
				}
			}
		}
		// Null when no host could be created from the URL.
		return content;
	}

	/**
	 * Add HTTP protocol to beginning of URL string if there is none
	 *
	 * @param url
	 *            url download
	 * @return String The updated string representation of the URL
	 */
	@ScriptCallable
	public static String addProtocolIfRequired(String url) {
		String result = null;
		if ( !url.startsWith("https://") && !url.startsWith("http://") )
			result = "http://" + url;
		else
			result = url;
		return result;
	}

	/**
	 * Perform HTTP/HTTPS POST with request string (blocking)
	 *
	 * @param urlString
	 *            url to upload
	 * @param body
	 *            payload to send
	 * @return HttpContent The content from the URL
	 * @throws net.dorroria.ccps.http.HttpClientException
	 * @throws IOException
	 */
	@ScriptCallable
	public static HttpContent doPost(final String urlString, final String body)
			throws HttpClientException, IOException {
		return doPost(urlString, body, null);
	}

	@ScriptCallable
	public static HttpContent doPost(final String urlString,
	                                 final String body, final Map<String, String> headers)
			throws HttpClientException, IOException {
		final HttpHost httpHost = HttpClientFactory.createHttpHost(urlString);

		HttpResponse response = null;
		HttpContent content = null;
		if ( httpHost != null ) {
			try {
				final BasicAuthHttpClientWrapper basicAuthHttpClientWrapper = HttpClientManager.getBasicAuthHttpClient(httpHost);
				final HttpPost httppost = HttpClientFactory.createHttpPost(urlString);
				httppost.setRequestString(body);

				// Unlike the other request methods, the default Accept is added only when the map
				// has no "Accept" key. The key match is case-sensitive.
				if ( headers == null || !headers.containsKey("Accept") )
					httppost.addHeader("Accept", "*/*");

				if ( headers != null ) {
					for ( final Map.Entry<String, String> entry : headers.entrySet() ) {
						httppost.addHeader(entry.getKey(), entry.getValue());
					}
				}

				response = basicAuthHttpClientWrapper.getHttpClient().execute(httpHost, httppost);
				content = new HttpContent(response.getStatusCode());

				if ( response != null && Integer.toString(response.getStatusCode()).startsWith("2") ) {
					content.setContent(response.getContentAsString());
				}
				if ( response != null )
					content.setHeaders(response.getAllHeaders());
			}
			finally {
				if ( response != null ) {
					// Always released here, since any body has already been read into a string.
					response.consumeContent();
				}
			}
		}
		return content;
	}

	/**
	 * Perform HTTP/HTTPS POST with request File (blocking)
	 *
	 * @param urlString
	 *            url to upload
	 * @param body
	 *            File payload to send
	 * @return HttpContent The content from the URL
	 * @throws HttpClientException
	 * @throws IOException
	 */
	@ScriptCallable
	public static HttpContent doPost(final String urlString, final File body)
			throws HttpClientException, IOException {
		return doPost(urlString, body, null);
	}

	@ScriptCallable
	public static HttpContent doPost(final String urlString, final File body,
	                                 final Map<String, String> headers)
			throws HttpClientException, IOException {
		final HttpHost httpHost = HttpClientFactory.createHttpHost(urlString);

		HttpResponse response = null;
		HttpContent content = null;
		if ( httpHost != null ) {
			try {
				final BasicAuthHttpClientWrapper basicAuthHttpClientWrapper = HttpClientManager.getBasicAuthHttpClient(httpHost);
				final HttpPost httppost = HttpClientFactory.createHttpPost(urlString);
				httppost.setFile(body);

				httppost.addHeader("Accept", "*/*");

				if ( headers != null ) {
					for ( final Map.Entry<String, String> entry : headers.entrySet() ) {
						httppost.addHeader(entry.getKey(), entry.getValue());
					}
				}

				response = basicAuthHttpClientWrapper.getHttpClient().execute(httpHost, httppost);
				content = new HttpContent(response.getStatusCode());

				if ( response != null && Integer.toString(response.getStatusCode()).startsWith("2") ) {
					content.setContent(response.getContentAsString());
				}
				if ( response != null )
					content.setHeaders(response.getAllHeaders());
			}
			finally {
				if ( response != null ) {
					response.consumeContent();
				}
			}
		}
		return content;
	}

	/**
	 * Perform HTTP/HTTPS POST with request byte[] (blocking)
	 *
	 * @param urlString
	 *            url to upload
	 * @param body
	 *            byte[] payload to send
	 * @return HttpContent The content from the URL
	 * @throws HttpClientException
	 * @throws IOException
	 */
	@ScriptCallable
	public static HttpContent doPost(final String urlString, final byte[] body)
			throws HttpClientException, IOException {
		return doPost(urlString, body, null);
	}

	@ScriptCallable
	public static HttpContent doPost(final String urlString,
	                                 final byte[] body, final Map<String, String> headers)
			throws HttpClientException, IOException {
		final HttpHost httpHost = HttpClientFactory.createHttpHost(urlString);

		HttpResponse response = null;
		HttpContent content = null;
		if ( httpHost != null ) {
			try {
				final BasicAuthHttpClientWrapper basicAuthHttpClientWrapper = HttpClientManager.getBasicAuthHttpClient(httpHost);
				final HttpPost httppost = HttpClientFactory.createHttpPost(urlString);
				httppost.setRequestBytes(body);
				httppost.addHeader("Accept", "*/*");
				if ( headers != null ) {
					for ( final Map.Entry<String, String> entry : headers.entrySet() ) {
						httppost.addHeader(entry.getKey(), entry.getValue());
					}
				}

				response = basicAuthHttpClientWrapper.getHttpClient().execute(httpHost, httppost);
				content = new HttpContent(response.getStatusCode());

				if ( response != null && Integer.toString(response.getStatusCode()).startsWith("2") ) {
					content.setContent(response.getContentAsString());
				}
				if ( response != null )
					content.setHeaders(response.getAllHeaders());
			}
			finally {
				if ( response != null ) {
					response.consumeContent();
				}
			}
		}
		return content;
	}

	/**
	 * Perform HTTP/HTTPS DELETE (blocking)
	 *
	 * @param urlString
	 *            url of the resource to delete
	 * @return HttpContent The content from the URL
	 * @throws net.dorroria.ccps.http.HttpClientException
	 * @throws IOException
	 */
	public static HttpContent doDelete(final String urlString)
			throws HttpClientException, IOException {
		// Same flow as GET, but with no caller headers, and the body is always read as a string.
		final HttpHost httpHost = HttpClientFactory.createHttpHost(urlString);

		HttpResponse response = null;
		HttpContent content = null;
		if ( httpHost != null ) {
			try {
				final BasicAuthHttpClientWrapper basicAuthHttpClientWrapper = HttpClientManager.getBasicAuthHttpClient(httpHost);
				final HttpDelete httpdelete = HttpClientFactory.createHttpDelete(urlString);

				httpdelete.addHeader("Accept", "*/*");

				response = basicAuthHttpClientWrapper.getHttpClient().execute(httpHost, httpdelete);
				content = new HttpContent(response.getStatusCode());

				if ( response != null && Integer.toString(response.getStatusCode()).startsWith("2") ) {
					content.setContent(response.getContentAsString());
				}

				if ( response != null )
					content.setHeaders(response.getAllHeaders());
			}
			finally {
				if ( response != null ) {
					response.consumeContent();
				}
			}
		}
		return content;
	}

	/**
	 * Perform HTTP/HTTPS PUT with request String (blocking)
	 *
	 * @param urlString
	 *            url to upload
	 * @param body
	 *            payload to send
	 * @return HttpContent The content from the URL
	 * @throws net.dorroria.ccps.http.HttpClientException
	 * @throws IOException
	 */
	@ScriptCallable
	public static HttpContent doPut(final String urlString,
	                                final String body, final Map<String, String> headers)
			throws HttpClientException, IOException {
		final HttpHost httpHost = HttpClientFactory.createHttpHost(urlString);

		HttpResponse response = null;
		HttpContent content = null;
		if ( httpHost != null ) {
			try {
				final BasicAuthHttpClientWrapper basicAuthHttpClientWrapper = HttpClientManager.getBasicAuthHttpClient(httpHost);
				final HttpPut httpput = HttpClientFactory.createHttpPut(urlString);
				httpput.addHeader("Accept", "*/*");
				httpput.setRequestString(body);

				// As with GET, caller headers are appended after the default Accept.
				if ( headers != null ) {
					for ( final Map.Entry<String, String> entry : headers.entrySet() ) {
						httpput.addHeader(entry.getKey(), entry.getValue());
					}
				}

				response = basicAuthHttpClientWrapper.getHttpClient().execute(httpHost, httpput);
				content = new HttpContent(response.getStatusCode());

				if ( response != null && Integer.toString(response.getStatusCode()).startsWith("2") ) {
					content.setContent(response.getContentAsString());
				}
				if ( response != null )
					content.setHeaders(response.getAllHeaders());
			}
			finally {
				if ( response != null ) {
					response.consumeContent();
				}
			}
		}
		return content;
	}

	/**
	 * Perform HTTP/HTTPS PUT with request File (blocking)
	 *
	 * @param urlString
	 *            url to upload
	 * @param body
	 *            File payload to send
	 * @return HttpContent The content from the URL
	 * @throws HttpClientException
	 * @throws IOException
	 */

	@ScriptCallable
	public static HttpContent doPut(final String urlString, final File body,
	                                final Map<String, String> headers) throws HttpClientException,
			IOException {
		final HttpHost httpHost = HttpClientFactory.createHttpHost(urlString);

		HttpResponse response = null;
		HttpContent content = null;
		if ( httpHost != null ) {
			try {
				final BasicAuthHttpClientWrapper basicAuthHttpClientWrapper = HttpClientManager.getBasicAuthHttpClient(httpHost);
				final HttpPut httpput = HttpClientFactory.createHttpPut(urlString);
				httpput.setFile(body);

				httpput.addHeader("Accept", "*/*");

				if ( headers != null ) {
					for ( final Map.Entry<String, String> entry : headers.entrySet() ) {
						httpput.addHeader(entry.getKey(), entry.getValue());
					}
				}

				response = basicAuthHttpClientWrapper.getHttpClient().execute(httpHost, httpput);
				content = new HttpContent(response.getStatusCode());

				if ( response != null && Integer.toString(response.getStatusCode()).startsWith("2") ) {
					content.setContent(response.getContentAsString());
				}
				if ( response != null )
					content.setHeaders(response.getAllHeaders());
			}
			finally {
				if ( response != null ) {
					response.consumeContent();
				}
			}
		}
		return content;
	}

	/**
	 * Perform HTTP/HTTPS PUT with request byte[] (blocking)
	 *
	 * @param urlString
	 *            url to upload
	 * @param body
	 *            byte[] payload to send
	 * @return HttpContent The content from the URL
	 * @throws net.dorroria.ccps.http.HttpClientException
	 * @throws IOException
	 */
	@ScriptCallable
	public static HttpContent doPut(final String urlString, final byte[] body)
			throws HttpClientException, IOException {
		return doPut(urlString, body, null);
	}

	@ScriptCallable
	public static HttpContent doPut(final String urlString, final File body) throws HttpClientException,
			IOException {
		return doPut(urlString, body, null);
	}

	@ScriptCallable
	public static HttpContent doPut(final String urlString,
	                                final String body) throws HttpClientException,
			IOException {
		return doPut(urlString, body, null);
	}

	@ScriptCallable
	public static HttpContent doPut(final String urlString,
	                                final byte[] body, final Map<String, String> headers)
			throws HttpClientException, IOException {
		final HttpHost httpHost = HttpClientFactory.createHttpHost(urlString);

		HttpResponse response = null;
		HttpContent content = null;
		if ( httpHost != null ) {
			try {
				final BasicAuthHttpClientWrapper basicAuthHttpClientWrapper = HttpClientManager.getBasicAuthHttpClient(httpHost);
				final HttpPut httpput = HttpClientFactory.createHttpPut(urlString);
				httpput.setRequestBytes(body);

				httpput.addHeader("Accept", "*/*");

				if ( headers != null ) {
					for ( final Map.Entry<String, String> entry : headers.entrySet() ) {
						httpput.addHeader(entry.getKey(), entry.getValue());
					}
				}

				response = basicAuthHttpClientWrapper.getHttpClient().execute(httpHost, httpput);
				content = new HttpContent(response.getStatusCode());

				if ( response != null && Integer.toString(response.getStatusCode()).startsWith("2") ) {
					content.setContent(response.getContentAsString());
				}
				if ( response != null )
					content.setHeaders(response.getAllHeaders());
			}
			finally {
				if ( response != null ) {
					response.consumeContent();
				}
			}
		}
		return content;
	}
}
