/*
 * Returns the text body of a Regex element, scanning from its start tag to the matching end tag.
 */
package net.dorroria.ccps.parser.validation;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RegexParser {
    public static final String REGEX_ELEMENT = "Regex";

    public static boolean isRegexElement(String tagName) {
        return tagName.equals(REGEX_ELEMENT);
    }

    public static String handleRegexElement(XmlPullParser xpp) throws XmlPullParserException, IOException {
        // Stays null when no text event occurs, so an empty <Regex/> yields null.
        String regex = null;

        int event = xpp.getEventType();
        while (event != XmlPullParser.END_TAG || !isRegexElement(xpp.getName())) {
            if (event == XmlPullParser.TEXT) {
                // Each TEXT event replaces the previous one, so only the last text chunk before
                // the end tag is kept.
                regex = xpp.getText();
            }
            event = xpp.next();
        }

        return regex;
    }
}
