/*
 * Reads a LeftRightSplitScreenLayout element into a LeftRightSplitPanelLayout and stores it on the
 * CCPS object. The parser steps off the layout start tag and walks every event up to the layout's
 * end tag. LeftScreen and RightScreen tags supply the two screen ids through their id attribute.
 * The layout is set on the CCPS only after the walk, so it is set even when neither id was found.
 */
package net.dorroria.ccps.parser.layout;

import java.io.IOException;

import net.dorroria.ccps.obj.CCPS;
import net.dorroria.ccps.obj.layout.LayoutFactory;
import net.dorroria.ccps.obj.layout.LeftRightSplitPanelLayout;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LeftRightSplitPanelLayoutParser {

    public static final String LEFT_RIGHT_SPLIT_SCREEN_LAYOUT_ELEMENT = "LeftRightSplitScreenLayout";
    public static final String LEFT_SCREEN_ELEMENT = "LeftScreen";
    public static final String RIGHT_SCREEN_ELEMENT = "RightScreen";

    public static final String ID_ATTRIBUTE = "id";

    /**
     * Despite its name, this matches only the LeftRightSplitScreenLayout element name.
     */
    public static boolean isSingleScreenLayoutElement(String elementName) {
        return elementName.equals(LEFT_RIGHT_SPLIT_SCREEN_LAYOUT_ELEMENT);
    }

    public static void handleLeftRightSplitScreenLayoutElement(CCPS ccps, XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        int eventType;
        int index;
        eventType = xmlPullParser.getEventType();
        LeftRightSplitPanelLayout layout = LayoutFactory.getLeftRightSplitPanelLayout();
        // Moves off the layout start tag, so the loop begins with the first event inside the
        // layout.
        eventType = xmlPullParser.next();
        while (eventType != XmlPullParser.END_TAG || !xmlPullParser.getName().equals(LEFT_RIGHT_SPLIT_SCREEN_LAYOUT_ELEMENT)) {
            // text events have no name
            if (LEFT_SCREEN_ELEMENT.equals(xmlPullParser.getName())) {
                index = Util.getAttributeIndex(xmlPullParser, ID_ATTRIBUTE);
                if (index >= 0) {
                    layout.setLeftScreenId(xmlPullParser.getAttributeValue(index));
                }
            } else if (RIGHT_SCREEN_ELEMENT.equals(xmlPullParser.getName())) {
                index = Util.getAttributeIndex(xmlPullParser, ID_ATTRIBUTE);
                if (index >= 0) {
                    layout.setRightScreenId(xmlPullParser.getAttributeValue(index));
                }
            }
            eventType = xmlPullParser.next();
        }

        // The layout is set after the end tag is reached, whether or not either id attribute was
        // present.
        ccps.setLayout(layout);
    }

}
