/*
 * Checked throwable with a message, caught and logged by A_StarSearch constructors.
 */
package net.dorroria.ccps.gml.navigation;

public class GMLParseException extends Throwable{
	private static final long serialVersionUID = -4392592383249748368L;
	public GMLParseException (String msg) {
		super(msg);
	}
}
