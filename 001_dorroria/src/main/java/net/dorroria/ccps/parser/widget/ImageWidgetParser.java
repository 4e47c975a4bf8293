/*
 * Builds an ImageWidget from the factory and fills its common fields via parseBasicWidget. It then
 * scans the children up to the ImageWidget end tag and passes each Image start tag to ImageParser.
 */
package net.dorroria.ccps.parser.widget;

import java.io.IOException;

import net.dorroria.ccps.obj.widget.ImageWidget;
import net.dorroria.ccps.obj.widget.WidgetFactory;
import net.dorroria.ccps.parser.ImageParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ImageWidgetParser {
    public static final String IMAGE_WIDGET_ELEMENT = "ImageWidget";

    public static boolean isImageWidgetElement(String tagName) {
        return IMAGE_WIDGET_ELEMENT.equals(tagName);
    }

    public static ImageWidget handleImageWidgetElement(XmlPullParser xpp) throws XmlPullParserException, IOException {
        ImageWidget imageWidget = WidgetFactory.getImageWidget();
        WidgetParser.parseBasicWidget(xpp, imageWidget);

        int event = xpp.getEventType();
        while (event != XmlPullParser.END_TAG || !isImageWidgetElement(xpp.getName())) {
            if (event == XmlPullParser.START_TAG) {
                if (ImageParser.isImageElement(xpp.getName())) {
                    // Each Image child replaces the previous one, so only the last is kept. Any
                    // other children are passed over by next().
                    imageWidget.setImage(ImageParser.handleImageElement(xpp));
                }
            }
            event = xpp.next();
        }

        return imageWidget;
    }
}
