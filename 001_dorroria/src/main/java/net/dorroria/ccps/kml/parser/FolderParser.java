/*
 * Builds a Folder, and any folders nested within it, from the events up to the matching Folder end
 * tag. Child folders are parsed by recursion, while placemarks, ground overlays and documents go
 * to their own parsers. Documents receive the sequenceId passed in, so the value handed down from
 * a Document reaches nested documents at any depth. Other start tags are checked for a name and a
 * description.
 */
package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.kml.obj.Folder;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FolderParser {

    private static final String FOLDER_ELEMENT = "Folder";

    private static final String NAME_ELEMENT = "name";
    private static final String DESCRIPTION_ELEMENT = "description";

    public static boolean isFolderElement(String elementName) {
        return FOLDER_ELEMENT.equals(elementName);
    }

    public static Folder handleFolderElement(XmlPullParser xmlParser, Long sequenceId) throws XmlPullParserException, IOException {
        Folder folder = new Folder();

        // Step past this folder's own start tag so nested folders are detected
        xmlParser.next();
        // Without the step above, the first start tag seen would be this folder's own, and the
        // recursion would restart on the same tag.
        int eventType = xmlParser.getEventType();

        // Any Folder end tag stops the loop. A nested folder consumes its own end tag inside the
        // recursive call, so the first one seen here belongs to this folder.
        while ((eventType != XmlPullParser.END_TAG) || (!isFolderElement(xmlParser.getName()))) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (isFolderElement(xmlParser.getName())) {
                        folder.addFolder(handleFolderElement(xmlParser, sequenceId));
                    } else if (PlacemarkParser.isPlacemarkElement(xmlParser.getName())) {
                        folder.addPlacemark(PlacemarkParser.handlePlacemarkElement(xmlParser));
                    } else if (GroundOverlayParser.isGroundOverlayElement(xmlParser.getName())) {
                        folder.addGroundOverlay(GroundOverlayParser.handleGroundOverlayElement(xmlParser));
                    } else if (DocumentParser.isDocumentElement(xmlParser.getName())) {
                        folder.addDocument(DocumentParser.handleDocumentElement(xmlParser, sequenceId));
                    } else {
                        // Both lookups run on each unhandled start tag. A later non-null name or
                        // description overwrites an earlier one.
                        String name = Util.getSimpleElementValue(NAME_ELEMENT, xmlParser);
                        if (name != null) {
                            folder.setName(name);
                        }

                        String description = Util.getSimpleElementValue(DESCRIPTION_ELEMENT, xmlParser);
                        if (description != null) {
                            folder.setDescription(description);
                        }
                    }

                    break;

                default:
                    break;
            }

            eventType = xmlParser.next();
        }

        return folder;
    }
}
