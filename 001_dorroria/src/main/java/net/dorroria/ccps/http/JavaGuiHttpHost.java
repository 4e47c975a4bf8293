/*
 * Adapts an Apache HttpHost to the framework's HttpHost interface by forwarding each call to the
 * wrapped instance, including equality, hashing and text.
 */
package net.dorroria.ccps.http;

/**
 * HttpHost over Apache's org.apache.http.HttpHost; equal when scheme, host name and port are equal.
 */
public class JavaGuiHttpHost implements HttpHost {

	private final org.apache.http.HttpHost innerHost;

	public JavaGuiHttpHost(org.apache.http.HttpHost innerHost) {
		this.innerHost = innerHost;
	}

	public org.apache.http.HttpHost getInnerHost() {
		return innerHost;
	}

	public int getPort() {
		return innerHost.getPort();
	}

	@Override
	public String toURI() {
		return innerHost.toURI();
	}

	@Override
	public String toHostString() {
		return innerHost.toHostString();
	}

	@Override
	public String getHostName() {
		return innerHost.getHostName();
	}

	@Override
	public boolean equals(Object obj) {
		// Only another JavaGuiHttpHost can be equal, so comparing against a raw Apache host gives
		// false even when it holds the same values.
		return obj instanceof JavaGuiHttpHost && innerHost.equals(((JavaGuiHttpHost) obj).innerHost);
	}

	@Override
	public int hashCode() {
		// Delegates to the wrapped host so that equal wrappers hash alike, as equals requires.
		return innerHost.hashCode();
	}

	@Override
	public String toString() {
		return innerHost.toString();
	}
}
