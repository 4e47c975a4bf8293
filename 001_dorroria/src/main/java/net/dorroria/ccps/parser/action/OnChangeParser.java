/*
 * Matches the OnChange name exactly; a null name throws NullPointerException.
 */
package net.dorroria.ccps.parser.action;

public class OnChangeParser {
	
	public static final String ONCHANGE_ELEMENT = "OnChange";
	
	public static boolean isOnChangeElement(String elementName) {
		return elementName.equals(ONCHANGE_ELEMENT);
	}

}
