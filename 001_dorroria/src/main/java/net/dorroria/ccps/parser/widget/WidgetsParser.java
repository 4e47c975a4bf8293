/*
 * Collects every widget and WidgetRef inside a Widgets element into the caller's list, in document
 * order, each one wrapped in a RefWidget.
 */
package net.dorroria.ccps.parser.widget;

import java.io.IOException;
import java.util.List;

import net.dorroria.ccps.obj.widget.RefWidget;
import net.dorroria.ccps.parser.RefParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class contains utility methods for parsing the Widgets element on the component definition file.
 * 
 */
public class WidgetsParser {
	public static final String WIDGETS_ELEMENT = "Widgets";

	public static boolean isWidgetsElement(String elementName) {
		return elementName.equals(WIDGETS_ELEMENT);
	}

	public static void handleWidgetsElement(XmlPullParser xmlPullParser, List<RefWidget> widgets)
			throws XmlPullParserException, IOException {
		int eventType;

		// Moves past the Widgets start tag so the loop starts at the content and stops at the
		// matching end tag. The caller's list is only appended to, never cleared.
		xmlPullParser.next();
		eventType = xmlPullParser.getEventType();
		while (!((eventType == XmlPullParser.END_TAG) && isWidgetsElement(xmlPullParser.getName()))) {
			if (eventType == XmlPullParser.START_TAG) {
				// Start tags that match neither branch are passed over one event at a time, so
				// their descendants are still examined.
				if (WidgetParser.isWidgetElement(xmlPullParser.getName())) {
					widgets.add(new RefWidget(WidgetParser.handleWidgetElement(xmlPullParser)));
				} else if (RefParser.isRefElement(xmlPullParser.getName(), "WidgetRef")) {
					widgets.add(new RefWidget(RefParser.handleRefElement(xmlPullParser)));
				}
			}
			eventType = xmlPullParser.next();
		}
	}
}
