/*
 * Builds a Button from XML. The one-argument methods use the tag name Button. The two-argument
 * methods take the element name from the caller, so the same child handling serves any tag that
 * holds button content. After parseBasicWidget, the loop reads Text, Image, NormalImage and
 * PressedImage children until the end tag with that name.
 */
package net.dorroria.ccps.parser.widget;

import java.io.IOException;

import net.dorroria.ccps.obj.widget.Button;
import net.dorroria.ccps.obj.widget.WidgetFactory;
import net.dorroria.ccps.parser.ImageParser;
import net.dorroria.ccps.parser.TextParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ButtonParser {
    private static final String BUTTON_ELEMENT = "Button";

    public static boolean isButtonElement(String tagName) {
        return isButtonElement(tagName, BUTTON_ELEMENT);
    }

    public static boolean isButtonElement(String tagName, String buttonElement) {
        return tagName.equals(buttonElement);
    }

    public static Button handleButtonElement(XmlPullParser xpp) throws XmlPullParserException, IOException {
        return handleButtonElement(xpp, BUTTON_ELEMENT);
    }

    /**
     * buttonElement must equal the tag the parser is on, because only an end tag with this name
     * stops the loop. With any other name the scan continues past the element's end.
     */
    public static Button handleButtonElement(XmlPullParser xpp, String buttonElement) throws XmlPullParserException,
                                                                                             IOException {
        Button button = WidgetFactory.getButton();
        WidgetParser.parseBasicWidget(xpp, button);

        int event = xpp.getEventType();
        while (event != XmlPullParser.END_TAG || !isButtonElement(xpp.getName(), buttonElement)) {
            if (event == XmlPullParser.START_TAG) {
                // The tests run in this order and the first match wins. ImageParser.isImageElement
                // is asked with the default name before the NormalImage and PressedImage variants.
                // A repeated child overwrites the earlier value.
                if (TextParser.isTextElement(xpp.getName())) {
                    button.setText(TextParser.handleTextElement(xpp));
                } else if (ImageParser.isImageElement(xpp.getName())) {
                    button.setImage(ImageParser.handleImageElement(xpp));
                } else if (ImageParser.isImageElement(xpp.getName(), "NormalImage")) {
                    button.setNormalImage(ImageParser.handleImageElement(xpp, "NormalImage"));
                } else if (ImageParser.isImageElement(xpp.getName(), "PressedImage")) {
                    button.setPressedImage(ImageParser.handleImageElement(xpp, "PressedImage"));
                }
            }
            event = xpp.next();
        }

        return button;
    }
}
