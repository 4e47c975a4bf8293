/*
 * Creates a Ref from the id attribute of the current start tag. Matching the element name is left
 * to the caller through isRefElement.
 */
package net.dorroria.ccps.parser;

import java.io.IOException;

import net.dorroria.ccps.obj.Ref;

import org.xmlpull.v1.XmlPullParserException;

public class RefParser {
    public static boolean isRefElement(String elementName, String refElementName) {
        return elementName.equals(refElementName);
    }

    public static Ref handleRefElement(org.xmlpull.v1.XmlPullParser xmlPullParser)
                throws XmlPullParserException, IOException {
        // The parser is not advanced. The index from Util.getAttributeIndex goes straight to
        // getAttributeValue, so a missing id passes -1.
        return new Ref(xmlPullParser.getAttributeValue(Util.getAttributeIndex(xmlPullParser, "id")));
    }
}
