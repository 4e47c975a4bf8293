/*
 * Parses one Slider element from a string and checks that its increment and default attributes
 * reach the Slider object.
 */
package net.dorroria.ccps.parser.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

import net.dorroria.ccps.obj.widget.Slider;
import net.dorroria.ccps.parser.XmlPullParser;
import net.dorroria.ccps.parser.XmlPullParserFactory;

class SliderParserTest {

	@Test
	void defaultAttributeGivesTheStartValue() throws Exception {
		XmlPullParser xpp = XmlPullParserFactory.getXmlPullParser(
				new StringReader("<Slider min=\"0\" max=\"10\" increment=\"2\" default=\"3\"/>"));
		// The first next moves onto the Slider start tag, where the handler reads the attributes.
		xpp.next();

		Slider slider = SliderParser.handleSliderElement(xpp);

		assertEquals(2, slider.getIncrement());
		assertEquals(3, slider.getDefaultVal());
	}
}
