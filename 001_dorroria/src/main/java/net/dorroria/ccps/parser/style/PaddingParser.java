/*
 * Copies the left, right, top and bottom attributes of a Padding element onto the Style as raw
 * strings. Each side is handled independently, and a missing side keeps the style's existing
 * value. The parser is not moved.
 */
package net.dorroria.ccps.parser.style;

import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;

public class PaddingParser {
    private static final String PADDING_ELEMENT = "Padding";
    
    private static final String LEFT_ATTRIBUTE = "left";
    private static final String RIGHT_ATTRIBUTE = "right";
    private static final String TOP_ATTRIBUTE = "top";
    private static final String BOTTOM_ATTRIBUTE = "bottom";

    public static boolean isPaddingElement(String elementName) {
         return elementName.equals(PADDING_ELEMENT);
    }

    public static void handlePaddingElement(XmlPullParser xmlPullParser, Style style) {
        int index = Util.getAttributeIndex(xmlPullParser, LEFT_ATTRIBUTE);
        if (index >= 0) {
            // Nothing is parsed or checked here, so any text is stored as given. This differs from
            // BackgroundColorParser, which turns its paddings into int.
            style.setPaddingLeft(xmlPullParser.getAttributeValue(index));
        } 
        
        index = Util.getAttributeIndex(xmlPullParser, RIGHT_ATTRIBUTE);
        if (index >= 0) {
            style.setPaddingRight(xmlPullParser.getAttributeValue(index));
        } 
        
        index = Util.getAttributeIndex(xmlPullParser, TOP_ATTRIBUTE);
        if (index >= 0) {
            style.setPaddingTop(xmlPullParser.getAttributeValue(index));
        } 
        
        index = Util.getAttributeIndex(xmlPullParser, BOTTOM_ATTRIBUTE);
        if (index >= 0) {
            style.setPaddingBottom(xmlPullParser.getAttributeValue(index));
        } 
    }
}
