/*
 * Builds a PolyStyle from the events inside a PolyStyle element. It reads color as text and turns
 * the fill value into a boolean, stopping at the PolyStyle end tag.
 */
package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.kml.obj.PolyStyle;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PolyStyleParser {

    private static final String POLY_STYLE_ELEMENT = "PolyStyle";

    private static final String COLOR_ELEMENT = "color";

    private static final String FILL_ELEMENT = "fill";

    public static boolean isPolyStyleElement(String elementName) {
        return POLY_STYLE_ELEMENT.equals(elementName);
    }

    /**
     * Called with the parser on the PolyStyle start tag, and returns with it on the PolyStyle end
     * tag.
     */
    public static PolyStyle handlePolyStyleElement(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        PolyStyle polyStyle = new PolyStyle();

        int eventType = xmlParser.getEventType();
        while (eventType != XmlPullParser.END_TAG
                || !isPolyStyleElement(xmlParser.getName())) {

            if (eventType == XmlPullParser.START_TAG) {
                String color = Util.getSimpleElementValue(COLOR_ELEMENT, xmlParser);
                if (color != null) {
                    polyStyle.setColor(color);
                }
                String fill = Util.getSimpleElementValue(FILL_ELEMENT, xmlParser);
                if (fill != null) {
                    // fill is trimmed and parsed, and only a value equal to 1.0 sets true. For
                    // example " 1 " gives true, "0" gives false, "2" also gives false, and "yes"
                    // throws NumberFormatException.
                    Double fillValue = Double.parseDouble(fill.trim());
                    polyStyle.setFill(fillValue.equals(1.0));
                }
            }

            eventType = xmlParser.next();
        }

        return polyStyle;
    }

}
