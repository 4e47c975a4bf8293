/*
 * Matches the OnAdd name; null-safe because the constant calls equals.
 */
package net.dorroria.ccps.parser.action;

public class OnAddParser {
	
	public static final String ONADD_ELEMENT = "OnAdd";
	
	public static boolean isOnAddElement(String elementName) {
		return ONADD_ELEMENT.equals(elementName);
	}

}
