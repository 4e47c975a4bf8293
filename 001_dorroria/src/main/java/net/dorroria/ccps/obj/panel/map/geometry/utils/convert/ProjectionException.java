/*
 * Checked exception that carries a message and, through the second constructor, the exception that
 * caused the failure.
 */
package net.dorroria.ccps.obj.panel.map.geometry.utils.convert;

/**
 * A reprojection failure.
 */
public class ProjectionException extends Exception {

    private static final long serialVersionUID = 6514732940255130542L;

    public ProjectionException(String message) {
        super(message);
    }

    public ProjectionException(String message, Exception cause) {
        super(message, cause);
    }
}
