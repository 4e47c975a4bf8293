/*
 * Checked exception carrying a message and an optional cause, with the usual empty, message and
 * message-with-cause constructors.
 */
package net.dorroria.ccps.geopackage;

public class SpatialLiteException extends Exception {

    private static final long serialVersionUID = 1620557272305381744L;

    public SpatialLiteException() {
    }

    public SpatialLiteException(String message) {
        super(message);
    }

    public SpatialLiteException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
