/*
 * Pairs an HTTP client with a username and password fixed at construction. It only stores and
 * returns them and sends no requests itself.
 */
package net.dorroria.ccps.http;

public class BasicAuthHttpClientWrapper {
	private CsltHttpClient httpClient;
	private String username;
	private String password;

	public BasicAuthHttpClientWrapper(CsltHttpClient httpClient, String username, String password) {
		this.httpClient = httpClient;
		this.username = username;
		this.password = password;
	}

	public CsltHttpClient getHttpClient() {
		return httpClient;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
