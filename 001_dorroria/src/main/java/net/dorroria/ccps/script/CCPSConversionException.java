/*
 * Package-private checked exception that wraps the cause of a failed conversion, with an optional
 * message.
 */
package net.dorroria.ccps.script;

class CCPSConversionException extends Exception {

    private static final long serialVersionUID = 1L;

    public CCPSConversionException(Throwable throwable) {
        super(throwable);
    }

    public CCPSConversionException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
