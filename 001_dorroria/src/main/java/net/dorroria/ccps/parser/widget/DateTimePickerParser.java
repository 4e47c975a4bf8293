/*
 * Builds a DateTimePicker and sets its showDate and showTime flags from attributes before passing
 * it to parseBasicWidget. No child elements are read, and the declared return type is the general
 * Widget.
 */
package net.dorroria.ccps.parser.widget;

import java.io.IOException;

import net.dorroria.ccps.obj.widget.DateTimePicker;
import net.dorroria.ccps.obj.widget.Widget;
import net.dorroria.ccps.obj.widget.WidgetFactory;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DateTimePickerParser {
    public static final String DATE_TIME_PICKER_ELEMENT = "DateTimePicker";
    public static final String SHOW_DATE_ATTRIBUTE = "showDate";
    public static final String SHOW_TIME_ATTRIBUTE = "showTime";

    public static boolean isDateTimePickerElement(String tagName) {
        return tagName.equals(DATE_TIME_PICKER_ELEMENT);
    }

    public static Widget handleDateTimePickerElement(XmlPullParser xpp) throws XmlPullParserException, IOException {
        DateTimePicker dateTimePicker = WidgetFactory.getDateTimePicker();

        int index = Util.getAttributeIndex(xpp, SHOW_DATE_ATTRIBUTE);
        if (index >= 0) {
            // Boolean.parseBoolean yields true only for "true" in any letter case, so
            // showDate="yes" or "1" sets false. An absent attribute leaves the factory default
            // untouched.
            dateTimePicker.setShowDate(Boolean.parseBoolean(xpp.getAttributeValue(index)));
        }

        index = Util.getAttributeIndex(xpp, SHOW_TIME_ATTRIBUTE);
        if (index >= 0) {
            dateTimePicker.setShowTime(Boolean.parseBoolean(xpp.getAttributeValue(index)));
        }

	    // parseBasicWidget runs only after both flags are set from the start tag's attributes.
	    WidgetParser.parseBasicWidget(xpp, dateTimePicker);
        return dateTimePicker;
    }
}
