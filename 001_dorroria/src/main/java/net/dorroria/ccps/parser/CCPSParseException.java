package net.dorroria.ccps.parser;

/**
 * This is an exception that will be thrown if there is a problem parsing a CCPS.
 * 
 */
public class CCPSParseException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Instantiates a new CCPSParseException based on a <code>Throwable</code>.
	 * @param throwable the throwable.
	 */
    public CCPSParseException(Throwable throwable){
        // Both constructors keep the cause, so the underlying parser or I/O error stays reachable
        // through getCause.
        super(throwable);
    }

    /**
     * Instantiates a new CCPSParseException based on a string message and a <code>Throwable</code>.
     * @param message the string message.
     * @param throwable the throwable.
     */
    public CCPSParseException(String message,Throwable throwable){
        super(message,throwable);
    }

}
