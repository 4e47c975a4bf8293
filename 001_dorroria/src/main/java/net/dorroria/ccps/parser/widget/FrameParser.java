/*
 * Reads one Frame of an AnimationWidget, taking its duration attribute and an Image child up to
 * the Frame end tag. The class is package-private and is called from AnimationWidgetParser in this
 * package.
 */
package net.dorroria.ccps.parser.widget;

import java.io.IOException;

import net.dorroria.ccps.obj.widget.AnimationWidget;
import net.dorroria.ccps.parser.ImageParser;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class FrameParser {
    private static final String FRAME_ELEMENT = "Frame";
    private static final String DURATION_ATTRIBUTE = "duration";

    public static boolean isFrameElement(String tagName) {
        return FRAME_ELEMENT.equals(tagName);
    }

    public static AnimationWidget.Frame handleFrameElement(XmlPullParser xpp) throws XmlPullParserException, IOException {
        AnimationWidget.Frame frame = new AnimationWidget.Frame();

        int durationIndex = Util.getAttributeIndex(xpp, DURATION_ATTRIBUTE);
        if (durationIndex >= 0) {
            // Integer.parseInt needs a whole decimal number. duration="100" sets 100, while "1.5"
            // or an empty value throws NumberFormatException and the frame is not returned.
            frame.setDuration(Integer.parseInt(xpp.getAttributeValue(durationIndex)));
        }

        int event = xpp.getEventType();
        while (event != XmlPullParser.END_TAG || !isFrameElement(xpp.getName())) {
            if (event == XmlPullParser.START_TAG) {
                if (ImageParser.isImageElement(xpp.getName())) {
                    // If several Image children appear, the last one wins.
                    frame.setImage(ImageParser.handleImageElement(xpp));
                }
            }
            event = xpp.next();
        }

        return frame;
    }
}
