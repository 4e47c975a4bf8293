/*
 * Builds a SimpleData from one SimpleData element. It takes the name attribute from its start tag
 * and its value via Util.getSimpleElementValue with the element's own name.
 */
package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.kml.obj.SimpleData;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SimpleDataParser {

    private static final String SIMPLE_DATA_ELEMENT = "SimpleData";

    private static final String NAME_ATTRIBUTE = "name";

    public static boolean isSimpleDataElement(String elementName) {
        return SIMPLE_DATA_ELEMENT.equals(elementName);
    }

    /**
     * There is no event loop here. The name attribute is read while the parser is still on the
     * start tag, so the call order below must stay as it is. SchemaDataParser's loop continues
     * with its own next() afterwards.
     */
    public static SimpleData handleSimpleDataElement(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        SimpleData simpleData = new SimpleData();

        // get name
        int attributeIndex = Util.getAttributeIndex(xmlParser, NAME_ATTRIBUTE);
        if (attributeIndex >= 0) {
            simpleData.setName(xmlParser.getAttributeValue(attributeIndex));
        }

        // extract value
        String simpleDataValue = Util.getSimpleElementValue(SIMPLE_DATA_ELEMENT, xmlParser);
        if (simpleDataValue != null) {
            simpleData.setValue(simpleDataValue);
        }

        return simpleData;
    }

}
