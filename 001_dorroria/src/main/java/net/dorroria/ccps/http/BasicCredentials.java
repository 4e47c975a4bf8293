/*
 * Global static credential and host settings; when HARDCODED_HOST is set, NetworkStatus.canConnect
 * checks connectivity against it.
 */
package net.dorroria.ccps.http;

public class BasicCredentials {

	public static HttpHost HARDCODED_HOST = null;
	public static String USERNAME;
	public static String PASSWORD;
	public static String JSESSIONID;

	/**
	 *
	 * @return The current settings username.
	 */
	public static String getDeviceUsername() {
		return USERNAME != null ? USERNAME : null;
	}
}
