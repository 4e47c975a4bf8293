/*
 * Matches the OnEdit name exactly; a null name throws NullPointerException.
 */
package net.dorroria.ccps.parser.action;

public class OnEditParser {
	
	public static final String ONEDIT_ELEMENT = "OnEdit";
	
	public static boolean isOnEditElement(String elementName) {
		return elementName.equals(ONEDIT_ELEMENT);
	}

}
