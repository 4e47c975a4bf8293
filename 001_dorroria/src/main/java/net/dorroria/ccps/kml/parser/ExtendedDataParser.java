/*
 * Collects the SchemaData children of an ExtendedData element into a new ExtendedData, reading
 * until the ExtendedData end tag.
 */
package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.kml.obj.ExtendedData;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ExtendedDataParser {

    private static final String EXTENDED_DATA_ELEMENT = "ExtendedData";

    public static boolean isExtendedDataElement(String elementName) {
        return EXTENDED_DATA_ELEMENT.equals(elementName);
    }

    public static ExtendedData handleExtendedDataElement(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        ExtendedData extendedData = new ExtendedData();

        int eventType = xmlParser.getEventType();

        // Start tags other than SchemaData, and all non-start events, are skipped. The loop
        // resumes from wherever SchemaDataParser leaves the parser.
        while ((eventType != XmlPullParser.END_TAG) || (!isExtendedDataElement(xmlParser.getName()))) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (SchemaDataParser.isSchemaDataElement(xmlParser.getName())) {
                        extendedData.addSchemaData(SchemaDataParser.handleSchemaDataElement(xmlParser));
                    }

                    break;
                default:
                    break;
            }

            eventType = xmlParser.next();
        }

        return extendedData;
    }
}
