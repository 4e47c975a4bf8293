/*
 * Fills the CCPS table of localized strings from an I18N block. A String element sets the current
 * key from its key attribute. Each I18NString element that follows is parsed and added to the Text
 * stored under the most recent key. That Text is created on first use, so one key can collect
 * several translations, one per I18NString.
 */
package net.dorroria.ccps.parser;

import java.io.IOException;

import net.dorroria.ccps.obj.CCPS;
import net.dorroria.ccps.obj.I18NString;
import net.dorroria.ccps.obj.Text;

import org.xmlpull.v1.XmlPullParserException;

public class I18NParser {
    public static final String         I18N_ELEMENT        = "I18N";
    public static final String         STRING_ELEMENT      = "String";
    public static final String         I18N_STRING_ELEMENT = "I18NString";

    public static final String         KEY_ATTRIBUTE       = "key";
    
    public static boolean isI18NElement(String elementName) {
        return elementName.equals(I18N_ELEMENT);
    }

    /**
     * Called on the I18N start tag; it returns with the parser on the matching end tag.
     */
    public static void handleI18NElement(CCPS ccps, org.xmlpull.v1.XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        int index;
        // The key carries over between elements, so a String without a key attribute leaves the
        // previous key in effect.
        String key = null;
        I18NString i18nString = null;
        
        int eventType = xmlPullParser.getEventType();
        while (eventType != XmlPullParser.END_TAG || !isI18NElement(xmlPullParser.getName())) {

            if (eventType == XmlPullParser.START_TAG) {

                if (xmlPullParser.getName().equals(STRING_ELEMENT)) {
                    index = Util.getAttributeIndex(xmlPullParser, KEY_ATTRIBUTE);
                    if (index >= 0) {
                        key = xmlPullParser.getAttributeValue(index);
                    }
                }

                else if (xmlPullParser.getName().equals(I18N_STRING_ELEMENT)) {
                    i18nString = I18NStringParser.handleI18NStringElement(xmlPullParser);
                    
                    // Example: String key="ok" followed by I18NString lang="en" and lang="de"
                    // yields one Text under "ok" holding two entries.
                    if (ccps.getI18NStrings().containsKey(key)) {
                        ccps.getI18NStrings().get(key).addI18NString(i18nString);
                    }
                    else {
                        Text text = new Text();
                        text.addI18NString(i18nString);
                        ccps.getI18NStrings().put(key, text);
                    }
                }
                
            }
            
            eventType = xmlPullParser.next();
        }
        
    }
}
