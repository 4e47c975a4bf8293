/*
 * Builds a Slider only from attributes on the Slider start tag, then hands it to parseBasicWidget.
 * No child elements are read. Each attribute is looked up by name and applied only when present,
 * so the result mixes values from the XML with the factory defaults.
 */
package net.dorroria.ccps.parser.widget;

import java.io.IOException;

import net.dorroria.ccps.obj.widget.Slider;
import net.dorroria.ccps.obj.widget.WidgetFactory;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SliderParser {
	public static final String SLIDER_ELEMENT = "Slider";
	public static final String MIN_ATTRIBUTE = "min";
	public static final String MAX_ATTRIBUTE = "max";
	public static final String INCREMENT_ATTRIBUTE = "increment";
	public static final String DISPLAY_TICKS_ATTRIBUTE = "displayTicks";
	public static final String SNAP_TO_TICKS_ATTRIBUTE = "snapToTicks";
	public static final String MAJOR_TICK_UNIT_ATTRIBUTE = "majorTickUnit";
	public static final String SHOW_TICK_LABELS_ATTRIBUTE = "showTickLabels";
    public static final String DEFAULT_ATTRIBUTE = "default";

	public static boolean isSliderElement(String tagName) {
		return tagName.equals(SLIDER_ELEMENT);
	}

	/**
	 * min, max, increment and default go through Integer.valueOf, so they must be whole numbers, and a
	 * non-numeric value throws NumberFormatException. majorTickUnit uses Double.valueOf and so
	 * accepts fractions such as "2.5". The flags use Boolean.valueOf, which gives false for
	 * anything but "true" in any case. Absent attributes keep the factory defaults.
	 */
	public static Slider handleSliderElement(XmlPullParser xpp) throws XmlPullParserException, IOException {
		Slider slider = WidgetFactory.getSlider();

		// One index variable is reused for every lookup. Each assignment replaces it before its
		// own test, so no result carries over to the next attribute.
		int index = Util.getAttributeIndex(xpp, MIN_ATTRIBUTE);
		if (index >= 0) {
			// Each number is set on its own with no cross-check against the others. For example,
			// min="0" max="100" increment="5" default="50" sets exactly those four values.
			slider.setMin(Integer.valueOf(xpp.getAttributeValue(index)));
		}

		index = Util.getAttributeIndex(xpp, MAX_ATTRIBUTE);
		if (index >= 0) {
			slider.setMax(Integer.valueOf(xpp.getAttributeValue(index)));
		}

		index = Util.getAttributeIndex(xpp, INCREMENT_ATTRIBUTE);
		if (index >= 0) {
			slider.setIncrement(Integer.valueOf(xpp.getAttributeValue(index)));
		}

		// If this or any earlier numeric conversion throws, the remaining attributes are never
		// read and no Slider is returned.
		index = Util.getAttributeIndex(xpp, DEFAULT_ATTRIBUTE);
		if (index >= 0) {
			slider.setDefaultVal(Integer.valueOf(xpp.getAttributeValue(index)));
		}

		index = Util.getAttributeIndex(xpp, DISPLAY_TICKS_ATTRIBUTE);
		if (index >= 0) {
			slider.setDisplayTicks(Boolean.valueOf(xpp.getAttributeValue(index)));
		}

		index = Util.getAttributeIndex(xpp, SNAP_TO_TICKS_ATTRIBUTE);
		if (index >= 0) {
			slider.setSnapToTicks(Boolean.valueOf(xpp.getAttributeValue(index)));
		}

		index = Util.getAttributeIndex(xpp, MAJOR_TICK_UNIT_ATTRIBUTE);
		if (index >= 0) {
			slider.setMajorTickUnit(Double.valueOf(xpp.getAttributeValue(index)));
		}

		index = Util.getAttributeIndex(xpp, SHOW_TICK_LABELS_ATTRIBUTE);
		if (index >= 0) {
			slider.setShowTickLabels(Boolean.valueOf(xpp.getAttributeValue(index)));
		}

		// parseBasicWidget runs last, after every slider-specific attribute has been applied.
		WidgetParser.parseBasicWidget(xpp, slider);

		return slider;
	}
}
