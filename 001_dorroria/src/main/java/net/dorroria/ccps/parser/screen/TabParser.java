/*
 * Parses a Tab as a Screen with extras: it reads the optional isDefault flag, then reuses
 * ScreenParser's element handling. It passes a callback that picks up an Image child, the one
 * element beyond what a Screen accepts. The tab is returned once the shared loop reaches its end
 * tag.
 */
package net.dorroria.ccps.parser.screen;

import java.io.IOException;

import net.dorroria.ccps.obj.screen.Tab;
import net.dorroria.ccps.parser.ImageParser;
import net.dorroria.ccps.parser.UnknownElementCallback;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TabParser extends ScreenParser {

	public static final String TAB_ELEMENT = "Tab";
	public static final String IS_DEFAULT_ATTRIBUTE = "isDefault";
	
	public static boolean isTabElement(String localName) {
		return localName.equals(TAB_ELEMENT);
	}
	
	public static Tab handleTabElement(XmlPullParser parser) throws XmlPullParserException, IOException {
	
		final Tab tab = new Tab();
		
		// This is read before handleScreenElement because that call moves the parser off the start
		// tag, after which the attribute is no longer available.
		int attrIndex = Util.getAttributeIndex(parser, IS_DEFAULT_ATTRIBUTE);
		if (attrIndex >= 0) {
			tab.setIsDefault(Boolean.parseBoolean(parser.getAttributeValue(attrIndex)));
		}
		
		handleScreenElement(parser, tab, new UnknownElementCallback() {
			@Override
			public void handle(XmlPullParser parser)  throws XmlPullParserException, IOException {
				// Other unrecognised children reach this callback and are dropped silently.
				if (ImageParser.isImageElement(parser.getName())) {
					tab.setImage(ImageParser.handleImageElement(parser));
				}
			}
		});
		
		return tab;
	}

}
