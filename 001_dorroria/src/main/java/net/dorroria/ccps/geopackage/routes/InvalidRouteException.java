/*
 * Checked exception for routes that are not valid. Its four constructors pass an optional message
 * and cause straight to Exception and add no state.
 */
package net.dorroria.ccps.geopackage.routes;

public class InvalidRouteException extends Exception {
    private static final long serialVersionUID = -5109527860740404966L;

    public InvalidRouteException() {
    }

    public InvalidRouteException(final String message) {
        super(message);
    }

    public InvalidRouteException(final Throwable t) {
        super(t);
    }

    public InvalidRouteException(final String message, final Throwable t) {
        super(message, t);
    }
}
