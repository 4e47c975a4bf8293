/*
 * Builds a TextField from a TextField element. It reads the lines and textType attributes, lets
 * WidgetParser.parseBasicWidget handle the data every widget shares, and then scans events up to
 * the matching TextField end tag. DefaultValue and EmptyHint children are read through TextParser,
 * a Validators child fills a fresh list through ValidatorsParser, and other events are skipped.
 */
package net.dorroria.ccps.parser.widget;

import java.io.IOException;
import java.util.ArrayList;

import net.dorroria.ccps.obj.widget.TextField;
import net.dorroria.ccps.obj.widget.WidgetFactory;
import net.dorroria.ccps.parser.TextParser;
import net.dorroria.ccps.parser.Util;
import net.dorroria.ccps.parser.validation.ValidatorsParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class contains utility methods for parsing the TextField element of the component definition file.
 * 
 */
public class TextFieldParser {

	private static final String TEXT_FIELD_ELEMENT = "TextField";

	private static final String DEFAULT_VALUE_ELEMENT = "DefaultValue";
	private static final String EMPTY_HINT_ELEMENT = "EmptyHint";

	private static final String LINES_ATTRIBUTE = "lines";
	private static final String TEXT_TYPE_ATTRIBUTE = "textType";

	public static boolean isTextFieldElement(String elementName) {
		return elementName.equals(TEXT_FIELD_ELEMENT);
	}

	public static TextField handleTextFieldElement(XmlPullParser xmlPullParser) throws XmlPullParserException,
			IOException {
		int eventType;

		TextField textField = WidgetFactory.getTextField();

		int attrIndex;

		// Attributes are read here, before parseBasicWidget moves the parser past the start tag,
		// because they are only available while the start tag is current. A non-numeric lines
		// value throws NumberFormatException.
		if ((attrIndex = Util.getAttributeIndex(xmlPullParser, LINES_ATTRIBUTE)) >= 0) {
			textField.setLines(Integer.valueOf(xmlPullParser.getAttributeValue(attrIndex)));
		}

		if ((attrIndex = Util.getAttributeIndex(xmlPullParser, TEXT_TYPE_ATTRIBUTE)) >= 0) {
			// valueOf needs the exact constant name, so an unknown or differently cased textType
			// throws IllegalArgumentException.
			textField.setTextType(TextField.TextType.valueOf(xmlPullParser.getAttributeValue(attrIndex)));
		}

		WidgetParser.parseBasicWidget(xmlPullParser, textField);
		// The current event is tested before any call to next because parseBasicWidget can stop on
		// a child start tag, and that child must not be skipped. For an empty element the
		// TextField end tag is already current, so the loop never runs.
		eventType = xmlPullParser.getEventType();
		while (!((eventType == XmlPullParser.END_TAG) && isTextFieldElement(xmlPullParser.getName()))) {
			if (eventType == XmlPullParser.START_TAG) {
				if (TextParser.isTextElement(xmlPullParser.getName(), DEFAULT_VALUE_ELEMENT)) {
					textField.setDefaultValue(TextParser.handleTextElement(xmlPullParser, DEFAULT_VALUE_ELEMENT));
				} else if (TextParser.isTextElement(xmlPullParser.getName(), EMPTY_HINT_ELEMENT)) {
					textField.setEmptyHint(TextParser.handleTextElement(xmlPullParser, EMPTY_HINT_ELEMENT));
				} else if (ValidatorsParser.isValidatorsElement(xmlPullParser.getName())) {
					// Each Validators element gets a new list, so a second Validators element
					// replaces the first one's validators.
					textField.setValidators(new ArrayList<>());
					ValidatorsParser.handleValidatorsElement(xmlPullParser, textField.getValidators());
				}
			}
			eventType = xmlPullParser.next();
		}
		return textField;
	}

}
