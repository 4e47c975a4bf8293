/*
 * Checked exception for invalid 3D tile data, thrown for example by
 * BinaryBodyReference.setByteOffset on a negative offset; each constructor passes its arguments
 * straight to Exception.
 */
package net.dorroria.map3d.models.tiles3d;

public class Tiles3dException extends Exception {
	private static final long serialVersionUID = -1192394370023792550L;
	
	public Tiles3dException() {
		super();
	}
	
	public Tiles3dException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
	
	public Tiles3dException(String message, Throwable cause) {
		super(message, cause);
	}

	public Tiles3dException(String message) {
		super(message);
	}

	public Tiles3dException(Throwable cause) {
		super(cause);
	}
	
}
