/*
 * Builds a Lod from the events inside a Lod element. It reads the pixel thresholds minLodPixels
 * and maxLodPixels as integers and stops at the Lod end tag.
 */
package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.kml.obj.Lod;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LodParser {

    private static final String LOD_ELEMENT = "Lod";

    private static final String MIN_LOD_PIXELS_ELEMENT = "minLodPixels";

    private static final String MAX_LOD_PIXELS_ELEMENT = "maxLodPixels";

    public static boolean isLodElement(String elementName) {
        return LOD_ELEMENT.equals(elementName);
    }

    public static Lod handleLodElement(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        Lod lod = new Lod();

        int eventType = xmlParser.getEventType();
        while (eventType != XmlPullParser.END_TAG
                || !isLodElement(xmlParser.getName())) {

            // Each start tag sets at most one field, and maxLodPixels is only tried when the tag
            // gave no minLodPixels value.
            if (eventType == XmlPullParser.START_TAG) {
                String minLod = Util.getSimpleElementValue(MIN_LOD_PIXELS_ELEMENT, xmlParser);
                if (minLod != null) {
                    // Integer.parseInt accepts no decimals or surrounding whitespace, so "128"
                    // sets 128 while "128.0" throws NumberFormatException out of this method.
                    lod.setMinLodPixels(Integer.parseInt(minLod));
                } else {
                    String maxLod = Util.getSimpleElementValue(MAX_LOD_PIXELS_ELEMENT, xmlParser);
                    if (maxLod != null) {
                        lod.setMaxLodPixels(Integer.parseInt(maxLod));
                    }
                }
            }

            eventType = xmlParser.next();
        }

        return lod;
    }

}
