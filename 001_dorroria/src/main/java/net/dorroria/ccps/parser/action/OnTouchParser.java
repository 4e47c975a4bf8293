/*
 * Matches the OnTouch name exactly; a null name throws NullPointerException.
 */
package net.dorroria.ccps.parser.action;

public class OnTouchParser {
	
	public static final String ONTOUCH_ELEMENT = "OnTouch";
	
	public static boolean isOnTouchElement(String elementName) {
		return elementName.equals(ONTOUCH_ELEMENT);
	}

}
