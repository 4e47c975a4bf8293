/*
 * Stores the value attribute of a TextColor or SecondaryTextColor element unchanged as the Style's
 * primary or secondary text color. Nothing is set when the attribute is absent, and the parser is
 * not moved.
 */
package net.dorroria.ccps.parser.style;

import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;

public class TextColorParser {
    private static final String TEXT_COLOR_ELEMENT = "TextColor";
    private static final String SECONDARY_TEXT_COLOR_ELEMENT = "SecondaryTextColor";
    private static final String VALUE_ATTRIBUTE = "value";

    public static boolean isTextColorElement(String elementName) {
         return elementName.equals(TEXT_COLOR_ELEMENT);
    }
    
    public static boolean isSecondaryTextColorElement(String elementName) {
        return elementName.equals(SECONDARY_TEXT_COLOR_ELEMENT);
   }

    public static void handleTextColorElement(XmlPullParser xmlPullParser, Style style) {
        String textColor = new String();
        int index = Util.getAttributeIndex(xmlPullParser, VALUE_ATTRIBUTE);
        if (index >= 0) {
            textColor =  xmlPullParser.getAttributeValue(index);
            // The color text is stored as given, with no format check here. The empty initial
            // value is never stored.
            style.setTextColor(textColor);
        }
    }

    /**
     * This matches handleTextColorElement except for the setter, so sibling TextColor and
     * SecondaryTextColor elements fill separate style properties.
     */
    public static void handleSecondaryTextColorElement(XmlPullParser xmlPullParser, Style style) {
        String textColor = new String();
        int index = Util.getAttributeIndex(xmlPullParser, VALUE_ATTRIBUTE);
        if (index >= 0) {
            textColor =  xmlPullParser.getAttributeValue(index);
            style.setSecondaryTextColor(textColor);
        }
    }

}
