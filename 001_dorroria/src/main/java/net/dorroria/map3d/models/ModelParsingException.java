/*
 * Checked exception for tile content a model parser cannot read; it only passes its arguments to
 * Exception.
 */
package net.dorroria.map3d.models;

public class ModelParsingException extends Exception {
	private static final long serialVersionUID = 4350672023324759467L;

	public ModelParsingException() {
		super();
	}

	public ModelParsingException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public ModelParsingException(final String message) {
		super(message);
	}

	public ModelParsingException(final Throwable cause) {
		super(cause);
	}

}
