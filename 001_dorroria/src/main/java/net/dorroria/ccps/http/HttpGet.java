/*
 * Marker type for a GET request; the retriever builds one per remote load.
 */
package net.dorroria.ccps.http;

public interface HttpGet extends HttpRequest {
}
