/*
 * Builds an AnimationWidget. The factory supplies the widget and parseBasicWidget fills the fields
 * shared by all widgets. The loop then collects each Frame child through FrameParser until the
 * AnimationWidget end tag.
 */
package net.dorroria.ccps.parser.widget;

import java.io.IOException;

import net.dorroria.ccps.obj.widget.AnimationWidget;
import net.dorroria.ccps.obj.widget.WidgetFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AnimationWidgetParser {
    private static final String ANIMATION_WIDGET_ELEMENT = "AnimationWidget";

    public static boolean isAnimationWidgetElement(String tagName) {
        // Comparing from the constant side returns false instead of throwing when the name is
        // null.
        return ANIMATION_WIDGET_ELEMENT.equals(tagName);
    }

    public static AnimationWidget handleAnimationWidgetElement(XmlPullParser xpp) throws XmlPullParserException,
                                                                                         IOException {
        AnimationWidget animationWidget = WidgetFactory.getAnimationWidget();
        WidgetParser.parseBasicWidget(xpp, animationWidget);

        int event = xpp.getEventType();
        while (event != XmlPullParser.END_TAG || !isAnimationWidgetElement(xpp.getName())) {
            if (event == XmlPullParser.START_TAG) {
                if (FrameParser.isFrameElement(xpp.getName())) {
                    // Frames are appended to the widget's own list in document order. FrameParser
                    // returns on the Frame end tag, which this loop's name test passes over.
                    animationWidget.getFrames().add(FrameParser.handleFrameElement(xpp));
                }
            }
            event = xpp.next();
        }

        return animationWidget;
    }
}
