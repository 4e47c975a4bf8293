/*
 * Parses a TabbedScreen by running the shared screen-type loop with a callback. The callback
 * parses each Tab child through TabParser and appends it to the screen's tab list in document
 * order; other unrecognised children are ignored.
 */
package net.dorroria.ccps.parser.screen;

import java.io.IOException;

import net.dorroria.ccps.obj.screen.TabbedScreen;
import net.dorroria.ccps.parser.UnknownElementCallback;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TabbedScreenParser extends ScreenTypeParser {

	public static final String TABBED_SCREEN_ELEMENT = "TabbedScreen";
	
	public static boolean isTabbedScreenElement(String localName) {
		return localName.equals(TABBED_SCREEN_ELEMENT);
	}

	public static TabbedScreen handleTabbedScreenElement(XmlPullParser parser) throws XmlPullParserException,
			IOException {

		final TabbedScreen tabbedScreen = new TabbedScreen();

		handleScreenTypeElement(parser, tabbedScreen, new UnknownElementCallback() {
			@Override
			public void handle(XmlPullParser parser) throws XmlPullParserException, IOException {
				if (TabParser.isTabElement(parser.getName())) {
					// TabParser consumes the Tab through its end tag, so the shared loop resumes
					// after it instead of treating that end tag as the TabbedScreen's end.
					tabbedScreen.getTabs().add(TabParser.handleTabElement(parser));
				}
			}
		});

		return tabbedScreen;
	}

}
