/*
 * Copies the optional attributes of a BackgroundColor element onto a Style: a color string, a
 * corner radius and four background paddings. Each attribute is handled on its own, and a missing
 * one leaves the matching Style property unchanged. The parser position is not changed.
 */
package net.dorroria.ccps.parser.style;

import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;

public class BackgroundColorParser {
    private static final String BACKGROUND_COLOR_ELEMENT = "BackgroundColor";
    
    private static final String VALUE_ATTRIBUTE = "value";
    private static final String CORNER_RADII_ATTRIBUTE = "cornerRadii";
    private static final String PADDING_LEFT_ATTRIBUTE = "paddingLeft";

    private static final String PADDING_RIGHT_ATTRIBUTE = "paddingRight";
    private static final String PADDING_TOP_ATTRIBUTE = "paddingTop";
    private static final String PADDING_BOTTOM_ATTRIBUTE = "paddingBottom";

    public static boolean isBackgroundColorElement(String elementName) {
         return elementName.equals(BACKGROUND_COLOR_ELEMENT);
    }

    public static void handleBackgroundColorElement(XmlPullParser xmlPullParser, Style style) {
        String textColor = new String();
        int index = Util.getAttributeIndex(xmlPullParser, VALUE_ATTRIBUTE);
        if (index >= 0) {
            textColor =  xmlPullParser.getAttributeValue(index);
            // The color is stored as the raw attribute text and is not checked here. The style's
            // background color is only set when the attribute is present.
            style.setBackgroundColor(textColor);
        }
        
        index = Util.getAttributeIndex(xmlPullParser, CORNER_RADII_ATTRIBUTE);
        if (index >= 0) {
            String radii =  xmlPullParser.getAttributeValue(index);
            // Double.parseDouble accepts "4" or "4.5". Non-numeric text throws
            // NumberFormatException to the caller, as the integer paddings below also do.
            style.setCornerRadii(Double.parseDouble(radii));
        }

        index = Util.getAttributeIndex(xmlPullParser, PADDING_LEFT_ATTRIBUTE);
        if (index >= 0) {
            String padding =  xmlPullParser.getAttributeValue(index);
            // The background paddings are parsed as int, so "2" gives 2 while "2.5" throws. This
            // differs from PaddingParser, which stores its paddings as strings.
            style.setBgPaddingLeft(Integer.parseInt(padding));
        }

        index = Util.getAttributeIndex(xmlPullParser, PADDING_RIGHT_ATTRIBUTE);
        if (index >= 0) {
            String padding =  xmlPullParser.getAttributeValue(index);
            style.setBgPaddingRight(Integer.parseInt(padding));
        }

        index = Util.getAttributeIndex(xmlPullParser, PADDING_TOP_ATTRIBUTE);
        if (index >= 0) {
            String padding =  xmlPullParser.getAttributeValue(index);
            style.setBgPaddingTop(Integer.parseInt(padding));
        }

        index = Util.getAttributeIndex(xmlPullParser, PADDING_BOTTOM_ATTRIBUTE);
        if (index >= 0) {
            String padding =  xmlPullParser.getAttributeValue(index);
            style.setBgPaddingBottom(Integer.parseInt(padding));
        }

    }



}
