/*
 * Matches the OnBackground name exactly; a null name throws NullPointerException.
 */
package net.dorroria.ccps.parser.action;

public class OnBackgroundParser {
	
	public static final String ONBACKGROUND_ELEMENT = "OnBackground";
	
	public static boolean isOnBackgroundElement(String elementName) {
		return elementName.equals(ONBACKGROUND_ELEMENT);
	}

}
