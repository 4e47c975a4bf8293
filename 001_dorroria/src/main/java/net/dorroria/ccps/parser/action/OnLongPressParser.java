/*
 * Matches the OnLongPress name exactly; a null name throws NullPointerException.
 */
package net.dorroria.ccps.parser.action;

public class OnLongPressParser {
	
	public static final String ONLONGPRESS_ELEMENT = "OnLongPress";
	
	public static boolean isOnLongPressElement(String elementName) {
		return elementName.equals(ONLONGPRESS_ELEMENT);
	}

}
