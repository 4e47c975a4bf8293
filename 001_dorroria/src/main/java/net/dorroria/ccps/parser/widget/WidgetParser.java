/*
 * Recognises widget elements and hands each one to its type-specific parser, and holds the shared
 * step those parsers call to read what every widget has. WidgetsParser and other callers use
 * isWidgetElement to test whether a name starts a widget. handleWidgetElement passes the parser to
 * the first matching parser, which in turn calls parseBasicWidget to read component data,
 * displayCondition and an optional leading Actions child. The type-specific loops carry on from
 * wherever parseBasicWidget leaves the parser.
 */
package net.dorroria.ccps.parser.widget;

import java.io.IOException;

import net.dorroria.ccps.obj.widget.Widget;
import net.dorroria.ccps.parser.ComponentParser;
import net.dorroria.ccps.parser.Util;
import net.dorroria.ccps.parser.action.ActionsParser;
import net.dorroria.ccps.parser.panel.PanelParser;
import net.dorroria.ccps.parser.panel.image.ImagePanelParser;
import net.dorroria.ccps.parser.panel.listpanel.ListGroupParser;
import net.dorroria.ccps.parser.panel.listpanel.ListItemParser;
import net.dorroria.ccps.parser.panel.video.VideoPanelParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class contains utility methods for parsing a Widget element of the component definition file.
 * 
 */
public class WidgetParser {

	private static final String DISPLAY_CONDITION_ATTRIBUTE = "displayCondition";

	public static boolean isWidgetElement(String elementName) {
		return (PanelParser.isPanelElement(elementName)
				|| AnimationWidgetParser.isAnimationWidgetElement(elementName)
				|| ButtonParser.isButtonElement(elementName) || CheckBoxParser.isCheckBoxElement(elementName)
				|| ComboBoxParser.isComboBoxElement(elementName) || DateTimePickerParser.isDateTimePickerElement(elementName)
				|| ImageWidgetParser.isImageWidgetElement(elementName) || LabelParser.isLabelElement(elementName)

				|| SliderParser.isSliderElement(elementName) || VideoPanelParser.isVideoPanelElement(elementName)
				|| ImagePanelParser.isImagePanelElement(elementName) || TextFieldParser.isTextFieldElement(elementName)
				|| ListItemParser.isListItemElement(elementName) || ListGroupParser.isListGroupElement(elementName)
				|| WebViewParser.isWebViewElement(elementName));

	}

	/**
	 * The checks run in order and the first match wins. If no branch matches, the result is null
	 * and the parser is not moved.
	 */
	public static Widget handleWidgetElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
		Widget widget = null;

		if (PanelParser.isPanelElement(xmlPullParser.getName())) {
			widget = PanelParser.handlePanelElement(xmlPullParser);
		} else if (ButtonParser.isButtonElement(xmlPullParser.getName())) {
			widget = ButtonParser.handleButtonElement(xmlPullParser);
		} else if (CheckBoxParser.isCheckBoxElement(xmlPullParser.getName())) {
			widget = CheckBoxParser.handleCheckBoxElement(xmlPullParser);
		} else if (ComboBoxParser.isComboBoxElement(xmlPullParser.getName())) {
			widget = ComboBoxParser.handleComboBoxElement(xmlPullParser);
		} else if (DateTimePickerParser.isDateTimePickerElement(xmlPullParser.getName())) {
			widget = DateTimePickerParser.handleDateTimePickerElement(xmlPullParser);
		} else if (LabelParser.isLabelElement(xmlPullParser.getName())) {
			widget = LabelParser.handleLabelElement(xmlPullParser);
		} else if (SliderParser.isSliderElement(xmlPullParser.getName())) {
			widget = SliderParser.handleSliderElement(xmlPullParser);
		} else if (TextFieldParser.isTextFieldElement(xmlPullParser.getName())) {
			widget = TextFieldParser.handleTextFieldElement(xmlPullParser);
		} else if (ListItemParser.isListItemElement(xmlPullParser.getName())) {
			widget = ListItemParser.handleListItemElement(xmlPullParser);
		} else if (ListGroupParser.isListGroupElement(xmlPullParser.getName())) {
			widget = ListGroupParser.handleListGroupElement(xmlPullParser);
		} else if (ImageWidgetParser.isImageWidgetElement(xmlPullParser.getName())) {
			widget = ImageWidgetParser.handleImageWidgetElement(xmlPullParser);
		} else if (AnimationWidgetParser.isAnimationWidgetElement(xmlPullParser.getName())) {
			widget = AnimationWidgetParser.handleAnimationWidgetElement(xmlPullParser);
		} else if (WebViewParser.isWebViewElement(xmlPullParser.getName())) {
			widget = WebViewParser.handleWebViewElement(xmlPullParser);
		}

		return widget;
	}

	public static void parseBasicWidget(XmlPullParser xmlPullParser, Widget widget) throws XmlPullParserException,
			IOException {
		int eventType;
		int attrIndex;
		// With a null widget nothing is read and the parser stays where it is.
		if (widget == null) {
			return;
		}

		// Component data is handed over first. Then displayCondition is read from the current
		// element's attributes while they can still be reached.
		ComponentParser.handleComponentElement(xmlPullParser, widget);

		if ((attrIndex = Util.getAttributeIndex(xmlPullParser, DISPLAY_CONDITION_ATTRIBUTE)) >= 0) {
			widget.setDisplayCondition(xmlPullParser.getAttributeValue(attrIndex));
		}
		// Steps past the current start tag; text and other non-tag events are then passed over.
		xmlPullParser.next();
		eventType = xmlPullParser.getEventType();
		// Stops at the first end tag, which for an element with no children is the widget's own
		// end tag, or at the first child start tag.
		while (eventType != XmlPullParser.END_TAG) {
			if (eventType == XmlPullParser.START_TAG) {
				// Only an Actions element that is the first child is recognised here. It is parsed
				// into the widget's action list and the parser is moved one event on. Any other
				// first child is left current for the caller's loop.
				if (ActionsParser.isActionsElement(xmlPullParser.getName())) {
					ActionsParser.handleActionsElement(xmlPullParser, widget.getActions());
					xmlPullParser.next();
				}
				return;
			}
			eventType = xmlPullParser.next();
		}
	}

}
