/*
 * Matches the OnDismiss name through a literal, so null simply returns false.
 */
package net.dorroria.ccps.parser.action;

public class OnDismissParser {
	
	public static final String ONDISMISS_ELEMENT = "OnDismiss";
	
	public static boolean isOnDismissElement(String name) {
		return "OnDismiss".equals(name);
	}

}
