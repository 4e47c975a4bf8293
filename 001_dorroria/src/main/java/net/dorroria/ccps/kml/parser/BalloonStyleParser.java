/*
 * Reads a BalloonStyle element from an XmlPullParser that is positioned on its start tag, and
 * keeps the value of its text child.
 */
package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.kml.obj.BalloonStyle;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BalloonStyleParser {

    private static final String BALLOON_STYLE_ELEMENT = "BalloonStyle";

    private static final String TEXT_ELEMENT = "text";

    public static boolean isBalloonStyleElement(String elementName) {
        return BALLOON_STYLE_ELEMENT.equals(elementName);
    }

    /**
     * Steps event by event until the closing BalloonStyle tag, so on return the parser sits on
     * that end tag. The caller's next() then moves past it.
     */
    public static BalloonStyle handleBalloonStyleElement(XmlPullParser xmlParser) throws XmlPullParserException, IOException {

        BalloonStyle style = new BalloonStyle();

        int eventType = xmlParser.getEventType();

        while ((eventType != XmlPullParser.END_TAG) || (!isBalloonStyleElement(xmlParser.getName()))) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Every start tag, including BalloonStyle's own, is offered to Util for the
                    // text element. A later non-null result overwrites an earlier one.
                    String text = Util.getSimpleElementValue(TEXT_ELEMENT, xmlParser);

                    if (text != null) {
                        style.setText(text);
                    }

                    break;
                default:
                    break;
            }

            eventType = xmlParser.next();
        }

        return style;
    }
}
