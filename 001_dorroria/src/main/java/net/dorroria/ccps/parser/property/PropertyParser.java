/*
 * Reads a Property element into a key/value pair: the key from its attribute and the value from
 * the trimmed text of a nested Value element. It then scans forward to the Property end tag, and a
 * missing Value yields an empty string rather than null.
 */
package net.dorroria.ccps.parser.property;

import java.io.IOException;

import net.dorroria.ccps.obj.property.Property;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PropertyParser {

	public static final String PROPERTY_ELEMENT = "Property";
	public static final String VALUE_ELEMENT = "Value";
	public static final String KEY_ATTRIBUTE = "key";
	
	public static boolean isPropertyElement(String localName) {
		return localName.equals(PROPERTY_ELEMENT);
	}
	
	private static boolean isValueElement(String localName) {
		// The null check is needed because getName() returns null on text events, which the outer
		// loop also passes here.
		return localName != null && localName.equals(VALUE_ELEMENT);
	}
	
	public static Property handlePropertyElement(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		
		Property property = new Property();
		
		int attrIndex = Util.getAttributeIndex(parser, KEY_ATTRIBUTE);
		if (attrIndex >= 0) {
			property.setKey(parser.getAttributeValue(attrIndex));
		}

		int eventType = parser.getEventType(); 
		
		while (eventType != XmlPullParser.END_TAG || !isPropertyElement(parser.getName())) {	
			
			if (isValueElement(parser.getName())) {
				// If Value holds several text events, each overwrites the last, so only the final
				// trimmed chunk is kept.
				while (eventType != XmlPullParser.END_TAG || !isValueElement(parser.getName())) {
					if (eventType == XmlPullParser.TEXT) {
						property.setValue(parser.getText().trim());
					}
					
					eventType = parser.next();
				}

			}

			// After the inner loop the parser sits on the Value end tag, and this next() steps
			// past it before the outer test.
			eventType = parser.next();
		}
		
		if (property.getValue() == null) {
			property.setValue("");
		}
		
		return property;
		
	}
	
}
