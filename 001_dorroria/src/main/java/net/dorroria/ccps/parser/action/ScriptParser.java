/*
 * Reads a Script element's text, advancing the parser from its start tag to the matching end tag.
 */
package net.dorroria.ccps.parser.action;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScriptParser {
	
	public static final String SCRIPT_ELEMENT = "Script";
	
	public static boolean isScriptElement(String elementName) {
		return elementName.equals(SCRIPT_ELEMENT);
	}
	
	public static String handleScriptElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
		String script = null;
		
		int eventType = xmlPullParser.getEventType();
		while(eventType != XmlPullParser.END_TAG || !isScriptElement(xmlPullParser.getName())) {
			switch(eventType) {
			// Each TEXT event overwrites the previous one, so text split by a child element keeps
			// only its last part.
			case XmlPullParser.TEXT:
				// Read our script and trim any whitespace off of it before setting it
				script = xmlPullParser.getText().trim();
				break;
			}
			
			// Next tag
			eventType = xmlPullParser.next();
		}
		
		// Null when the element had no text; the parser is left on </Script>.
		return script;
	}

}
