/*
 * Unchecked exception for a pattern that fails to compile; JavaUtilRegex wraps
 * PatternSyntaxException in it, keeping the original message and cause.
 */
package net.dorroria.map3d.util.regex;

public class RegexSyntaxException extends RuntimeException {

	private static final long serialVersionUID = 1278917342717075429L;

	public RegexSyntaxException() {
        super();
    }

    public RegexSyntaxException(String message) {
        super(message);
    }

    public RegexSyntaxException(Throwable cause) {
        super(cause);
    }

    public RegexSyntaxException(String message, Throwable cause) {
        super(message, cause);
    }

}
