/*
 * Holds the outcome of one HTTP operation: request URL, status code as text, parsed body, content
 * type and headers, all set by the constructor and changeable through setters.
 * isCollectionResponse and getHeader are the only methods that inspect the stored values.
 */
package net.dorroria.ccps.openapi;

import java.util.Collection;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.http.HttpHeader;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class OperationResponse implements CCPSLoadable {

    private String contentType;
    private Object response;
    private String statusCode;
    private String requestUrl;
    private HttpHeader[] headers;

    public OperationResponse(String requestUrl, String statusCode, Object response, String contentType, HttpHeader[] headers) {
        super();
        this.response = response;
        this.contentType = contentType;
        this.requestUrl = requestUrl;
        this.statusCode = statusCode;
        this.headers = headers;
    }

    @ScriptCallable
    public boolean isCollectionResponse() {
        // True only for a non-null body that is a java.util.Collection; a map body or a single
        // object gives false.
        return response != null && (response instanceof Collection);
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @ScriptCallable
    public Object getResponse() {
        return response;
    }

    public void setResponse(Object response) {
        this.response = response;
    }

    @ScriptCallable
    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    @ScriptCallable
    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public HttpHeader[] getHeaders() {
        return headers;
    }

    public void setHeaders(HttpHeader[] headers) {
        this.headers = headers;
    }

    /**
     * Linear, case-insensitive search returning the first match: "content-type" finds a header
     * named "Content-Type"; null when there are no headers, no match, or headerName is null.
     */
    public HttpHeader getHeader(String headerName) {
        if (headers != null) {
            for (HttpHeader header : headers) {
                if (header.getName().equalsIgnoreCase(headerName)) {
                    return header;
                }
            }
        }
        return null;
    }
}
