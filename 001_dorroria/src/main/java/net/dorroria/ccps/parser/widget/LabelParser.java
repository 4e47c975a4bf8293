/*
 * Builds a Label. The singleLine and scrollable attributes become boolean flags, and
 * parseBasicWidget fills the common fields. The loop then reads Text children until the Label end
 * tag.
 */
package net.dorroria.ccps.parser.widget;

import java.io.IOException;

import net.dorroria.ccps.obj.widget.Label;
import net.dorroria.ccps.obj.widget.WidgetFactory;
import net.dorroria.ccps.parser.TextParser;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LabelParser {
	private static final String LABEL_ELEMENT = "Label";
	private static final String SINGLE_LINE_ATTRIBUTE = "singleLine";
	private static final String SCROLLABLE_ATTRIBUTE = "scrollable";

	public static boolean isLabelElement(String tagName) {
		return tagName.equals(LABEL_ELEMENT);
	}


	public static Label handleLabelElement(XmlPullParser xpp) throws XmlPullParserException, IOException {
		Label label = WidgetFactory.getLabel();

		int singleLineIndex = Util.getAttributeIndex(xpp, SINGLE_LINE_ATTRIBUTE);
		if (singleLineIndex >= 0) {
			// Boolean.parseBoolean gives true only for "true", ignoring case, so a value such as
			// "1" sets false. A missing attribute keeps the factory default.
			label.setSingleLine(Boolean.parseBoolean(xpp.getAttributeValue(singleLineIndex)));
		}

		int scrollableIndex = Util.getAttributeIndex(xpp, SCROLLABLE_ATTRIBUTE);
		if (scrollableIndex >= 0) {
			label.setScrollable(Boolean.parseBoolean(xpp.getAttributeValue(scrollableIndex)));
		}

		// Both flags are read from the start tag before parseBasicWidget and the child scan run.
		WidgetParser.parseBasicWidget(xpp, label);

		int event = xpp.getEventType();
		while (event != XmlPullParser.END_TAG || !isLabelElement(xpp.getName())) {
			if (event == XmlPullParser.START_TAG) {
				if (TextParser.isTextElement(xpp.getName())) {
                    // A later Text child overwrites an earlier one.
                    label.setText(TextParser.handleTextElement(xpp));
				}
			}
			event = xpp.next();
		}

		return label;
	}
}
