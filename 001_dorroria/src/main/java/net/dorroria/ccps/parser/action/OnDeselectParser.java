/*
 * Matches the OnDeselect name exactly; a null name throws NullPointerException.
 */
package net.dorroria.ccps.parser.action;

public class OnDeselectParser {
	public static final String ONDESELECT_ELEMENT = "OnDeselect";
	
	public static boolean isOnDeselectElement(String elementName) {
		return elementName.equals(ONDESELECT_ELEMENT);
	}
}
