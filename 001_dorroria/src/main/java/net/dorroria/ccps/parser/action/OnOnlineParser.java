/*
 * Matches the OnOnline name; null-safe because the constant calls equals.
 */
package net.dorroria.ccps.parser.action;

public class OnOnlineParser {
	
	public static final String ON_ONLINE_ELEMENT = "OnOnline";
	
	public static boolean isOnOnlineElement(String elementName) {
		return ON_ONLINE_ELEMENT.equals(elementName);
	}

}
