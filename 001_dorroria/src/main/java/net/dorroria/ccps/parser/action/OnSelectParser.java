/*
 * Matches the OnSelect name exactly; a null name throws NullPointerException.
 */
package net.dorroria.ccps.parser.action;

public class OnSelectParser {
	public static final String ONSELECT_ELEMENT = "OnSelect";
	
	public static boolean isOnSelectElement(String elementName) {
		return elementName.equals(ONSELECT_ELEMENT);
	}
}
