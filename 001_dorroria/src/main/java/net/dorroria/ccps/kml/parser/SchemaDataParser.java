/*
 * Builds a SchemaData from a SchemaData element. It reads the schemaUrl attribute from the start
 * tag, then collects every SimpleData child through SimpleDataParser until the SchemaData end tag.
 */
package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.kml.obj.SchemaData;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SchemaDataParser {

    private static final String SCHEMA_DATA_ELEMENT = "SchemaData";

    private static final String SCHEMA_URL_ATTRIBUTE = "schemaUrl";

    public static boolean isSchemaDataElement(String elementName) {
        return SCHEMA_DATA_ELEMENT.equals(elementName);
    }

    /**
     * Attributes must be read first, while the parser is still on the SchemaData start tag. After
     * next() the attributes belong to other events.
     */
    public static SchemaData handleSchemaDataElement(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        SchemaData schemaData = new SchemaData();

        // Get schemaUrl
        int attributeIndex = Util.getAttributeIndex(xmlParser, SCHEMA_URL_ATTRIBUTE);
        if (attributeIndex >= 0) {
            schemaData.setSchemaUrl(xmlParser.getAttributeValue(attributeIndex));
        }

        // Extract SimpleData
        int eventType = xmlParser.getEventType();
        while ((eventType != XmlPullParser.END_TAG || !isSchemaDataElement(xmlParser.getName()))) {
            
            if (eventType == XmlPullParser.START_TAG) {
                if (SimpleDataParser.isSimpleDataElement(xmlParser.getName())) {
                    // addSimpleData is called once per SimpleData child in document order, so
                    // repeated children accumulate rather than replace each other.
                    schemaData.addSimpleData(SimpleDataParser.handleSimpleDataElement(xmlParser));
                }
            }

            eventType = xmlParser.next();
        }
        
        return schemaData;
    }
}
