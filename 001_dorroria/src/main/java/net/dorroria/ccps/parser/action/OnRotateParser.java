/*
 * Matches the OnRotate name exactly; a null name throws NullPointerException.
 */
package net.dorroria.ccps.parser.action;

public class OnRotateParser {
	
	public static final String ONROTATE_ELEMENT = "OnRotate";
	
	public static boolean isOnRotateElement(String elementName) {
		return elementName.equals(ONROTATE_ELEMENT);
	}

}
