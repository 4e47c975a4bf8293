/*
 * Matches the OnSubmit name exactly; a null name throws NullPointerException.
 */
package net.dorroria.ccps.parser.action;

public class OnSubmitParser {
	
	public static final String ONSUBMIT_ELEMENT = "OnSubmit";
	
	public static boolean isOnSubmitElement(String elementName) {
		return elementName.equals(ONSUBMIT_ELEMENT);
	}

}
