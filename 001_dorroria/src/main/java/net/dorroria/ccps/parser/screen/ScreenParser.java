/*
 * Parses a Screen element by handing the shared work (attributes, title, title bar, and the loop
 * to the end tag) to ScreenTypeParser. It supplies a callback for screen-specific children: a
 * panel, a button bar, or a ButtonBarRef reference. Any other child goes to an optional outer
 * callback, which is how TabParser reuses this logic and adds its own elements.
 */
package net.dorroria.ccps.parser.screen;

import java.io.IOException;

import net.dorroria.ccps.obj.screen.Screen;
import net.dorroria.ccps.parser.RefParser;
import net.dorroria.ccps.parser.UnknownElementCallback;
import net.dorroria.ccps.parser.panel.PanelParser;
import net.dorroria.ccps.parser.widget.buttonbar.ButtonBarParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScreenParser extends ScreenTypeParser {

	public static final String SCREEN_ELEMENT = "Screen";
	public static final String ASSOCIATED_MENU_ATTRIBUTE = "AssociatedMenu";
	
	public static boolean isScreenElement(String localName) {
		return localName.equals(SCREEN_ELEMENT);
	}

	public static Screen handleScreenElement(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		Screen screen = new Screen();
		// With no outer callback, children other than panels and button bars are ignored.
		handleScreenElement(parser, screen, null);
		return screen;
	}

	public static void handleScreenElement(XmlPullParser parser, final Screen screen,
			final UnknownElementCallback unknownCallback) throws XmlPullParserException, IOException {
		// The anonymous callback captures screen and unknownCallback, which is why both parameters
		// are final.
		handleScreenTypeElement(parser, screen, new UnknownElementCallback() {
			@Override
			public void handle(XmlPullParser parser) throws XmlPullParserException, IOException {
				if (PanelParser.isPanelElement(parser.getName())) {
					screen.setPanel(PanelParser.handlePanelElement(parser));
				} else if (ButtonBarParser.isButtonBarElement(parser.getName())) {
					screen.setButtonBar(ButtonBarParser.handleButtonBarElement(parser));
				} else if (RefParser.isRefElement(parser.getName(), "ButtonBarRef")) {
					screen.setButtonBarRef(RefParser.handleRefElement(parser));
				} else if (unknownCallback != null) {
					unknownCallback.handle(parser);
				}
			}
		});
	}
	
}
