/*
 * Parses a GridPanel element into a GridPanel. It reads the cols attribute and the basic widget
 * attributes from the start tag, then scans up to the GridPanel end tag. Each DynamicData child is
 * handed to DynamicDataParser, which fills the panel.
 */
package net.dorroria.ccps.parser.panel;

import java.io.IOException;

import net.dorroria.ccps.obj.panel.GridPanel;
import net.dorroria.ccps.obj.panel.PanelFactory;
import net.dorroria.ccps.parser.Util;
import net.dorroria.ccps.parser.panel.listpanel.DynamicDataParser;
import net.dorroria.ccps.parser.widget.WidgetParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GridPanelParser {

    public static final String GRID_PANEL = "GridPanel";
    public static final String COLUMNS_ATTRIBUTE = "cols";

    public static boolean isGridPanelElement(String elementName) {
        return elementName.equals(GRID_PANEL);
    }

    public static GridPanel handleGridPanelElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        int eventType;
        int index;
        GridPanel gridPanel = PanelFactory.getGridPanel();
        index = Util.getAttributeIndex(xmlPullParser, COLUMNS_ATTRIBUTE);
        if (index >= 0) {
            // A non-integer cols value makes Integer.parseInt throw NumberFormatException; if cols
            // is absent, the columns stay at the factory default.
            gridPanel.setColumns(Integer.parseInt(xmlPullParser.getAttributeValue(index)));
        }
        // All attributes are read before the loop, because next() moves the parser off the start
        // tag.
        WidgetParser.parseBasicWidget(xmlPullParser, gridPanel);
        eventType = xmlPullParser.getEventType();
        while (eventType != XmlPullParser.END_TAG || !isGridPanelElement(xmlPullParser.getName())) {
            if (eventType == XmlPullParser.START_TAG) {
                if (DynamicDataParser.isDynamicDataElement(xmlPullParser.getName())) {
                    // DynamicDataParser gets the panel itself and writes into it directly, rather
                    // than returning a value.
                    DynamicDataParser.handleDynamicDataElement(xmlPullParser, gridPanel);
                }
            }
            eventType = xmlPullParser.next();
        }
        return gridPanel;
    }

}
