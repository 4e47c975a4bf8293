/*
 * Keeps one shared HTTP client per combination of target host, basic-auth mode and certificate
 * flag, in a map that every method locks on. getBasicAuthHttpClient picks credentials, builds a
 * key and returns the cached wrapper. It replaces the wrapper when the credentials have changed
 * and creates a new client through HttpClientFactory on a miss. setCertificate and setUseCert only
 * affect keys built afterwards. shutdownAll shuts down and drops every cached client.
 */
package net.dorroria.ccps.http;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.hardware.DeviceInfo;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.PKCS12;
import net.dorroria.ccps.util.EnvironmentFactory;

public class HttpClientManager {

	private static final Logger LOG = LoggerFactory.getLogger();

	private static final HashMap<MyCacheKey, BasicAuthHttpClientWrapper> cache = new HashMap<MyCacheKey, BasicAuthHttpClientWrapper>();

	public static final int MAX_TOTAL_CONNECTIONS = 50;
	public static final int MAX_TOTAL_CONNECTIONS_PER_ROUTE = 15;
	public static final int SOCKET_BUFFER_SIZE = 8192;
	/**
	 * Read once when the class loads. The property is in seconds and is converted to milliseconds,
	 * so the default 60 becomes 60000.
	 */
	public static final int SO_TIMEOUT = PropertyManager.integerValueForKey("DEFAULT_REQUEST_TIMEOUT_SECONDS",
			Integer.valueOf(60)).intValue() * 1000;
	public static final int CONNECTION_TIMEOUT = 30 * 1_000;

	/**
	 * When non-null, this certificate blocks the device credentials below and is passed to every
	 * new PKI client.
	 */
	public static PKCS12 cert = null;
	/**
	 * Part of the cache key, so flipping it sends later lookups to different entries. Clients
	 * cached under the old value stay cached until shutdownAll.
	 */
	private static boolean useCert = false;

	public static void setUseCert(boolean useCert) {
		HttpClientManager.useCert = useCert;
	}

	public static void setCertificate(PKCS12 cert) {
		// Turns useCert on only when a certificate replaces a null one. Clearing the certificate
		// with null leaves useCert unchanged; only setUseCert turns it off.
		if ( HttpClientManager.cert == null && cert != null )
			useCert = true;
		HttpClientManager.cert = cert;
	}

	public static BasicAuthHttpClientWrapper getBasicAuthHttpClient(HttpHost targetHost) {
		String username = null;
		String password = null;

		// Device credentials are used only for the hardcoded host, when a device username exists
		// and no certificate is set. Otherwise both stay null and the lookup takes the
		// non-basic-auth (PKI) path.
		if ( BasicCredentials.HARDCODED_HOST != null
				&& BasicCredentials.HARDCODED_HOST.equals(targetHost)
				&& BasicCredentials.getDeviceUsername() != null
				&& cert == null ) {
			username = BasicCredentials.getDeviceUsername();
			password = BasicCredentials.PASSWORD;
		}

		return getBasicAuthHttpClient(targetHost, username, password);
	}

	public static void removeFailedRequestFromCache(BasicAuthHttpClientWrapper brokenWrapper) {
		synchronized ( cache ) {
			// Removes the first entry whose value equals the wrapper, and does not shut its client
			// down.
			cache.values().remove(brokenWrapper); //remove its cache entry
		}
	}

	public static BasicAuthHttpClientWrapper getBasicAuthHttpClient(HttpHost targetHost,
	                                                                String username, String password) {
		synchronized ( cache ) {
			// Both values must be non-null; a username without a password still selects the PKI
			// client.
			boolean useBasicAuth = ( username != null && password != null );
			MyCacheKey thisCacheKey = new MyCacheKey(targetHost, useBasicAuth, useCert);

			if ( cache.containsKey(thisCacheKey) ) {
				BasicAuthHttpClientWrapper aux = cache.get(thisCacheKey);
				// Credentials are not part of the key, so the cached wrapper's stored values are
				// compared null-safely, and a mismatch evicts it.
				if ( useBasicAuth && ( !equalStrings(username, aux.getUsername())
						|| !equalStrings(password, aux.getPassword()) ) ) {
					LOG.info(HttpClientManager.class,
							"Credentials have changed for host: " + targetHost.toHostString()
									+ " removing old HttpClient from cache!");
					// shutdown old client
					aux.getHttpClient().shutdown();
					cache.remove(thisCacheKey);
				}
			}

			// Covers both a plain miss and the entry evicted just above.
			if ( !cache.containsKey(thisCacheKey) ) {
				if ( LOG != null )
					LOG.verbose(HttpClientManager.class, "Creating new HttpClient for " + thisCacheKey);
				CsltHttpClient httpClient;
				if ( useBasicAuth )
					httpClient = HttpClientFactory.createBasicAuthHttpClient(targetHost, username, password);
				else
					httpClient = HttpClientFactory.createPKIHttpClient(targetHost, cert);

				cache.put(thisCacheKey, new BasicAuthHttpClientWrapper(httpClient, username, password));
			}

			return cache.get(thisCacheKey);
		}
	}

	/**
	 * Key equality uses the host (null-safe) plus both flags. hashCode mixes the same three
	 * fields, using 1231 and 1237 for true and false.
	 */
	private static class MyCacheKey {

		private HttpHost targetHost;
		private boolean useBasicAuth;
		private boolean useCert;

		public MyCacheKey(final HttpHost targetHost, final boolean useBasicAuth, final boolean useCert) {
			this.targetHost = targetHost;
			this.useBasicAuth = useBasicAuth;
			this.useCert = useCert;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ( ( targetHost == null ) ? 0 : targetHost.hashCode() );
			result = prime * result + ( useBasicAuth ? 1231 : 1237 );
			result = prime * result + ( useCert ? 1231 : 1237 );
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if ( this == obj )
				return true;
			if ( obj == null )
				return false;
			if ( getClass() != obj.getClass() )
				return false;
			MyCacheKey other = (MyCacheKey) obj;
			if ( targetHost == null ) {
				if ( other.targetHost != null )
					return false;
			}
			else if ( !targetHost.equals(other.targetHost) )
				return false;
			if ( useBasicAuth != other.useBasicAuth )
				return false;
			if ( useCert != other.useCert )
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "MyCacheKey [targetHost=" + targetHost + ", useBasicAuth="
					+ useBasicAuth + ", useCert=" + useCert + "]";
		}

	}

	/**
	 * Returns true when both are null and false when exactly one is null.
	 */
	private static boolean equalStrings(String string1, String string2) {
		if ( string1 == null && string2 == null )
			return true;
		if ( string1 != null )
			return string1.equals(string2);
		return false;
	}

	public static void shutdownAll() {
		synchronized ( cache ) {
			for ( Map.Entry<MyCacheKey, BasicAuthHttpClientWrapper> entry
					: cache.entrySet() ) {
				entry.getValue().getHttpClient().shutdown();
			}
			cache.clear();
		}
	}

	public static void addHeaderInformation(HttpRequest httpRequest) {
		DeviceInfo device = EnvironmentFactory.getDeviceInfo();
		// Tags the request with the current device's ID from EnvironmentFactory.
		httpRequest.addHeader("X-Device-UUID", device.getDeviceID());
	}
}
