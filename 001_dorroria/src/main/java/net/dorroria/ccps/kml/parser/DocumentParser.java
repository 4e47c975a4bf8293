/*
 * Builds a Document from the events between a Document start tag and its matching end tag. Each
 * child start tag is dispatched to the parser for its kind (style, style map, network link,
 * folder, placemark, ground overlay or schema), and the rest are checked for a name element. Each
 * sub-parser returns with the parser on its own closing tag, and the loop's next() resumes from
 * there.
 */
package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.kml.obj.Document;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DocumentParser {

    private static final String DOCUMENT_ELEMENT = "Document";

    private static final String NAME_ELEMENT = "name";

    public static boolean isDocumentElement(String elementName) {
        return DOCUMENT_ELEMENT.equals(elementName);
    }

    public static Document handleDocumentElement(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        return handleDocumentElement(xmlParser, null);
    }

    /**
     * A non-null sequenceId seeds the new document's counter; otherwise the counter starts at 1.
     */
    public static Document handleDocumentElement(XmlPullParser xmlParser, Long sequenceId) throws XmlPullParserException, IOException {

        Document document = null;

        if (sequenceId != null) {
            document = new Document(sequenceId);
        } else {
            document = new Document();
        }

        // The loop begins on the current event, normally the Document start tag, which falls
        // through to the name check.
        int eventType = xmlParser.getEventType();

        // The loop ends only on an end tag named Document.
        while ((eventType != XmlPullParser.END_TAG) || (!isDocumentElement(xmlParser.getName()))) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (StyleParser.isStyleElement(xmlParser.getName())) {
                        document.addStyle(StyleParser.handleStyleElement(xmlParser));
                    } else if (StyleMapParser.isStyleMapElement(xmlParser.getName())) {
                        document.addStyleMap(StyleMapParser.handleStyleMapElement(xmlParser));
                    } else if (NetworkLinkParser.isNetworkLinkElement(xmlParser.getName())) {
                        document.addNetworkLink(NetworkLinkParser.handleNetworkLinkElement(xmlParser));
                    } else if (FolderParser.isFolderElement(xmlParser.getName())) {
                        // Folders receive the counter's current value without advancing it, so
                        // documents nested in them start counting from that same number.
                        document.addFolder(FolderParser.handleFolderElement(xmlParser, document.getSequenceId()));
                    } else if (PlacemarkParser.isPlacemarkElement(xmlParser.getName())) {
                        document.addPlacemark(PlacemarkParser.handlePlacemarkElement(xmlParser));
                    } else if (GroundOverlayParser.isGroundOverlayElement(xmlParser.getName())) {
                        document.addGroundOverlay(GroundOverlayParser.handleGroundOverlayElement(xmlParser));
                    } else if (SchemaParser.isSchemaElement(xmlParser.getName())) {
                        document.addSchema(SchemaParser.handleSchemaElement(xmlParser));
                    } else {
                        // Start tags not handled above are offered to Util for the name element; a
                        // later non-null name overwrites an earlier one.
                        String name = Util.getSimpleElementValue(NAME_ELEMENT, xmlParser);
                        if (name != null) {
                            document.setName(name);
                        }
                    }

                    break;
                default:
                    break;
            }

            eventType = xmlParser.next();
        }

        return document;
    }
}
