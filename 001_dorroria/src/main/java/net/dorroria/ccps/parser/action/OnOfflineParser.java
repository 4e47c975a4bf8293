/*
 * Matches the OnOffline name; null-safe because the constant calls equals.
 */
package net.dorroria.ccps.parser.action;

public class OnOfflineParser {
	
	public static final String ON_OFFLINE_ELEMENT = "OnOffline";
	
	public static boolean isOnOfflineElement(String elementName) {
		return ON_OFFLINE_ELEMENT.equals(elementName);
	}

}
