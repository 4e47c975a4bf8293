/*
 * Builds a SimpleField from the name and type attributes of a SimpleField start tag. It reads
 * nothing beyond those attributes.
 */
package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.kml.obj.SimpleField;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SimpleFieldParser {

    private static final String SIMPLE_FIELD_ELEMENT = "SimpleField";

    private static final String NAME_ATTRIBUTE = "name";

    private static final String TYPE_ATTRIBUTE = "type";

    public static boolean isSimpleFieldElement(String elementName) {
        return SIMPLE_FIELD_ELEMENT.equals(elementName);
    }

    /**
     * Must be called while the parser is on the SimpleField start tag. This method calls no
     * next(), so SchemaParser's loop advances past the element. Any absent attribute leaves its
     * field unset.
     */
    public static SimpleField handleSimpleFieldElement(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        SimpleField simpleField = new SimpleField();

        // Get name
        int attributeIndex = Util.getAttributeIndex(xmlParser, NAME_ATTRIBUTE);
        if (attributeIndex >= 0) {
            simpleField.setName(xmlParser.getAttributeValue(attributeIndex));
        }

        // Get type
        attributeIndex = Util.getAttributeIndex(xmlParser, TYPE_ATTRIBUTE);
        if (attributeIndex >= 0) {
            simpleField.setType(xmlParser.getAttributeValue(attributeIndex));
        }

        return simpleField;
    }

}
