/*
 * Builds a NetworkLink from the events inside a NetworkLink element. A nested Link goes to
 * LinkParser, and name, refreshVisibility and flyToView are read as text from other child tags.
 * Parsing stops on the NetworkLink end tag.
 */
package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.kml.obj.NetworkLink;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NetworkLinkParser {

    private static final String NETWORK_LINK_ELEMENT = "NetworkLink";

    private static final String NAME_ELEMENT = "name";

    private static final String REFRESH_VISIBILITY_ELEMENT = "refreshVisibility";

    private static final String FLY_TO_VIEW_ELEMENT = "flyToView";

    public static boolean isNetworkLinkElement(String elementName) {
        return NETWORK_LINK_ELEMENT.equals(elementName);
    }

    /**
     * Expects the parser on the NetworkLink start tag and leaves it on the matching end tag. A
     * caller that loops with next() then continues after the element.
     */
    public static NetworkLink handleNetworkLinkElement(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        NetworkLink networkLink = new NetworkLink();

        int eventType = xmlParser.getEventType();
        // Only the end tag named NetworkLink ends the walk. Link's own end tag and other child end
        // tags pass through to next().
        while ((eventType != XmlPullParser.END_TAG || !isNetworkLinkElement(xmlParser.getName()))) {

            if (eventType == XmlPullParser.START_TAG) {
                if (LinkParser.isLinkElement(xmlParser.getName())) {
                    // LinkParser returns on the Link end tag, so the href inside the Link never
                    // reaches the text checks of this method.
                    networkLink.setLink(LinkParser.handleNetworkLinkElement(xmlParser));
                } else {
                    // All three checks run on every non-Link start tag. Repeats of a field
                    // overwrite earlier values, so the last one wins.
                    String name = Util.getSimpleElementValue(NAME_ELEMENT, xmlParser);
                    if (name != null) {
                        networkLink.setName(name);
                    }

                    String refreshVisibility = Util.getSimpleElementValue(REFRESH_VISIBILITY_ELEMENT, xmlParser);
                    if (refreshVisibility != null) {
                        networkLink.setRefreshVisibility(refreshVisibility);
                    }

                    String flyToView = Util.getSimpleElementValue(FLY_TO_VIEW_ELEMENT, xmlParser);
                    if (flyToView != null) {
                        networkLink.setFlyToView(flyToView);
                    }

                }
            }

            eventType = xmlParser.next();
        }
        return networkLink;
    }
}
