/*
 * Matches the OnDelete name exactly; a null name throws NullPointerException.
 */
package net.dorroria.ccps.parser.action;

public class OnDeleteParser {
	
	public static final String ONDELETE_ELEMENT = "OnDelete";
	
	public static boolean isOnDeleteElement(String elementName) {
		return elementName.equals(ONDELETE_ELEMENT);
	}

}
