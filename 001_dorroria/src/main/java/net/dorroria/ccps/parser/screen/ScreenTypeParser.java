/*
 * Holds the parsing loop shared by Screen, TabbedScreen and Tab elements. The three-argument
 * handler reads the associated-menu attribute and the basic widget attributes. It then walks
 * events until an end tag with any screen-type name, taking the title text, the title style class
 * and the TitleBar itself, and sending other start tags to a caller-supplied callback. The
 * one-argument entry point picks ScreenParser or TabbedScreenParser by the current element name,
 * and both call back into that loop.
 */
package net.dorroria.ccps.parser.screen;

import java.io.IOException;

import net.dorroria.ccps.obj.screen.ScreenType;
import net.dorroria.ccps.parser.TextParser;
import net.dorroria.ccps.parser.UnknownElementCallback;
import net.dorroria.ccps.parser.Util;
import net.dorroria.ccps.parser.widget.WidgetParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScreenTypeParser {

	public static final String TITLE_ELEMENT = "Title";
	public static final String ASSOCIATED_MENU_ATTRIBUTE = "AssociatedMenu";
	public static final String CLASS_ATTRIBUTE = "class";

	public static boolean isScreenTypeElement(String localName) {
		// Any of the three names ends the loop; a nested Tab is consumed by its own handler before
		// the outer loop could test its end tag.
		return ScreenParser.isScreenElement(localName) || TabbedScreenParser.isTabbedScreenElement(localName) || TabParser.isTabElement(localName);
	}

	public static boolean isTitleElement(String localName) {
		return localName.equals(TITLE_ELEMENT);
	}

	public static ScreenType handleScreenTypeElement(XmlPullParser parser) throws XmlPullParserException,
			IOException {

		// Stays null when the current element is neither Screen nor TabbedScreen; a Tab is not
		// dispatched here.
		ScreenType screenType = null;

		if (ScreenParser.isScreenElement(parser.getName())) {
			screenType = ScreenParser.handleScreenElement(parser);
		} else if (TabbedScreenParser.isTabbedScreenElement(parser.getName())) {
			screenType = TabbedScreenParser.handleTabbedScreenElement(parser);
		}
		
		return screenType;
	
	}

	public static void handleScreenTypeElement(XmlPullParser parser, ScreenType screenType,
			UnknownElementCallback unknownCallback) throws XmlPullParserException,
			IOException {
		
		int attrIndex = Util.getAttributeIndex(parser, ASSOCIATED_MENU_ATTRIBUTE);
		if (attrIndex >= 0) {
			screenType.setAssociatedMenuId(parser.getAttributeValue(attrIndex));
		}
		
		WidgetParser.parseBasicWidget(parser, screenType);
		
		int eventType = parser.getEventType();
		// Holds the name of the previous start tag, so a Text becomes the title only when it
		// directly follows a Title start tag, as in a Title holding a Text; a Text after any other
		// tag is skipped and not passed to the callback.
		String lastTag = null;
		
		while (eventType != XmlPullParser.END_TAG || !isScreenTypeElement(parser.getName())) {			
			
			if (eventType == XmlPullParser.START_TAG) {
			
				if (TextParser.isTextElement(parser.getName())) {
					if (lastTag != null && lastTag.equals(TITLE_ELEMENT)) {
						screenType.setTitle(TextParser.handleTextElement(parser));
					}					
				} else if (isTitleElement(parser.getName())) {
					// A Title only contributes its style class here; its text comes from the
					// following Text element on a later pass.
					attrIndex = Util.getAttributeIndex(parser, CLASS_ATTRIBUTE);
					if (attrIndex >= 0) {
						screenType.setTitleStyleClass(parser.getAttributeValue(attrIndex));
					}
				} else if (TitleBarParser.isTitleBarElement(parser.getName())) {
					screenType.setTitleBar(TitleBarParser.handleTitleBarElement(parser));
				} else if (unknownCallback != null) {
					unknownCallback.handle(parser);
				}
				
				// This is recorded for every start tag, including ones handed to the callback.
				lastTag = parser.getName();
			}
			
			eventType = parser.next();
			
		}
	
	}

}
