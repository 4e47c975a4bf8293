/*
 * Builds a Schema from a Schema element. It reads the id and name attributes off its start tag,
 * then adds each SimpleField child through SimpleFieldParser until the Schema end tag.
 */
package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.kml.obj.Schema;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SchemaParser {

    private static final String SCHEMA_ELEMENT = "Schema";

    private static final String ID_ATTRIBUTE = "id";

    private static final String NAME_ATTRIBUTE = "name";

    public static boolean isSchemaElement(String elementName) {
        return SCHEMA_ELEMENT.equals(elementName);
    }

    /**
     * Both attribute lookups must happen before the loop calls next(), since they read the current
     * start tag. A negative index means the attribute is absent and the field stays unset.
     */
    public static Schema handleSchemaElement(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        Schema schema = new Schema();

        // Get id
        int attributeIndex = Util.getAttributeIndex(xmlParser, ID_ATTRIBUTE);
        if (attributeIndex >= 0) {
            schema.setId(xmlParser.getAttributeValue(attributeIndex));
        }

        // Get name
        attributeIndex = Util.getAttributeIndex(xmlParser, NAME_ATTRIBUTE);
        if (attributeIndex >= 0) {
            schema.setName(xmlParser.getAttributeValue(attributeIndex));
        }

        // Get SimpleFields
        int eventType = xmlParser.getEventType();
        while ((eventType != XmlPullParser.END_TAG || !isSchemaElement(xmlParser.getName()))) {

            if (eventType == XmlPullParser.START_TAG) {
                // SimpleFieldParser itself calls no next(), so this loop's next() is what moves
                // past each field. Every field found is passed to addSimpleField.
                if (SimpleFieldParser.isSimpleFieldElement(xmlParser.getName())) {
                    schema.addSimpleField(SimpleFieldParser.handleSimpleFieldElement(xmlParser));
                }
            }
            eventType = xmlParser.next();
        }

        return schema;
    }

}
