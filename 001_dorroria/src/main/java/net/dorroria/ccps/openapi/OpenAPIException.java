/*
 * Checked exception for OpenAPI failures, carrying a message and optionally the underlying cause.
 */
package net.dorroria.ccps.openapi;

public class OpenAPIException extends Exception {

    private static final long serialVersionUID = 3262388870246347631L;
    
    public OpenAPIException(String errorMessage, Throwable error) {
        super(errorMessage, error);
    }
    public OpenAPIException(String errorMessage) {
        super(errorMessage);
    }

}
