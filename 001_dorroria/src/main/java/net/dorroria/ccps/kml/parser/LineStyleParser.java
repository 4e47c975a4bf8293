/*
 * Builds a LineStyle from the pull-parser events between a LineStyle start tag and its matching
 * end tag. Width and color are filled from child elements found along the way.
 */
package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.kml.obj.LineStyle;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LineStyleParser {

    private static final String LINE_STYLE_ELEMENT = "LineStyle";

    private static final String WIDTH_ELEMENT = "width";

    private static final String COLOR_ELEMENT = "color";

    public static boolean isLineStyleElement(String elementName) {
        return LINE_STYLE_ELEMENT.equals(elementName);
    }

    /**
     * Expects the parser to be on the LineStyle start tag and returns with it on the LineStyle end
     * tag, so the caller's own next() moves past the element.
     */
    public static LineStyle handleLineStyleElement(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        LineStyle lineStyle = new LineStyle();

        int eventType = xmlParser.getEventType();
        while (eventType != XmlPullParser.END_TAG
                || !isLineStyleElement(xmlParser.getName())) {

            if (eventType == XmlPullParser.START_TAG) {
                String width = Util.getSimpleElementValue(WIDTH_ELEMENT, xmlParser);
                if (width != null) {
                    // Double.parseDouble turns "2.5" into 2.5, but text such as "wide" throws
                    // NumberFormatException out of this method.
                    lineStyle.setWidth(Double.parseDouble(width));
                }
                String color = Util.getSimpleElementValue(COLOR_ELEMENT, xmlParser);
                if (color != null) {
                    lineStyle.setColor(color);
                }
            }

            eventType = xmlParser.next();
        }

        return lineStyle;
    }

}
