/*
 * Builds a magnifier panel from a Magnifier element. It takes an instance from PanelFactory and
 * applies the common widget attributes. It then scans to the Magnifier end tag, collecting the ids
 * from each ZoomableWidgets child into one ordered set, and hands that set to the panel.
 */
package net.dorroria.ccps.parser.panel.magnifier;

import java.io.IOException;
import java.util.LinkedHashSet;

import net.dorroria.ccps.obj.panel.PanelFactory;
import net.dorroria.ccps.obj.panel.magnifier.MagnifierPanel;
import net.dorroria.ccps.parser.widget.WidgetParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MagnifierPanelParser {

    public static final String MAGNIFIER_PANEL = "Magnifier";
    
    public static boolean isMagnifierPanelElement(String elementName) {
        return elementName.equals(MAGNIFIER_PANEL);
    }

    public static MagnifierPanel handleMagnifierPanelElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {

        MagnifierPanel magnifierPanel = PanelFactory.getMagnifierPanel();

        // An insertion-ordered set keeps ids in document order and drops repeats. One set is
        // shared by all ZoomableWidgets children, so several such elements merge into it.
        LinkedHashSet<String> zoomableWidgetIds = new LinkedHashSet<>();

        // Parse widget attributes
        WidgetParser.parseBasicWidget(xmlPullParser, magnifierPanel);

        // handle sub elements of the Magnifier
        for (int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_TAG || !isMagnifierPanelElement(xmlPullParser.getName()); eventType = xmlPullParser.next()) {
            // Child start tags other than ZoomableWidgets are passed over without handling.
            if (eventType == XmlPullParser.START_TAG) {

                if (ZoomableWidgetsParser.isZoomableWidgetsElement(xmlPullParser.getName())) {
                    ZoomableWidgetsParser.handleZoomableWidgetsElement(xmlPullParser, zoomableWidgetIds);
                }
            }
        }

        // Set even when no ZoomableWidgets element was found, in which case the panel gets an
        // empty set.
        magnifierPanel.setZoomableWidgetIds(zoomableWidgetIds);
        return magnifierPanel;
    }
    
}
