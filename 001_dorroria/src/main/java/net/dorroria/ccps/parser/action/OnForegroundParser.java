/*
 * Matches the OnForeground name exactly; a null name throws NullPointerException.
 */
package net.dorroria.ccps.parser.action;

public class OnForegroundParser {
	public static final String ONFOREGROUND_ELEMENT = "OnForeground";
	
	public static boolean isOnForegroundElement(String elementName) {
		return elementName.equals(ONFOREGROUND_ELEMENT);
	}
}
