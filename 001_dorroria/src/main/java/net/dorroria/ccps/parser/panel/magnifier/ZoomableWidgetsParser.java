/*
 * Collects the text inside a ZoomableWidgets element into a set owned by the caller, reading until
 * that element's end tag.
 */
package net.dorroria.ccps.parser.panel.magnifier;

import java.io.IOException;
import java.util.LinkedHashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ZoomableWidgetsParser {

    public static final String ZOOMABLE_WIDGETS_ELEMENT = "ZoomableWidgets";

    public static boolean isZoomableWidgetsElement(String elementName) {
        return elementName.equals(ZOOMABLE_WIDGETS_ELEMENT);
    }

    public static void handleZoomableWidgetsElement(XmlPullParser xmlPullParser, LinkedHashSet<String> zoomableWidgetIds) throws XmlPullParserException, IOException {

        int eventType = xmlPullParser.getEventType();
        while (!(eventType == XmlPullParser.END_TAG && isZoomableWidgetsElement(xmlPullParser.getName()))) {

            // Each TEXT event becomes one entry as returned by getText, untrimmed, whatever child
            // tag encloses it.
            if (eventType == XmlPullParser.TEXT) {
                zoomableWidgetIds.add(xmlPullParser.getText());
            }
            // Repeat ids within or across ZoomableWidgets elements are absorbed by the set.
            eventType = xmlPullParser.next();
        }
    }

}
