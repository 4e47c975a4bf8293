/*
 * Parses a LinearPanel element into a LinearPanel. Orientation and eventTransparent are read from
 * the start tag, then the basic widget and panel attributes. The method scans up to the
 * LinearPanel end tag, and WidgetsParser adds the content of each Widgets child to the panel's own
 * widget collection.
 */
package net.dorroria.ccps.parser.panel;

import java.io.IOException;

import net.dorroria.ccps.obj.panel.LinearPanel;
import net.dorroria.ccps.obj.panel.PanelFactory;
import net.dorroria.ccps.parser.Util;
import net.dorroria.ccps.parser.widget.WidgetParser;
import net.dorroria.ccps.parser.widget.WidgetsParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LinearPanelParser {

    public static final String LINEAR_PANEL = "LinearPanel";
    public static final String ORIENTATION_ATTRIBUTE = "orientation";
    public static final String EVENT_TRANSPARENT_ATTRIBUTE = "eventTransparent";

    public static boolean isLinearPanelElement(String elementName) {
        return elementName.equals(LINEAR_PANEL);
    }

    public static LinearPanel handleLinearPanelElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        int eventType;
        int index;
        LinearPanel linearPanel = PanelFactory.getLinearPanel();
        index = Util.getAttributeIndex(xmlPullParser, ORIENTATION_ATTRIBUTE);
        if (index >= 0) {
            // The orientation text must match a LinearPanel.Orientation constant exactly, or
            // valueOf throws IllegalArgumentException.
            linearPanel.setOrientation(LinearPanel.Orientation.valueOf(xmlPullParser.getAttributeValue(index)));
        }
        index = Util.getAttributeIndex(xmlPullParser, EVENT_TRANSPARENT_ATTRIBUTE);
        if (index >= 0) {
            // Boolean.valueOf gives true only for "true", ignoring case; any other text, such as
            // "yes", gives false.
            linearPanel.setEventTransparent(Boolean.valueOf(xmlPullParser.getAttributeValue(index)));
        }
        // The widget and panel attributes come after the panel-specific ones, and all of them are
        // read before the loop leaves the start tag.
        WidgetParser.parseBasicWidget(xmlPullParser, linearPanel);
        PanelParser.parseBasicPanel(xmlPullParser, linearPanel);
        eventType = xmlPullParser.getEventType();
        while (eventType != XmlPullParser.END_TAG || !isLinearPanelElement(xmlPullParser.getName())) {
            if (eventType == XmlPullParser.START_TAG) {
                if (WidgetsParser.isWidgetsElement(xmlPullParser.getName())) {
                    // WidgetsParser receives the panel's live widget collection and adds to it in
                    // place.
                    WidgetsParser.handleWidgetsElement(xmlPullParser, linearPanel.getWidgets());
                }
            }
            eventType = xmlPullParser.next();
        }
        return linearPanel;
    }

}
