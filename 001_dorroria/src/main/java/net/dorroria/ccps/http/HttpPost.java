/*
 * Marker type for a POST request; its body setters come from HttpEntityEnclosingRequest.
 */
package net.dorroria.ccps.http;

public interface HttpPost extends HttpEntityEnclosingRequest {

}
