/*
 * Parses a MapPanel3D element by taking a MapPanel3D from PanelFactory and applying the common
 * widget attributes, then the common panel attributes. The two-argument overload lets a caller
 * fill a MapPanel3D it already holds.
 */
package net.dorroria.ccps.parser.panel.map;

import java.io.IOException;

import net.dorroria.ccps.obj.panel.PanelFactory;
import net.dorroria.ccps.obj.panel.map.MapPanel3D;
import net.dorroria.ccps.parser.panel.PanelParser;
import net.dorroria.ccps.parser.widget.WidgetParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MapPanel3DParser {
    
    public static final String MAP_PANEL = "MapPanel3D";

    public static boolean isMapPanel3DElement(String elementName) {
        return elementName.equals(MAP_PANEL);
    }

    public static MapPanel3D handleMapPanel3DElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {

        MapPanel3D mapPanel = PanelFactory.getMapPanel3D();
        // The overload below fills the factory instance in place.
        handleMapPanel3DElement(mapPanel, xmlPullParser);
        return mapPanel;
    }
    
    /**
     * There is no loop over child elements here, so how far the parser moves depends on the two
     * helper calls.
     */
    public static void handleMapPanel3DElement(MapPanel3D mapPanel, XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {

        // parse the widget and panel attributes
        WidgetParser.parseBasicWidget(xmlPullParser, mapPanel);

        // Panel attributes are applied after the widget attributes, on the same instance.
        PanelParser.parseBasicPanel(xmlPullParser, mapPanel);
    }
    
}
