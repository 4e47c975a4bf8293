/*
 * Matches the OnRightClick name; null-safe because the constant calls equals.
 */
package net.dorroria.ccps.parser.action;

public class OnRightClickParser {
	
	public static final String ONRIGHTCLICK_ELEMENT = "OnRightClick";
	
	public static boolean isOnRightClickElement(String elementName) {
		return ONRIGHTCLICK_ELEMENT.equals(elementName);
	}

}
