/*
 * Builds a Region by scanning its events for a Lod child, which LodParser parses. All other
 * children are skipped until the Region end tag.
 */
package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.kml.obj.Region;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RegionParser {

    private static final String REGION_ELEMENT = "Region";

    public static boolean isRegionElement(String elementName) {
        return REGION_ELEMENT.equals(elementName);
    }

    public static Region handleRegionElement(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        Region region = new Region();

        int eventType = xmlParser.getEventType();
        while (eventType != XmlPullParser.END_TAG
                || !isRegionElement(xmlParser.getName())) {

            if (eventType == XmlPullParser.START_TAG) {
                // LodParser stops on the Lod end tag, which does not end this loop. If several Lod
                // elements appear, the last one set wins.
                if (LodParser.isLodElement(xmlParser.getName())) {
                    region.setLevelOfDetail(LodParser.handleLodElement(xmlParser));
                }
            }

            eventType = xmlParser.next();
        }

        return region;
    }

}
