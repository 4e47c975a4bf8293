/*
 * Converts between a Style and an SVG-like attribute string such as stroke="red"
 * fill-opacity="0.5", both exposed to scripts. Parsing scans name="value" pairs with one regular
 * expression and maps eight attribute names onto Style setters, skipping any others. Serializing
 * writes back six of them, each followed by a space.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class SVGStyleConverter implements CCPSLoadable {

	private static final String STROKE_WEIGHT = "stroke-width";
	private static final String STROKE_COLOR = "stroke";
	private static final String STROKE_OPACITY = "stroke-opacity";
	private static final String FILL_COLOR = "fill";
	private static final String FILL_OPACITY = "fill-opacity";
	private static final String OPACITY = "opacity";
	private static final String SCALE = "scale";
	private static final String IMAGE = "image";

	private static final String SEPERATOR = " ";
	private static final String EQUALS = "=";
	private static final String QUOTE = "\"";

	/**
	 * Group 1 is everything lazily up to the first =", group 2 the value up to the next quote,
	 * then one optional space; stroke-width="2" fill="#fff" yields (stroke-width, 2) and (fill,
	 * #fff). Values cannot contain a double quote, and extra spaces end up in the next name, which
	 * then matches no constant and is skipped.
	 */
	private static final Pattern PATTERN = Pattern.compile("(.*?)=\"(.*?)\" ?");

	@ScriptCallable
	public static Style convert(String svgStyle) {
		if (svgStyle == null) {
			return null;
		}

		Style style = new Style();
		// As in the JSON converter, every parsed style has collision detection on.
		style.setSupportsCollisionDetection(true);

		Matcher m = PATTERN.matcher(svgStyle);
		while (m.find()) {
			String name = m.group(1);
			String value = m.group(2);
			if (name.equals(STROKE_WEIGHT)) {
				// Numeric values go through Double.parseDouble or Long.parseLong, which throw
				// NumberFormatException on bad text; the exception is not caught.
				style.setStrokeWeight(Double.parseDouble(value));
			} else if (name.equals(STROKE_COLOR)) {
				style.setStrokeColor(value);
			} else if (name.equals(STROKE_OPACITY)) {
				style.setStrokeOpacity(Double.parseDouble(value));
			} else if (name.equals(FILL_COLOR)) {
				style.setFillColor(value);
			} else if (name.equals(FILL_OPACITY)) {
				style.setFillOpacity(Double.parseDouble(value));
			} else if (name.equals(OPACITY)) {
				// The bare opacity and scale attributes set the image's opacity and scale, not
				// those of the stroke or fill.
				style.setImageOpacity(Double.parseDouble(value));
			} else if (name.equals(SCALE)) {
				style.setImageScale(Double.parseDouble(value));
			} else if (name.equals(IMAGE)) {
				style.setImageRefId(Long.parseLong(value));
			}
		}
		return style;
	}

	@ScriptCallable
	public static String convert(Style style) {
		if (style == null) {
			return null;
		}
		StringBuilder stringBuilder = new StringBuilder();
		// Only non-null fields are written; opacity and scale, parsed above, are not written here.
		if (style.getStrokeWeight() != null) {
			stringBuilder.append(STROKE_WEIGHT + EQUALS + QUOTE + style.getStrokeWeight() + QUOTE + SEPERATOR);
		}
		if (style.getStrokeColor() != null) {
			stringBuilder.append(STROKE_COLOR + EQUALS + QUOTE + style.getStrokeColor() + QUOTE + SEPERATOR);
		}
		if (style.getStrokeOpacity() != null) {
			stringBuilder.append(STROKE_OPACITY + EQUALS + QUOTE + style.getStrokeOpacity() + QUOTE + SEPERATOR);
		}
		if (style.getFillColor() != null) {
			stringBuilder.append(FILL_COLOR + EQUALS + QUOTE + style.getFillColor() + QUOTE + SEPERATOR);
		}
		if (style.getFillOpacity() != null) {
			stringBuilder.append(FILL_OPACITY + EQUALS + QUOTE + style.getFillOpacity() + QUOTE + SEPERATOR);
		}
		if (style.getImageRefId() != null) {
			stringBuilder.append(IMAGE + EQUALS + QUOTE + style.getImageRefId() + QUOTE + SEPERATOR);
		}
		// A non-empty result ends with a trailing space, which the pattern's optional space
		// accepts when parsed again; a style with all six fields null gives an empty string.
		return stringBuilder.toString();
	}

}
