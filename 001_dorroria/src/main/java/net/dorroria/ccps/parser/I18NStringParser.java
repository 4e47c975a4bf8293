/*
 * Reads one I18NString element into an I18NString that holds its language and text.
 */
package net.dorroria.ccps.parser;

import java.io.IOException;

import net.dorroria.ccps.obj.I18NString;

import org.xmlpull.v1.XmlPullParserException;

public class I18NStringParser {
    public static final String         I18NSTRING_ELEMENT       = "I18NString";
    
    public static final String         LANG_ATTRIBUTE   = "lang";

    public static boolean isI18NStringElement(String elementName) {
        return elementName.equals(I18NSTRING_ELEMENT);
    }

    /**
     * Starts on the I18NString start tag, so the first loop pass reads its lang attribute. It
     * stores the text untrimmed, and the last TEXT event wins. It returns on the matching end tag.
     */
    public static I18NString handleI18NStringElement(org.xmlpull.v1.XmlPullParser xmlPullParser)
                throws XmlPullParserException, IOException {
        int index;
        I18NString i18nString = new I18NString();
        
        int eventType = xmlPullParser.getEventType();
        while (eventType != XmlPullParser.END_TAG ||
                  !isI18NStringElement(xmlPullParser.getName())) {
        
            if (eventType == XmlPullParser.START_TAG) {
                // Any start tag inside the element that has a lang attribute would also overwrite
                // the language.
                index = Util.getAttributeIndex(xmlPullParser, LANG_ATTRIBUTE);
                if (index >= 0) {
                    i18nString.setLanguage(xmlPullParser.getAttributeValue(index));
                }
            }
    
            else if (eventType == XmlPullParser.TEXT) {
                i18nString.setValue(xmlPullParser.getText());
            }
            
            eventType = xmlPullParser.next();
        }
        
        return i18nString;
    }

}
