/*
 * Builds a Style from a Style element. It reads the id attribute, then hands LineStyle, PolyStyle,
 * BalloonStyle and IconStyle children to their own parsers. Each of those returns on its end tag,
 * so this loop resumes until the Style end tag.
 */
package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.kml.obj.Style;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StyleParser {

    private static final String STYLE_ELEMENT = "Style";

    private static final String ID_ATTRIBUTE = "id";

    public static boolean isStyleElement(String elementName) {
        return STYLE_ELEMENT.equals(elementName);
    }

    public static Style handleStyleElement(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        Style style = new Style();

        // The id is read while the parser is on the Style start tag, before any next() call. A
        // negative index leaves the id unset.
        int attributeIndex = Util.getAttributeIndex(xmlParser, ID_ATTRIBUTE);
        if (attributeIndex >= 0) {
            style.setId(xmlParser.getAttributeValue(attributeIndex));
        }

        int eventType = xmlParser.getEventType();
        while ((eventType != XmlPullParser.END_TAG || !isStyleElement(xmlParser.getName()))) {

            if (eventType == XmlPullParser.START_TAG) {
                // The checks are exclusive per start tag. A second child of the same kind replaces
                // the first through its setter.
                if (LineStyleParser.isLineStyleElement(xmlParser.getName())) {
                    style.setLineStyle(LineStyleParser.handleLineStyleElement(xmlParser));
                } else if (PolyStyleParser.isPolyStyleElement(xmlParser.getName())) {
                    style.setPolyStyle(PolyStyleParser.handlePolyStyleElement(xmlParser));
                } else if (BalloonStyleParser.isBalloonStyleElement(xmlParser.getName())) {
                    style.setBalloonStyle(BalloonStyleParser.handleBalloonStyleElement(xmlParser));
                } else if (IconStyleParser.isIconStyleElement(xmlParser.getName())) {
                    style.setIconStyle(IconStyleParser.handleIconStyleElement(xmlParser));
                }
            }
            eventType = xmlParser.next();
        }
        return style;
    }

}
