/*
 * Reads a LocalPath element into a LocalPath that holds its trimmed text content.
 */
package net.dorroria.ccps.parser;

import java.io.IOException;

import net.dorroria.ccps.obj.LocalPath;

import org.xmlpull.v1.XmlPullParserException;

public class LocalPathParser {
    private static final String LOCAL_PATH_ELEMENT = "LocalPath";
    
    /**
     * Comparing from the constant means a null name yields false instead of throwing.
     */
    public static boolean isLocalPathElement(String name) {
    	return LOCAL_PATH_ELEMENT.equals(name);
    }
    
    /**
     * Called on the LocalPath start tag and returns on its end tag. Each TEXT event overwrites the
     * value, so the last one wins.
     */
    public static LocalPath handleLocalPathUrlElement(org.xmlpull.v1.XmlPullParser xmlPullParser)
        throws XmlPullParserException, IOException {
    
        LocalPath localPath = new LocalPath();
        
        int eventType = xmlPullParser.getEventType();
        while (eventType != XmlPullParser.END_TAG ||
               !isLocalPathElement(xmlPullParser.getName())) {
            
            if (eventType == XmlPullParser.TEXT) {
            	localPath.setValue(xmlPullParser.getText().trim());                
            }
            
            eventType = xmlPullParser.next();            
        }
        
        return localPath;
    }
}
