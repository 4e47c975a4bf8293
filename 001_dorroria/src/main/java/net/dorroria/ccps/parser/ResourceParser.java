/*
 * Reads a Resource element into a Resource that holds its trimmed text content.
 */
package net.dorroria.ccps.parser;

import java.io.IOException;

import net.dorroria.ccps.obj.Resource;

import org.xmlpull.v1.XmlPullParserException;

public class ResourceParser {
    private static final String RESOURCE_ELEMENT = "Resource";

    public static boolean isResourceElement(String elementName) {
        return elementName.equals(RESOURCE_ELEMENT);
    }

    /**
     * Called on the Resource start tag and returns on its end tag. Each TEXT event overwrites the
     * value, so the last one is kept.
     */
    public static Resource handleResourceElement(org.xmlpull.v1.XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        Resource resource = new Resource();

        int eventType = xmlPullParser.getEventType();
        while (eventType != XmlPullParser.END_TAG || !isResourceElement(xmlPullParser.getName())) {

            if (eventType == XmlPullParser.TEXT) {
                resource.setValue(xmlPullParser.getText().trim());
            }

            eventType = xmlPullParser.next();
        }

        return resource;
    }
}
