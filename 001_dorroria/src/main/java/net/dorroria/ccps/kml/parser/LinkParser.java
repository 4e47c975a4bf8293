/*
 * Reads a Link element by stepping through pull-parser events until the Link end tag. It keeps the
 * last href value found among the Link's children.
 */
package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.kml.obj.Link;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LinkParser {

    private static final String LINK_ELEMENT = "Link";

    private static final String HREF_ELEMENT = "href";

    public static boolean isLinkElement(String elementName) {
        return LINK_ELEMENT.equals(elementName);
    }

    /**
     * NetworkLinkParser calls this while the parser is on the Link start tag. It returns with the
     * parser on the Link end tag, so the caller's loop steps past it without ending early.
     */
    public static Link handleNetworkLinkElement(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        Link link = new Link();

        int eventType = xmlParser.getEventType();
        while (eventType != XmlPullParser.END_TAG
                || !isLinkElement(xmlParser.getName())) {

            if (eventType == XmlPullParser.START_TAG) {
                String href = Util.getSimpleElementValue(HREF_ELEMENT, xmlParser);
                if (href != null) {
                    link.setHref(href);
                }
            }

            eventType = xmlParser.next();
        }

        return link;
    }

}
