/*
 * Makes an Import from the src attribute of the current Import element, or returns null when src
 * is absent; the parser is not advanced.
 */
package net.dorroria.ccps.parser.imports;

import java.io.IOException;

import net.dorroria.ccps.obj.imports.Import;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ImportParser {

    private static final String IMPORT_ELEMENT = "Import";
    private static final String SRC_ATTRIBUTE = "src";

    public static boolean isImportElement(String elementName) {
        return elementName.equals(IMPORT_ELEMENT);
    }

    /**
     * Reads only the current tag's attributes, so the caller must be on the Import start tag.
     */
    public static Import handleImportElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        int index;
        index = Util.getAttributeIndex(xmlPullParser, SRC_ATTRIBUTE);
        if (index >= 0) {
            return new Import(xmlPullParser.getAttributeValue(index));
        }
        return null;
    }
}
