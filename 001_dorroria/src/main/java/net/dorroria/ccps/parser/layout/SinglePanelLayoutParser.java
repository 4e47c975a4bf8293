/*
 * Builds a SinglePanelLayout from the id attribute of a SingleScreenLayout element and sets it on
 * the CCPS object. If the id is absent, nothing is set and the CCPS layout stays as it was. The
 * parser position is not changed.
 */
package net.dorroria.ccps.parser.layout;

import java.io.IOException;

import net.dorroria.ccps.obj.CCPS;
import net.dorroria.ccps.obj.layout.LayoutFactory;
import net.dorroria.ccps.obj.layout.SinglePanelLayout;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SinglePanelLayoutParser {

    public static final String SINGLE_SCREEN_LAYOUT_ELEMENT = "SingleScreenLayout";

    public static final String ID_ATTRIBUTE = "id";

    public static boolean isSingleScreenLayoutElement(String elementName) {
        return elementName.equals(SINGLE_SCREEN_LAYOUT_ELEMENT);
    }

    /**
     * Reads only the current start tag's attributes, so any child content is left for the caller
     * to skip.
     */
    public static void handleSingleScreenLayoutElement(CCPS ccps, XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        int index;
        index = Util.getAttributeIndex(xmlPullParser, ID_ATTRIBUTE);
        if (index >= 0) {
            SinglePanelLayout layout = LayoutFactory.getSinglePanelLayout();
            layout.setScreenId(xmlPullParser.getAttributeValue(index));
            ccps.setLayout(layout);
        }
    }
}
