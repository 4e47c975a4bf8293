/*
 * Handles the Height, Width, MinHeight and MinWidth elements of a Style. Height and Width are
 * stored as raw strings. The two minimums are turned into int, with "FILL" mapped to
 * Integer.MAX_VALUE. It reads only attributes.
 */
package net.dorroria.ccps.parser.style;

import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;

public class SizeParser {
    private static final String HEIGHT_ELEMENT = "Height";
    private static final String WIDTH_ELEMENT = "Width";
    private static final String MIN_HEIGHT_ELEMENT = "MinHeight";
    private static final String MIN_WIDTH_ELEMENT = "MinWidth";
    
    private static final String VALUE_ATTRIBUTE = "value";

    public static boolean isSizeElement(String elementName) {
         return elementName.equals(HEIGHT_ELEMENT) || elementName.equals(WIDTH_ELEMENT) 
        		 || elementName.equals(MIN_HEIGHT_ELEMENT) || elementName.equals(MIN_WIDTH_ELEMENT);
    }

    public static void handleSizeElement(XmlPullParser xmlPullParser, Style style) {
        String size = new String();
        // Without a value attribute, Height or Width is set to an empty string, and a minimum
        // fails to parse and is only logged.
        int index = Util.getAttributeIndex(xmlPullParser, VALUE_ATTRIBUTE);
        if (index >= 0) {
            size =  xmlPullParser.getAttributeValue(index);
        }
        
        if (HEIGHT_ELEMENT.equals(xmlPullParser.getName())) {
            style.setHeight(size);
        } else if (WIDTH_ELEMENT.equals(xmlPullParser.getName())) {
            style.setWidth(size);
        } 
        else if (MIN_HEIGHT_ELEMENT.equals(xmlPullParser.getName()) || MIN_WIDTH_ELEMENT.equals(xmlPullParser.getName())) {
        	int sizeInt;
        	try {
        		// The "FILL" match is case-sensitive, so "fill" goes to parseInt and fails. "120"
        		// gives 120.
        		sizeInt = "FILL".equals(size) ? Integer.MAX_VALUE :  Integer.parseInt(size);
        
        		if (MIN_HEIGHT_ELEMENT.equals(xmlPullParser.getName())) {
        			style.setMinHeight(sizeInt);
        		} else {
        			style.setMinWidth(sizeInt);
        		}
        	}
        	catch (NumberFormatException e) {
        		// Bad numbers are logged and skipped, so the minimum stays unchanged. Unlike the
        		// other style parsers, this error does not reach the caller.
        		LoggerFactory.getLogger().error(SizeParser.class, e.getMessage(),e);
			}
        }
    }
}
