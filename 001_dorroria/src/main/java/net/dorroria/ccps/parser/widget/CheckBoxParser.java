/*
 * Builds a CheckBox widget for the BooleanWidget tag; the tag name differs from the class name.
 * Only parseBasicWidget runs. No attributes of its own are read and no loop runs to the end tag.
 */
package net.dorroria.ccps.parser.widget;

import java.io.IOException;

import net.dorroria.ccps.obj.widget.CheckBox;
import net.dorroria.ccps.obj.widget.WidgetFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CheckBoxParser {
    public static final String CHECK_BOX_ELEMENT = "BooleanWidget";

    public static boolean isCheckBoxElement(String tagName) {
        return tagName.equals(CHECK_BOX_ELEMENT);
    }

    public static CheckBox handleCheckBoxElement(XmlPullParser xpp) throws XmlPullParserException, IOException {
        CheckBox checkBox = WidgetFactory.getCheckBox();
        WidgetParser.parseBasicWidget(xpp, checkBox);

        return checkBox;
    }
}
