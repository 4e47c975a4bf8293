/*
 * Collects the Button children of a TitleBar element into a new TitleBar, in document order, and
 * returns once the parser reaches the TitleBar end tag; other elements inside are skipped.
 */
package net.dorroria.ccps.parser.screen;

import java.io.IOException;

import net.dorroria.ccps.obj.screen.TitleBar;
import net.dorroria.ccps.parser.widget.ButtonParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TitleBarParser {

	public static final String TITLE_BAR_ELEMENT = "TitleBar";
	
	public static boolean isTitleBarElement(String localName) {
		return localName.equals(TITLE_BAR_ELEMENT);
	}
	
	public static TitleBar handleTitleBarElement(XmlPullParser parser) throws XmlPullParserException,
			IOException {

		TitleBar titleBar = new TitleBar();

		int eventType = parser.getEventType();

		// The first pass sees the TitleBar start tag itself, which is not a button, before next()
		// moves into its children.
		while (eventType != XmlPullParser.END_TAG || !isTitleBarElement(parser.getName())) {

			if (eventType == XmlPullParser.START_TAG) {
				if (ButtonParser.isButtonElement(parser.getName())) {
					titleBar.getButtons().add(ButtonParser.handleButtonElement(parser));
				}
			}

			eventType = parser.next();
		}

		return titleBar;
	}
	
}
