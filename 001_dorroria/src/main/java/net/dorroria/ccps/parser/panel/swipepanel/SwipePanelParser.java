/*
 * Builds a SwipePanel from the pull parser while it sits on the panel's start tag. It reads the
 * optional paging flag and auto-switch interval, then lets WidgetParser read the shared widget
 * attributes. It then walks forward to the matching SwipePanel end tag, handing nested Widgets and
 * dynamic-data elements to their own parsers and leaving the parser on that closing tag.
 */
package net.dorroria.ccps.parser.panel.swipepanel;

import java.io.IOException;

import net.dorroria.ccps.obj.panel.PanelFactory;
import net.dorroria.ccps.obj.panel.swipepanel.SwipePanel;
import net.dorroria.ccps.parser.Util;
import net.dorroria.ccps.parser.panel.listpanel.DynamicDataParser;
import net.dorroria.ccps.parser.widget.WidgetParser;
import net.dorroria.ccps.parser.widget.WidgetsParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SwipePanelParser {

	public static final String SWIPE_PANEL = "SwipePanel";
	public static final String SHOW_PAGING_ATTRIBUTE = "showPaging";
	public static final String AUTO_SWITCH_SPEED_SECONDS_ATTRIBUTE = "autoSwitchSpeedSeconds";
	
	public static boolean isSwipePanelElement(String localName) {
		return localName.equals(SWIPE_PANEL);
	}
	
	public static SwipePanel handleSwipePanelElement(XmlPullParser parser) throws XmlPullParserException, IOException {
		SwipePanel panel = PanelFactory.getSwipePanel();
		
		// A negative index means the attribute is absent, so the factory's default stays; any
		// value other than "true" (ignoring case) sets false.
		int attrIndex = Util.getAttributeIndex(parser, SHOW_PAGING_ATTRIBUTE);
		if (attrIndex >= 0) {
			panel.setShowPaging(Boolean.parseBoolean(parser.getAttributeValue(attrIndex)));
		}
		
		// Integer.parseInt throws NumberFormatException on a non-numeric value such as "fast",
		// which aborts the whole parse.
		attrIndex = Util.getAttributeIndex(parser, AUTO_SWITCH_SPEED_SECONDS_ATTRIBUTE);
		if (attrIndex >= 0) {
			panel.setAutoSwitchSpeedSeconds(Integer.parseInt(parser.getAttributeValue(attrIndex)));
		}
		
		WidgetParser.parseBasicWidget(parser, panel);
		
		// Attributes are read before this point because the pull parser only exposes them while it
		// is positioned on the start tag.
		int eventType = parser.getEventType();
		
		while (eventType != XmlPullParser.END_TAG || !isSwipePanelElement(parser.getName())) {			
			if (eventType == XmlPullParser.START_TAG) {
				if (WidgetsParser.isWidgetsElement(parser.getName())) {
					// Nested widgets are added straight into the panel's own widget list rather
					// than to a copy.
					WidgetsParser.handleWidgetsElement(parser, panel.getWidgets());
				} else if (DynamicDataParser.isDynamicDataElement(parser.getName())) {
					DynamicDataParser.handleDynamicDataElement(parser, panel);
				}
			}
			
			eventType = parser.next();
		}
		
		return panel;
		
	}
	
}
