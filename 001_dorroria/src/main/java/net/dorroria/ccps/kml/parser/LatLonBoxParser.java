/*
 * Reads the edges of a KML LatLonBox into an EPSG4326 Envelope: north as max Y, south as min Y,
 * east as max X and west as min X.
 */
package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LatLonBoxParser {

    private static final String LAT_LON_BOX_ELEMENT = "LatLonBox";
    private static final String NORTH_ELEMENT = "north";
    private static final String SOUTH_ELEMENT = "south";
    private static final String EAST_ELEMENT = "east";
    private static final String WEST_ELEMENT = "west";

    public static boolean isLatLonBoxElement(String elementName) {
        return LAT_LON_BOX_ELEMENT.equals(elementName);
    }

    public static Envelope handleLatLonBoxElement(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        // An edge absent from the element keeps whatever value a new Envelope holds.
        Envelope envelope = new Envelope(SRS.EPSG4326);
        int eventType = xmlParser.getEventType();
        while ((eventType != XmlPullParser.END_TAG) || !isLatLonBoxElement(xmlParser.getName())) {
            if (eventType == XmlPullParser.START_TAG) {
                // On each start tag before the LatLonBox end tag, the edge names are tried in the
                // order north, south, east, west, and only the first non-null value is applied. So
                // east is used only when the north and south lookups both returned null. A
                // repeated edge overwrites the earlier value.
                String north = Util.getSimpleElementValue(NORTH_ELEMENT, xmlParser);
                if (north != null) {
                    envelope.setMaxY(Util.quickParseDouble(north));
                } else {
                    String south = Util.getSimpleElementValue(SOUTH_ELEMENT, xmlParser);
                    if (south != null) {
                        envelope.setMinY(Util.quickParseDouble(south));
                    } else {
                        String east = Util.getSimpleElementValue(EAST_ELEMENT, xmlParser);
                        if (east != null) {
                            envelope.setMaxX(Util.quickParseDouble(east));
                        } else {
                            String west = Util.getSimpleElementValue(WEST_ELEMENT, xmlParser);
                            if (west != null) {
                                envelope.setMinX(Util.quickParseDouble(west));
                            }
                        }
                    }
                }
            }
            eventType = xmlParser.next();
        }
        return envelope;
    }

}
