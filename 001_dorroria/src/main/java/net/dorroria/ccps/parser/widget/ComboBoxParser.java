/*
 * Builds a ComboBox from the factory and fills it only through parseBasicWidget. No attributes or
 * child elements of its own are read, and nothing here advances to the ComboBox end tag.
 */
package net.dorroria.ccps.parser.widget;

import java.io.IOException;

import net.dorroria.ccps.obj.widget.ComboBox;
import net.dorroria.ccps.obj.widget.WidgetFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ComboBoxParser {
	public static final String COMBO_BOX_ELEMENT = "ComboBox";

	public static boolean isComboBoxElement(String tagName) {
		return tagName.equals(COMBO_BOX_ELEMENT);
	}


	public static ComboBox handleComboBoxElement(XmlPullParser xpp) throws XmlPullParserException, IOException {
		ComboBox comboBox = WidgetFactory.getComboBox();
		WidgetParser.parseBasicWidget(xpp, comboBox);

		return comboBox;
	}
}
