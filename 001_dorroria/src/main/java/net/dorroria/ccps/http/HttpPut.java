/*
 * Marker type for a PUT request; its body setters come from HttpEntityEnclosingRequest.
 */
package net.dorroria.ccps.http;

public interface HttpPut extends HttpEntityEnclosingRequest {
}
