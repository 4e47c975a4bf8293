/*
 * Matches the OnLoad name exactly; a null name throws NullPointerException.
 */
package net.dorroria.ccps.parser.action;

public class OnLoadParser {
	
	public static final String ONLOAD_ELEMENT = "OnLoad";
	
	public static boolean isOnLoadElement(String elementName) {
		return elementName.equals(ONLOAD_ELEMENT);
	}

}
