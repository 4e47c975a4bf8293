/*
 * Represents a single map point with a title, a description and a latitude/longitude, drawn with a
 * default pin image style. It supplies its geometry as a zero-buffer point and runs the script
 * function chosen through setFeatureSelectedFunction when displayFeature is called. It can be
 * sorted by title through either Comparator or Comparable.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature;

import java.util.Comparator;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class PointFeature extends AnimationFeature implements CCPSLoadable, FunctionSelectFeature, Comparator<PointFeature>,
		Comparable<PointFeature> {

	private Style style;
	private String description;
	private String title;
	private Double lat;
	private Double lon;
	private Integer id;
	private String featuredSelectedFunctionId;

	public static PointFeature createNewPointFeature(final Integer id, final String title, 
			final String description, final Double lat, final Double lon) {
		return new PointFeature(id, title, description, lat, lon);
	}

	public PointFeature(Integer id, String title, String description, Double lat, Double lon) {
		// Every new point starts with the red_pin.png image style; this class offers no style
		// setter.
		style = new Style(new Image(new Resource("red_pin.png")));
		this.description = description;
		this.title = title;
		this.lat = lat;
		this.lon = lon;
		this.id = id;
		this.setAnimationRequired(null, 0);
	}

	public PointFeature(String title, String description, Double lat, Double lon) {
		this(null, title, description, lat, lon);
	}

	private PointFeature() {
	}

	@Override
	@ScriptCallable
	public BufferedGeometry getBufferedGeometry() {
		// Point takes longitude then latitude, that is x then y, and a buffer of 0.0 covers
		// exactly the point; both coordinates must be non-null or unboxing throws.
		return new BufferedGeometry(new Point(null,
				lon.doubleValue(), lat.doubleValue()), 0.0d);
	}

	@Override
	public Style getStyle() {
		return this.style;
	}

	@Override
	public Style getFallbackStyle() {
		return null;
	}

	@Override
	public boolean isDisplayable() {
		return true;
	}

	@Override
	public String getId() {
		// Requires a non-null id; the four-argument constructor leaves it null, whereas id()
		// returns it as is.
		return id.toString();
	}

	public Integer id() {
		return id;
	}

	@Override
	public CharSequence getTitle() {
		return title;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	@ScriptCallable
	public void displayFeature() {
		// With no function set, selecting the point does nothing.
		if (featuredSelectedFunctionId != null) {
			Functions.callFunction(featuredSelectedFunctionId, this);
		}
	}

	@Override
	public void setFeatureSelectedFunction(String featuredSelectedFunctionId) {
		this.featuredSelectedFunctionId = featuredSelectedFunctionId;
	}

	/*
	 * These methods are required to support sorting
	 */
	public static Comparator<PointFeature> getObjectClass() {
		// Returns an instance built by the private constructor, with every field null; it serves
		// only as a Comparator, since compare reads only its arguments' fields.
		return new PointFeature();
	}

	@Override
	public int compare(PointFeature lhs, PointFeature rhs) {
		// Ascending by title; a null title throws.
		return lhs.title.compareTo(rhs.title);
	}

	@Override
	public int compareTo(PointFeature another) {
		// The reversed operands give descending title order, the opposite of compare.
		return another.title.compareTo(title);
	}

	@Override
	public boolean isCacheable() {
		return false;
	}

	@ScriptCallable
	@Override
	public CharSequence getSummary() {
		return getTitle();
	}

}
