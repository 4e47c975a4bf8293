/*
 * Puts a new Font on the Style from a Font element, taking only its size attribute.
 */
package net.dorroria.ccps.parser.style;

import net.dorroria.ccps.obj.style.Font;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;

public class FontParser {
    private static final String FONT_ELEMENT = "Font";
    
    private static final String SIZE_ATTRIBUTE = "size";

    public static boolean isFontElement(String elementName) {
         return elementName.equals(FONT_ELEMENT);
    }

    public static void handleFontElement(XmlPullParser xmlPullParser, Style style) {

        Font font = new Font();
        int index = Util.getAttributeIndex(xmlPullParser, SIZE_ATTRIBUTE);
        if (index >= 0) {
            // Integer.valueOf throws NumberFormatException for non-integer text, which is not
            // caught here.
            font.setSize(Integer.valueOf(xmlPullParser.getAttributeValue(index)));
        } 
        

        // The font is set even without a size attribute, and it replaces any earlier font on the
        // style.
        style.setFont(font);



    }



}
