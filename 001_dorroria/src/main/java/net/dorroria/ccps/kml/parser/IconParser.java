/*
 * Reads the href text of a KML Icon element into an Icon.
 */
package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.kml.obj.Icon;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IconParser {

    private static final String ICON_ELEMENT = "Icon";
    private static final String HREF_ELEMENT = "href";

    public static boolean isIconElement(String elementName) {
        return ICON_ELEMENT.equals(elementName);
    }

    public static Icon handleIconElement(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        Icon icon = new Icon();
        int eventType = xmlParser.getEventType();
        while ((eventType != XmlPullParser.END_TAG) || !isIconElement(xmlParser.getName())) {
            if (eventType == XmlPullParser.START_TAG) {
                // Every start tag, the Icon tag included, is asked for an href value. Each
                // non-null result overwrites the link, so the last href wins, and the loop ends at
                // the Icon end tag.
                String href = Util.getSimpleElementValue(HREF_ELEMENT, xmlParser);
                if (href != null) {
                    icon.setHREF(href);
                }
            }
            eventType = xmlParser.next();
        }
        return icon;
    }

}
