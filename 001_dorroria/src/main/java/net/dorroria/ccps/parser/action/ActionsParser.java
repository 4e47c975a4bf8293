/*
 * Adds an Action to the caller's list for each action start tag, handing it to ActionParser, and
 * stops at the closing Actions tag.
 */
package net.dorroria.ccps.parser.action;

import java.io.IOException;
import java.util.List;

import net.dorroria.ccps.obj.action.Action;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ActionsParser {

	public static final String ACTIONS_ELEMENT = "Actions";
	
	public static boolean isActionsElement(String elementName) {
		// The name must not be null.
		return elementName.equals(ACTIONS_ELEMENT);
	}
	
	public static void handleActionsElement(XmlPullParser xmlPullParser, List<Action> actions) throws XmlPullParserException, IOException {
		int eventType = xmlPullParser.getEventType();
		while(eventType != XmlPullParser.END_TAG || !isActionsElement(xmlPullParser.getName())) {
			switch(eventType) {
			case XmlPullParser.START_TAG:
				if(ActionParser.isActionElement(xmlPullParser.getName())) {
					// A null result from ActionParser is added as is; the parser then sits on the
					// action's end tag, so next() continues with the following content.
					actions.add(ActionParser.handleActionElement(xmlPullParser));
				}
				break;
			}
			
			// Next tag
			eventType = xmlPullParser.next();
		}
	}
	
}
