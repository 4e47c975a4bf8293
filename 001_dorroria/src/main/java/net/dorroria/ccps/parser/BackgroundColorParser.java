/*
 * Returns the text of a BackgroundColor element, trimmed, by reading events until that element's
 * end tag. If the element holds no text, the result is an empty string.
 */
package net.dorroria.ccps.parser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BackgroundColorParser {

	// *****************************************************************************
	// Background Color
	// *****************************************************************************
	private static final String BACKGROUND_COLOR_ELEMENT = "BackgroundColor";

	public static boolean isBackgroundColorElement(String name) {
		// The constant is compared first, so a null name returns false rather than throwing.
		return BACKGROUND_COLOR_ELEMENT.equals(name);
	}
	
	public static String handleBackgroundColorElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
		int eventType = xmlPullParser.getEventType();
		String backgroundColor = "";
		while(!(eventType == XmlPullParser.END_TAG && isBackgroundColorElement(xmlPullParser.getName()))) {
			switch(eventType) {
			case XmlPullParser.TEXT:
				// Each TEXT event overwrites the previous value, so only the last text chunk is
				// kept. For example, " abc " becomes "abc".
				backgroundColor =  xmlPullParser.getText().trim();
				break;
			}
			eventType = xmlPullParser.next();
		}
		
		return backgroundColor; 
	}
	
}
