/*
 * Matches the OnPress name exactly; a null name throws NullPointerException.
 */
package net.dorroria.ccps.parser.action;

public class OnPressParser {
	
	public static final String ONPRESS_ELEMENT = "OnPress";
	
	public static boolean isOnPressElement(String elementName) {
		return elementName.equals(ONPRESS_ELEMENT);
	}

}
