/*
 * Builds a ButtonBar from a ButtonBar element. Component data is read first, then events are
 * scanned up to the ButtonBar end tag. Each BarButton child is parsed as a Button and appended to
 * the bar in order.
 */
package net.dorroria.ccps.parser.widget.buttonbar;

import java.io.IOException;

import net.dorroria.ccps.obj.widget.Button;
import net.dorroria.ccps.obj.widget.WidgetFactory;
import net.dorroria.ccps.obj.widget.buttonbar.ButtonBar;
import net.dorroria.ccps.parser.ComponentParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class contains utility methods for parsing the ButtonBar element of the component definition file.
 * 
 */
public class ButtonBarParser {
    public static final String BUTTON_BAR = "ButtonBar";

    public static boolean isButtonBarElement(String elementName) {
	return elementName.equals(BUTTON_BAR);
    }

    public static ButtonBar handleButtonBarElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
	int eventType;
	ButtonBar buttonBar = WidgetFactory.getButtonBar();
	ComponentParser.handleComponentElement(xmlPullParser, buttonBar);
	// Begins at whatever event ComponentParser leaves current instead of calling next first. Start
	// tags other than BarButton are skipped.
	eventType = xmlPullParser.getEventType();
	while (!((eventType == XmlPullParser.END_TAG) && isButtonBarElement(xmlPullParser.getName()))) {
	    if (eventType == XmlPullParser.START_TAG) {
		if (BarButtonParser.isBarButtonElement(xmlPullParser.getName())) {
		    Button button = BarButtonParser.handleBarButtonElement(xmlPullParser);
		    // A null result is dropped, so the bar's list holds only parsed buttons.
		    if (button != null) {
			buttonBar.getBarButtons().add(button);
		    }
		}
	    }
	    eventType = xmlPullParser.next();
	}
	return buttonBar;
    }
}
