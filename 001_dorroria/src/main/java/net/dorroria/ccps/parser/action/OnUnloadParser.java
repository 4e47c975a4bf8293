/*
 * Matches the OnUnload name exactly; a null name throws NullPointerException.
 */
package net.dorroria.ccps.parser.action;

public class OnUnloadParser {
	
	public static final String ONUNLOAD_ELEMENT = "OnUnload";
	
	public static boolean isOnUnloadElement(String elementName) {
		return elementName.equals(ONUNLOAD_ELEMENT);
	}

}
