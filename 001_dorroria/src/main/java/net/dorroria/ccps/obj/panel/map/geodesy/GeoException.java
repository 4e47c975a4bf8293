/*
 * Checked exception for geodesy errors; each constructor forwards its message and cause, as given,
 * to the matching Exception constructor.
 */
package net.dorroria.ccps.obj.panel.map.geodesy;

public class GeoException extends Exception {

    private static final long serialVersionUID = -1502529512076656206L;

    public GeoException() {
    }

    public GeoException(String message, Throwable cause) {
        super(message, cause);
    }

    public GeoException(String message) {
        super(message);
    }

    public GeoException(Throwable cause) {
        super(cause);
    }
}
