/*
 * Reads an ExternalUrl element into an ExternalUrl object that holds its trimmed text content.
 */
package net.dorroria.ccps.parser;

import java.io.IOException;

import net.dorroria.ccps.obj.ExternalUrl;

import org.xmlpull.v1.XmlPullParserException;

public class ExternalUrlParser {
    private static final String EXTERNAL_URL_ELEMENT = "ExternalUrl";
    
    public static boolean isExternalUrlElement(String elementName) {
        return elementName.equals(EXTERNAL_URL_ELEMENT);
    }
    
    /**
     * Called on the ExternalUrl start tag. It advances until the matching end tag and leaves the
     * parser there, so the caller's next() moves past the element.
     */
    public static ExternalUrl handleExternalUrlElement(org.xmlpull.v1.XmlPullParser xmlPullParser)
        throws XmlPullParserException, IOException {
    
        ExternalUrl externalUrl = new ExternalUrl();
        
        int eventType = xmlPullParser.getEventType();
        while (eventType != XmlPullParser.END_TAG ||
               !isExternalUrlElement(xmlPullParser.getName())) {
            
            // Each TEXT event calls setValue again, so if the content arrives as several text
            // events only the last one is kept.
            if (eventType == XmlPullParser.TEXT) {
                externalUrl.setValue(xmlPullParser.getText().trim());                
            }
            
            eventType = xmlPullParser.next();            
        }
        
        return externalUrl;
    }
}
