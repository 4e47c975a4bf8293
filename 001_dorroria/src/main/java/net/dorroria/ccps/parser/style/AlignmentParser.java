/*
 * Sets a HorizontalAlignment or VerticalAlignment element's value on the given Style. The element
 * name picks which axis is set. It reads only attributes and does not move the parser.
 */
package net.dorroria.ccps.parser.style;

import net.dorroria.ccps.obj.style.Alignment;
import net.dorroria.ccps.obj.style.Alignment.AlignmentValue;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;

public class AlignmentParser {
    private static final String HORIZONTAL_ALIGNMENT_ELEMENT = "HorizontalAlignment";
    private static final String VERTICAL_ALIGNMENT_ELEMENT = "VerticalAlignment";
    
    private static final String VALUE_ATTRIBUTE = "value";

    public static boolean isAlignmentElement(String elementName) {
         return elementName.equals(HORIZONTAL_ALIGNMENT_ELEMENT) || elementName.equals(VERTICAL_ALIGNMENT_ELEMENT);
    }

    public static void handleAlignmentElement(XmlPullParser xmlPullParser, Style style) {
        Alignment alignment = new Alignment();
        int index = Util.getAttributeIndex(xmlPullParser, VALUE_ATTRIBUTE);
        if (index >= 0) {
            // valueOf needs the exact, case-sensitive enum constant name. Unknown text throws
            // IllegalArgumentException, which is not caught here.
            AlignmentValue alignmentValue =  AlignmentValue.valueOf(xmlPullParser.getAttributeValue(index));
            if (alignmentValue == AlignmentValue.NONE) {
                // For NONE the method returns before setting anything, so the style keeps whatever
                // alignment it already had for that axis.
                return;
            } else {
                alignment.setValue(alignmentValue);
            }
        } 
        
        // With no value attribute, the new Alignment is still set with its own default value. It
        // replaces any earlier alignment on that axis.
        if (HORIZONTAL_ALIGNMENT_ELEMENT.equals(xmlPullParser.getName())) {
            style.setHorizontalAlignment(alignment);
        } else if (VERTICAL_ALIGNMENT_ELEMENT.equals(xmlPullParser.getName())) {
            style.setVerticalAlignment(alignment);
        }

    }



}
