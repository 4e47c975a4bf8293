/*
 * Target host of a request, given as a URI, a host string or a bare name.
 */
package net.dorroria.ccps.http;

public interface HttpHost {
	String toURI();

	String toHostString();

	String getHostName();
}
