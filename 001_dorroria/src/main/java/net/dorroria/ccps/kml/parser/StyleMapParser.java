/*
 * Builds a StyleMap from a StyleMap element. It reads the id attribute from its start tag and
 * passes it to the constructor. Each Pair child is parsed by handlePairElement, which reads key
 * and styleUrl as text or an inline Style through StyleParser. Each loop stops on the end tag of
 * its own element name.
 */
package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.kml.obj.StyleMap;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StyleMapParser {

    private static final String STYLE_MAP_ELEMENT = "StyleMap";

    private static final String PAIR_ELEMENT = "Pair";

    private static final String KEY_ELEMENT = "key";

    private static final String STYLE_URL_ELEMENT = "styleUrl";

    private static final String ID_ATTRIBUTE = "id";

    public static boolean isStyleMapElement(String elementName) {
        return STYLE_MAP_ELEMENT.equals(elementName);
    }

    public static StyleMap handleStyleMapElement(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        // The id stays null when the attribute is missing, and StyleMap receives it at
        // construction rather than through a setter.
        String id = null;
        int attributeIndex = Util.getAttributeIndex(xmlParser, ID_ATTRIBUTE);
        if (attributeIndex >= 0) {
            id = xmlParser.getAttributeValue(attributeIndex);
        }
        StyleMap styleMap = new StyleMap(id);

        int eventType = xmlParser.getEventType();
        while ((eventType != XmlPullParser.END_TAG || !isStyleMapElement(xmlParser.getName()))) {
            if (eventType == XmlPullParser.START_TAG) {
                if (PAIR_ELEMENT.equals(xmlParser.getName())) {
                    // handlePairElement returns on the Pair end tag, which does not match
                    // StyleMap, so the outer loop carries on to the next Pair.
                    styleMap.addPair(handlePairElement(xmlParser));
                }
            }
            eventType = xmlParser.next();
        }

        return styleMap;
    }

    /**
     * Called on a Pair start tag and returns on the Pair end tag. When key or styleUrl repeats,
     * the last one read wins.
     */
    private static StyleMap.Pair handlePairElement(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        StyleMap.Pair pair = new StyleMap.Pair();

        int eventType = xmlParser.getEventType();
        while ((eventType != XmlPullParser.END_TAG || !PAIR_ELEMENT.equals(xmlParser.getName()))) {
            if (eventType == XmlPullParser.START_TAG) {
                if (KEY_ELEMENT.equals(xmlParser.getName())) {
                    // The trimmed text is stored, so whitespace or line breaks around a value in
                    // the document are dropped.
                    pair.setKey(Util.getSimpleElementValue(KEY_ELEMENT, xmlParser).trim());
                } else if (STYLE_URL_ELEMENT.equals(xmlParser.getName())) {
                    pair.setStyleUrl(Util.getSimpleElementValue(STYLE_URL_ELEMENT, xmlParser).trim());
                } else if (StyleParser.isStyleElement(xmlParser.getName())) {
                    // A Style inside a Pair is consumed entirely by StyleParser, so its own
                    // children never reach the key and styleUrl checks.
                    pair.setStyle(StyleParser.handleStyleElement(xmlParser));
                }
            }
            eventType = xmlParser.next();
        }

        return pair;
    }

}
