/*
 * Builds an Alert from an Alert element. handleAlertElement first passes the parser and the new
 * Alert to ComponentParser.handleComponentElement. It then steps through events until the Alert
 * end tag, handing each child start tag to the panel, text or button parser. A Title element
 * becomes the title, and PositiveButton, NeutralButton and NegativeButton become the three
 * buttons. Any other element that TextParser accepts becomes the body text.
 */
package net.dorroria.ccps.parser;

import java.io.IOException;

import net.dorroria.ccps.obj.Alert;
import net.dorroria.ccps.parser.panel.PanelParser;
import net.dorroria.ccps.parser.widget.ButtonParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AlertParser {
	
	// *****************************************************************************
	// Alert
	// *****************************************************************************
	public static final String ALERT_ELEMENT = "Alert";
	
	/**
	 * Calls equals on the argument, so a null name throws NullPointerException. Callers here pass
	 * the name of a start or end tag.
	 */
	public static boolean isAlertElement(String elementName) {
		return elementName.equals(ALERT_ELEMENT);
	}
	
	public static final String TITLE_ELEMENT = "Title";
	public static final String POSITIVE_BUTTON_ELEMENT = "PositiveButton";
	public static final String NEUTRAL_BUTTON_ELEMENT = "NeutralButton";
	public static final String NEGATIVE_BUTTON_ELEMENT = "NegativeButton";
	
	public static Alert handleAlertElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
		Alert alert = new Alert(); 
		ComponentParser.handleComponentElement(xmlPullParser,alert);
		int eventType = xmlPullParser.getEventType();
		// The end-tag test runs before getName is reached, so names are only compared on END_TAG
		// events. The loop stops at the first end tag named Alert.
		while(!(eventType == XmlPullParser.END_TAG && isAlertElement(xmlPullParser.getName()))) {
			if (eventType == XmlPullParser.START_TAG) {
				if(PanelParser.isPanelElement(xmlPullParser.getName())) {
					alert.setPanel(PanelParser.handlePanelElement(xmlPullParser));
				}
				// This chain is separate from the Panel test above. The Title and named button
				// tests come before the generic text test, so those elements go to their specific
				// branch first.
				if(TextParser.isTextElement(xmlPullParser.getName(), TITLE_ELEMENT)) {
					alert.setTitle(TextParser.handleTextElement(xmlPullParser,TITLE_ELEMENT));
				} else if (ButtonParser.isButtonElement(xmlPullParser.getName(), POSITIVE_BUTTON_ELEMENT)) {
					alert.setPositiveButton(ButtonParser.handleButtonElement(xmlPullParser,POSITIVE_BUTTON_ELEMENT));
				} else if (ButtonParser.isButtonElement(xmlPullParser.getName(), NEUTRAL_BUTTON_ELEMENT)) {
					alert.setNeutralButton(ButtonParser.handleButtonElement(xmlPullParser,NEUTRAL_BUTTON_ELEMENT));
				} else if (ButtonParser.isButtonElement(xmlPullParser.getName(), NEGATIVE_BUTTON_ELEMENT)) {
					alert.setNegativeButton(ButtonParser.handleButtonElement(xmlPullParser,NEGATIVE_BUTTON_ELEMENT));
				} else if(TextParser.isTextElement(xmlPullParser.getName())) {
					// A later text element replaces the text set by an earlier one.
					alert.setText(TextParser.handleTextElement(xmlPullParser));
				}
			}
			eventType = xmlPullParser.next();
		}
		// Setters are called only for children that appeared, so an absent title, text or button
		// stays as the Alert constructor left it.
		return alert;
	}
}
