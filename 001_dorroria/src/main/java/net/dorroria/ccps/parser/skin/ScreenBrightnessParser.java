/*
 * Builds a ScreenBrightness from the type and value attributes of the current ScreenBrightness
 * start tag. It only reads attributes and does not move the parser.
 */
package net.dorroria.ccps.parser.skin;

import java.io.IOException;

import net.dorroria.ccps.obj.skin.ScreenBrightness;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScreenBrightnessParser {
	private static final String BRIGHTNESS_ELEMENT = "ScreenBrightness";
	private static final String TYPE_ATTRIBUTE = "type";
	private static final String VALUE_ATTRIBUTE = "value";
	
	private static final String TYPE_MAX = "maxBrightness";

    public static boolean isScreenBrightnessElement(String elementName) {
         return elementName.equals(BRIGHTNESS_ELEMENT);
    }
    
    public static ScreenBrightness handleScreenBrightnessElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
    	// Defaults: with no type attribute the value counts as a minimum, and with no value
    	// attribute it is 0. Any type text other than exactly "maxBrightness" also counts as a
    	// minimum, e.g. "max" gives isMin true.
    	boolean isMin = true;
        int val = 0;

        int index = Util.getAttributeIndex(xmlPullParser, TYPE_ATTRIBUTE);
        if (index >= 0) {
        	isMin = !xmlPullParser.getAttributeValue(index).equals(TYPE_MAX);
		}

    	index = Util.getAttributeIndex(xmlPullParser, VALUE_ATTRIBUTE);
        if (index >= 0) {
        	// Non-integer text throws NumberFormatException, which is not caught here and reaches
        	// the caller.
        	val = Integer.parseInt(xmlPullParser.getAttributeValue(index));
		}
        
        return new ScreenBrightness(isMin,val);
    }
}
