/*
 * Builds a NetworkLinkControl by walking the events inside a NetworkLinkControl element. A nested
 * Update is handed whole to UpdateParser. Every other start tag is checked against each simple
 * child name and for a maxLines attribute. The walk ends on the NetworkLinkControl end tag, with
 * the parser left there for the caller.
 */
package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.kml.obj.NetworkLinkControl;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NetworkLinkControlParser {

    private static final String NETWORK_LINK_CONTROL_ELEMENT = "NetworkLinkControl";

    private static final String MIN_REFRESH_PERIOD_ELEMENT = "minRefreshPeriod";

    private static final String MAX_SESSION_LENGTH_ELEMENT = "maxSessionLength";

    private static final String COOKIE_ELEMENT = "cookie";

    private static final String MESSAGE_ELEMENT = "message";

    private static final String LINK_NAME_ELEMENT = "linkName";

    private static final String LINK_DESCRIPTION_ELEMENT = "linkDescription";

    private static final String LINK_SNIPPET_ELEMENT = "linkSnippet";

    private static final String MAX_LINES_ATTRIBUTE = "maxLines";

    private static final String EXPIRES_ELEMENT = "expires";

    public static boolean isNetworkLinkControlElement(String elementName) {
        return NETWORK_LINK_CONTROL_ELEMENT.equals(elementName);
    }

    /**
     * Expects the parser on the NetworkLinkControl start tag. The first loop pass therefore also
     * offers that start tag to the simple-value checks.
     */
    public static NetworkLinkControl handleNetworkLinkControlElement(XmlPullParser xmlParser) throws XmlPullParserException,
            IOException {
        NetworkLinkControl networkLinkControl = new NetworkLinkControl();

        int eventType = xmlParser.getEventType();
        int attributeIndex;
        // Only an end tag named NetworkLinkControl stops the loop. Child end tags, text and other
        // events just fall through to next().
        while (eventType != XmlPullParser.END_TAG
                || !isNetworkLinkControlElement(xmlParser.getName())) {

            if (eventType == XmlPullParser.START_TAG) {

                // UpdateParser consumes events up to the Update end tag. That tag's name does not
                // match here, so the loop continues, and no targetHref inside the Update is ever
                // seen by the checks below.
                if (UpdateParser.isUpdateElement(xmlParser.getName())) {
                    networkLinkControl.setUpdate(UpdateParser.handleUpdateElement(xmlParser));
                } else {

                    // Every check in this branch runs for every start tag that reaches it. A
                    // repeated element overwrites the earlier value, so the last occurrence wins.
                    String minRefreshPeriod = Util.getSimpleElementValue(MIN_REFRESH_PERIOD_ELEMENT, xmlParser);
                    if (minRefreshPeriod != null) {
                        networkLinkControl.setMinRefreshPeriod(minRefreshPeriod);
                    }

                    String maxSessionLength = Util.getSimpleElementValue(MAX_SESSION_LENGTH_ELEMENT, xmlParser);
                    if (maxSessionLength != null) {
                        networkLinkControl.setMaxSessionLength(maxSessionLength);
                    }

                    String cookie = Util.getSimpleElementValue(COOKIE_ELEMENT, xmlParser);
                    if (cookie != null) {
                        networkLinkControl.setCookie(cookie);
                    }

                    String message = Util.getSimpleElementValue(MESSAGE_ELEMENT, xmlParser);
                    if (message != null) {
                        networkLinkControl.setMessage(message);
                    }

                    String linkName = Util.getSimpleElementValue(LINK_NAME_ELEMENT, xmlParser);
                    if (linkName != null) {
                        networkLinkControl.setLinkName(linkName);
                    }

                    String linkDescription = Util.getSimpleElementValue(LINK_DESCRIPTION_ELEMENT, xmlParser);
                    if (linkDescription != null) {
                        networkLinkControl.setLinkDescription(linkDescription);
                    }

                    String linkSnippet = Util.getSimpleElementValue(LINK_SNIPPET_ELEMENT, xmlParser);
                    if (linkSnippet != null) {
                        networkLinkControl.setLinkSnippet(linkSnippet);
                    }

                    // maxLines is looked up on each start tag reaching this branch, so it is taken
                    // from whichever child carries it. If several children carry it, the last one
                    // wins.
                    attributeIndex = Util.getAttributeIndex(xmlParser, MAX_LINES_ATTRIBUTE);
                    if (attributeIndex >= 0) {
                        networkLinkControl.setMaxLines(xmlParser.getAttributeValue(attributeIndex));
                    }

                    String expires = Util.getSimpleElementValue(EXPIRES_ELEMENT, xmlParser);
                    if (expires != null) {
                        networkLinkControl.setExpires(expires);
                    }

                }

            }

            eventType = xmlParser.next();
        }

        return networkLinkControl;
    }

}
