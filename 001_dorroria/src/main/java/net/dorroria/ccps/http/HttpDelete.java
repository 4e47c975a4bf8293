/*
 * Marker type for a DELETE request; it adds nothing to HttpRequest.
 */
package net.dorroria.ccps.http;

public interface HttpDelete extends HttpRequest {
}
