package net.dorroria.ccps.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Helpers for building request URLs.
 */
public class HTTPRequestHelper implements CCPSLoadable {

	/**
	 * Encodes a value for a query string (application/x-www-form-urlencoded, UTF-8).
	 */
	@ScriptCallable
	public static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
