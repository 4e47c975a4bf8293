/*
 * Builds a Placemark from a Placemark element. Geometry, Style and ExtendedData children are each
 * delegated to their own parser, which consumes events up to its end tag. styleUrl, name and
 * description are read as text from any other start tag. The walk ends on the Placemark end tag,
 * where the parser is left for the caller.
 */
package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.kml.obj.Placemark;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlacemarkParser {

    private static final String PLACEMARK_ELEMENT = "Placemark";

    private static final String NAME_ELEMENT = "name";

    private static final String DESCRIPTION_ELEMENT = "description";

    private static final String STYLE_URL_ELEMENT = "styleUrl";

    public static boolean isPlacemarkElement(String elementName) {
        return PLACEMARK_ELEMENT.equals(elementName);
    }

    /**
     * Expects the parser on the Placemark start tag. The first pass offers that tag to the text
     * checks too, since it is not a nested type.
     */
    public static Placemark handlePlacemarkElement(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        Placemark placemark = new Placemark();

        int eventType = xmlParser.getEventType();
        while ((eventType != XmlPullParser.END_TAG || !isPlacemarkElement(xmlParser.getName()))) {

            if (eventType == XmlPullParser.START_TAG) {
                // The nested types are tested first because each sub-parser swallows its whole
                // subtree. A name or description inside a Style or Geometry therefore never
                // overwrites the Placemark's own values.
                if (GeometryParser.isGeometryElement(xmlParser.getName())) {
                    placemark.setGeometry(GeometryParser.handleGeometryElement(xmlParser));
                } else if (StyleParser.isStyleElement(xmlParser.getName())) {
                    placemark.setStyle(StyleParser.handleStyleElement(xmlParser));
                } else if (ExtendedDataParser.isExtendedDataElement(xmlParser.getName())) {
                    placemark.setExtendedData(ExtendedDataParser.handleExtendedDataElement(xmlParser));
                } else {

                    // A later styleUrl, name or description at this level replaces an earlier one.
                    String styleUrl = Util.getSimpleElementValue(STYLE_URL_ELEMENT, xmlParser);
                    if (styleUrl != null) {
                        placemark.setStyleUrl(styleUrl);
                    }

                    String name = Util.getSimpleElementValue(NAME_ELEMENT, xmlParser);
                    if (name != null) {
                        placemark.setName(name);
                    }

                    String description = Util.getSimpleElementValue(DESCRIPTION_ELEMENT, xmlParser);
                    if (description != null) {
                        placemark.setDescription(description);
                    }

                }
            }

            eventType = xmlParser.next();
        }
        return placemark;
    }
}
