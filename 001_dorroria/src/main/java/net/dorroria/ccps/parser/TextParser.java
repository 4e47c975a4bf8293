/*
 * Builds a Text from an element, named Text by default or given by the caller, by adding one
 * I18NString for each nested I18NString element.
 */
package net.dorroria.ccps.parser;

import java.io.IOException;

import net.dorroria.ccps.obj.Text;

import org.xmlpull.v1.XmlPullParserException;

public class TextParser {
    public static final String         TEXT_ELEMENT = "Text";
    
    public static boolean isTextElement(String elementName) {
        return isTextElement(elementName, TEXT_ELEMENT);
    }

    public static boolean isTextElement(String elementName, String textElementName) {
        return elementName.equals(textElementName);
    }
    
    public static Text handleTextElement(org.xmlpull.v1.XmlPullParser xmlPullParser)
                throws XmlPullParserException, IOException {
        return handleTextElement(xmlPullParser, TEXT_ELEMENT);
    }

    /**
     * Called on the element's start tag and returns on the matching end tag. Children other than
     * I18NString are passed over.
     */
    public static Text handleTextElement(org.xmlpull.v1.XmlPullParser xmlPullParser, String textElementName)
                throws XmlPullParserException, IOException {
        Text text = new Text();
        
        int eventType = xmlPullParser.getEventType();
        while (eventType != XmlPullParser.END_TAG ||
               !isTextElement(xmlPullParser.getName(), textElementName)) {
            
            if (eventType == XmlPullParser.START_TAG) {
                // The sub-parser stops on the I18NString end tag, and the next() below then moves
                // past it.
                if (I18NStringParser.isI18NStringElement(xmlPullParser.getName())) {
                    text.addI18NString(I18NStringParser.handleI18NStringElement(xmlPullParser));
                }
            } // end:START_TAG
            
            eventType = xmlPullParser.next();
        }

        return text;
    }

}
