/*
 * Reads a KML IconStyle element into an IconStyle by matching each child start tag by name until
 * the IconStyle end tag. Text children come from Util.getSimpleElementValue, numeric ones are
 * parsed as floats and hotSpot values come from attributes. A nested Icon is handed to IconParser.
 */
package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.kml.obj.IconStyle;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IconStyleParser {

    private static final String ICON_STYLE_ELEMENT = "IconStyle";

    private static final String COLOR_ELEMENT = "color";
    private static final String COLOR_MODE_ELEMENT = "colorMode";
    private static final String SCALE_ELEMENT = "scale";
    private static final String HEADING_ELEMENT = "heading";
    private static final String HOTSPOT_ELEMENT = "hotSpot";

    public static boolean isIconStyleElement(String elementName) {
        return ICON_STYLE_ELEMENT.equals(elementName);
    }

    public static IconStyle handleIconStyleElement(XmlPullParser xmlParser)
            throws XmlPullParserException, IOException {

        IconStyle style = new IconStyle();

        int eventType = xmlParser.getEventType();
        while ((eventType != XmlPullParser.END_TAG) || !isIconStyleElement(xmlParser.getName())) {
            if (eventType == XmlPullParser.START_TAG) {
                if (COLOR_ELEMENT.equals(xmlParser.getName())) {
                    String color = Util.getSimpleElementValue(COLOR_ELEMENT, xmlParser);
                    if (color != null) {
                        // Color and colorMode text are stored as read, with no format check.
                        style.setColor(color);
                    }
                } else if (COLOR_MODE_ELEMENT.equals(xmlParser.getName())) {
                    String colorMode = Util.getSimpleElementValue(COLOR_MODE_ELEMENT, xmlParser);
                    if (colorMode != null) {
                        style.setColorMode(colorMode);
                    }
                } else if (SCALE_ELEMENT.equals(xmlParser.getName())) {
                    String scaleStr = Util.getSimpleElementValue(SCALE_ELEMENT, xmlParser);
                    if (scaleStr != null) {
                        // Bad numbers skip the setter instead of failing the whole style. For
                        // example, scale text "big" throws NumberFormatException and setScale is
                        // not called.
                        try {
                            float scale = Float.parseFloat(scaleStr);
                            style.setScale(scale);
                        } catch (NumberFormatException nfe) {
                            // Malformed values are ignored.
                        }
                    }
                } else if (HEADING_ELEMENT.equals(xmlParser.getName())) {
                    String headingStr = Util.getSimpleElementValue(HEADING_ELEMENT, xmlParser);
                    if (headingStr != null) {
                        try {
                            float heading = Float.parseFloat(headingStr);
                            style.setHeading(heading);
                        } catch (NumberFormatException nfe) {
                            // Malformed values are ignored.
                        }
                    }
                } else if (HOTSPOT_ELEMENT.equals(xmlParser.getName())) {
                    // hotSpot values are attributes on the start tag, not child text. x and y are
                    // parsed separately, so a bad x still lets y be set.
                    String x = xmlParser.getAttributeValue(null, "x");
                    if (x != null) {
                        try {
                            float xFloat = Float.parseFloat(x);
                            style.setHotspotX(xFloat);
                        } catch (NumberFormatException nfe) {
                            // Malformed values are ignored.
                        }
                    }
                    String y = xmlParser.getAttributeValue(null, "y");
                    if (y != null) {
                        try {
                            float yFloat = Float.parseFloat(y);
                            style.setHotspotY(yFloat);
                        } catch (NumberFormatException nfe) {
                            // Malformed values are ignored.
                        }
                    }
                    // Units are set even when the attribute is absent, in which case
                    // getAttributeValue returns null and that null is stored.
                    String xUnits = xmlParser.getAttributeValue(null, "xunits");
                    style.setHotspotXUnits(xUnits);
                    String yUnits = xmlParser.getAttributeValue(null, "yunits");
                    style.setHotspotYUnits(yUnits);
                } else if (IconParser.isIconElement(xmlParser.getName())) {
                    // IconParser consumes through the Icon end tag, so this loop never sees the
                    // Icon's href.
                    style.setIcon(IconParser.handleIconElement(xmlParser));
                }
            }
            eventType = xmlParser.next();
        }

        return style;
    }

}
