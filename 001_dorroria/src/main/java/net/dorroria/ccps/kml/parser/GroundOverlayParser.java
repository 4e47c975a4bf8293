/*
 * Reads a GroundOverlay element into a GroundOverlay, passing Region, Icon and LatLonBox children
 * to their parsers and skipping any other child.
 */
package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.kml.obj.GroundOverlay;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroundOverlayParser {

    private static final String GROUND_OVERLAY_ELEMENT = "GroundOverlay";

    public static boolean isGroundOverlayElement(String elementName) {
        return GROUND_OVERLAY_ELEMENT.equals(elementName);
    }

    /**
     * Stops at the GroundOverlay end tag. A child that appears twice replaces the earlier value,
     * and a missing child leaves its setter uncalled.
     */
    public static GroundOverlay handleGroundOverlayElement(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        GroundOverlay groundOverlay = new GroundOverlay();
        int eventType = xmlParser.getEventType();
        while ((eventType != XmlPullParser.END_TAG) || !isGroundOverlayElement(xmlParser.getName())) {
            if (eventType == XmlPullParser.START_TAG) {
                if (RegionParser.isRegionElement(xmlParser.getName())) {
                    groundOverlay.setRegion(RegionParser.handleRegionElement(xmlParser));
                } else if (IconParser.isIconElement(xmlParser.getName())) {
                    groundOverlay.setIcon(IconParser.handleIconElement(xmlParser));
                } else if (LatLonBoxParser.isLatLonBoxElement(xmlParser.getName())) {
                    groundOverlay.setLatLonBox(LatLonBoxParser.handleLatLonBoxElement(xmlParser));
                }
            }
            eventType = xmlParser.next();
        }
        return groundOverlay;
    }

}
