/*
 * Matches the OnMove name exactly; a null name throws NullPointerException.
 */
package net.dorroria.ccps.parser.action;

public class OnMoveParser {
	public static final String ONMOVE_ELEMENT = "OnMove";
	
	public static boolean isOnMoveElement(String elementName) {
		return elementName.equals(ONMOVE_ELEMENT);
	}
}
