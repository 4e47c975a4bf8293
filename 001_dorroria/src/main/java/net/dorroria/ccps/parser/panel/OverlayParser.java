/*
 * Reads a run of consecutive Overlay elements, each wrapping one panel, into a list sorted by
 * z-index from highest to lowest. The loop begins on an Overlay start tag, reads its zindex, and
 * moves to the next element. A start tag that is not an Overlay is handed to PanelParser, and the
 * result is stored with that z-index. The loop then advances twice more and repeats while it lands
 * on another Overlay start tag.
 */
package net.dorroria.ccps.parser.panel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.dorroria.ccps.obj.panel.Overlay;
import net.dorroria.ccps.obj.panel.Panel;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OverlayParser {

    private static final String Z_INDEX_ATTRIBUTE = "zindex";
    private static final String OVERLAY = "Overlay";

    public static boolean isOverlayElement(String elementName) {
        return elementName.equals(OVERLAY);
    }

    public static ArrayList<Overlay> handleOverlayElements(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        int zIndex;
        int eventType;
        int index;
        ArrayList<Overlay> overlays = new ArrayList<>();
        eventType = xmlPullParser.getEventType();
        // Returns an empty list unless the parser starts on an Overlay start tag.
        while (eventType == XmlPullParser.START_TAG && isOverlayElement(xmlPullParser.getName())) {
            // An Overlay without zindex gets a z-index of 1.
            zIndex = 1;
            index = Util.getAttributeIndex(xmlPullParser, Z_INDEX_ATTRIBUTE);
            if (index >= 0) {
                // A non-integer zindex makes Integer.parseInt throw NumberFormatException.
                zIndex = Integer.parseInt(xmlPullParser.getAttributeValue(index));
            }
            eventType = Util.findNextElement(xmlPullParser);
            // Only a nested non-Overlay start tag yields an entry; an Overlay with no panel inside
            // adds nothing.
            if (eventType == XmlPullParser.START_TAG && !isOverlayElement(xmlPullParser.getName())) {
                Panel handledPanel = PanelParser.handlePanelElement(xmlPullParser);
                overlays.add(new Overlay(handledPanel, zIndex));
            }
            // After these two advances the loop goes on only if the parser is on another Overlay
            // start tag; any other position ends the run.
            eventType = Util.findNextElement(xmlPullParser);
            eventType = Util.findNextElement(xmlPullParser);
        }
        // The comparator sorts in descending order, so z-indexes 1, 3, 2 come out as 3, 2, 1, and
        // Collections.sort keeps equal z-indexes in document order.
        Collections.sort(overlays, new Comparator<Overlay>() {
            @Override
            public int compare(Overlay lhs, Overlay rhs) {
                return (rhs).getzIndex() - lhs.getzIndex();
            }
        });
        return overlays;
    }
}
