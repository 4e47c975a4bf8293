/*
 * Parses a MapPanel element by taking a MapPanel from PanelFactory and applying the common widget
 * attributes, then the common panel attributes. The two-argument overload lets a caller fill a
 * MapPanel it already holds.
 */
package net.dorroria.ccps.parser.panel.map;

import java.io.IOException;

import net.dorroria.ccps.obj.panel.PanelFactory;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.parser.panel.PanelParser;
import net.dorroria.ccps.parser.widget.WidgetParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MapPanelParser {
    
    public static final String MAP_PANEL = "MapPanel";

    public static boolean isMapPanelElement(String elementName) {
        return elementName.equals(MAP_PANEL);
    }

    public static MapPanel handleMapPanelElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {

        MapPanel mapPanel = PanelFactory.getMapPanel();
        // The overload below fills the factory instance in place.
        handleMapPanelElement(mapPanel, xmlPullParser);
        return mapPanel;
    }

    /**
     * There is no loop over child elements here, so how far the parser moves depends on the two
     * helper calls.
     */
    public static void handleMapPanelElement(MapPanel mapPanel, XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {

        // parse the widget and panel attributes
        WidgetParser.parseBasicWidget(xmlPullParser, mapPanel);

        // Panel attributes are applied after the widget attributes, on the same instance.
        PanelParser.parseBasicPanel(xmlPullParser, mapPanel);
    }
    
}
