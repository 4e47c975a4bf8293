/*
 * A static facade that hands every creation call to one implementation stored in IMPL. It builds
 * hosts, plain, basic-auth and PKI clients, GET/POST/PUT/DELETE requests and large-file
 * downloaders. IMPL starts as null, so a subclass instance must be assigned before any static
 * method runs, or the call throws NullPointerException. The no-argument request creators pass a
 * null URL, and the implementation decides what that means.
 */
package net.dorroria.ccps.http;

import net.dorroria.ccps.script.PKCS12;
import net.dorroria.ccps.script.function.FunctionBasedCallback;

public abstract class HttpClientFactory {

	/**
	 * Public and mutable, so whichever code assigns it last decides the implementation for every
	 * caller.
	 */
	public static HttpClientFactory IMPL = null;

	public static HttpHost createHttpHost(String url) {
		return IMPL._createHttpHost(url);
	}

	public static CsltHttpClient createHttpClient(HttpHost httpHost) {
		return IMPL._createHttpClient(httpHost);
	}

	public static CsltHttpClient createBasicAuthHttpClient(
			HttpHost httpHost, String username, String password) {
		return IMPL._createBasicAuthHttpClient(httpHost, username, password);
	}

	public static CsltHttpClient createPKIHttpClient(
			HttpHost httpHost, PKCS12 pkcs12Cert) {
		return IMPL._createPKIHttpClient(httpHost, pkcs12Cert);
	}

	/**
	 * Delegates with a null URL. The same pattern is used for POST, DELETE and PUT.
	 */
	public static HttpGet createHttpGet() {
		return createHttpGet(null);
	}

	public static HttpGet createHttpGet(String url) {
		return IMPL._createHttpGet(url);
	}

	public static HttpPost createHttpPost() {
		return createHttpPost(null);
	}

	public static HttpPost createHttpPost(String url) {
		return IMPL._createHttpPost(url);
	}

	public static HttpDelete createHttpDelete() {
		return createHttpDelete(null);
	}

	public static HttpDelete createHttpDelete(String url) {
		return IMPL._createHttpDelete(url);
	}

	public static HttpPut createHttpPut() {
		return createHttpPut(null);
	}

	public static HttpPut createHttpPut(String url) {
		return IMPL._createHttpPut(url);
	}

	public static LargeFileDownloader createLargeFileDownloader(
			FunctionBasedCallback b4MoveFileCallBack,
			FunctionBasedCallback dlCompleteCallBack,
			String location){
		return IMPL._createLargeFileDownloader(b4MoveFileCallBack,dlCompleteCallBack,location);
	}

	/**
	 * Subclasses implement these hooks. The static wrappers above add no checks of their own, so
	 * null handling and failures are entirely up to the implementation.
	 */
	protected abstract HttpHost _createHttpHost(String url);

	protected abstract CsltHttpClient _createHttpClient(HttpHost httpHost);

	protected abstract CsltHttpClient _createBasicAuthHttpClient(
			HttpHost httpHost, String username, String password);

	protected abstract CsltHttpClient _createPKIHttpClient(
			HttpHost httpHost, PKCS12 pkcs12Cert);

	protected abstract HttpGet _createHttpGet(String url);

	protected abstract HttpPost _createHttpPost(String url);

	protected abstract HttpDelete _createHttpDelete(String url);

	protected abstract HttpPut _createHttpPut(String url);

	protected abstract LargeFileDownloader _createLargeFileDownloader(
			FunctionBasedCallback b4MoveFileCallBack,
			FunctionBasedCallback dlCompleteCallback,
			String location);
}
