package net.dorroria.ccps.parser.widget.buttonbar;

import java.io.IOException;

import net.dorroria.ccps.obj.widget.Button;
import net.dorroria.ccps.parser.widget.ButtonParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class contains utility methods for parsing the BarButton element of the component definition file.
 * <p>
 * Note: BarButton parsing is identical to Button parsing so this class just delegates to the ButtonParser.
 * 
 */
public class BarButtonParser {
	public static final String BAR_BUTTON = "BarButton";

	/**
	 * ButtonParser receives BAR_BUTTON as the element name, so the same Button parsing applies
	 * under the BarButton tag.
	 */
	public static boolean isBarButtonElement(String elementName) {
		return ButtonParser.isButtonElement(elementName, BAR_BUTTON);
	}

	public static Button handleBarButtonElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
		return ButtonParser.handleButtonElement(xmlPullParser, BAR_BUTTON);
	}
}
