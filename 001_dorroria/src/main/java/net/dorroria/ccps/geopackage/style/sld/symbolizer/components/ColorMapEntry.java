/*
 * Holds one colour-map entry: a colour string with its parsed integer form, a quantity, a label
 * and an opacity.
 */
package net.dorroria.ccps.geopackage.style.sld.symbolizer.components;

import net.dorroria.ccps.graphics.Color;

public class ColorMapEntry {

	private String color;

	private Double quantity;

	private String label;

	private Double opacity;

	/**
	 * Zero until setColor or setColorInt runs.
	 */
	private int colorInt;
	
	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
		// Keeps colorInt in step with the string; a later setColorInt overrides it and leaves
		// color unchanged.
		this.colorInt = Color.parseColor(color);
	}

	public Double getQuantity() {
		return quantity;
	}

	public void setQuantity(Double quantity) {
		this.quantity = quantity;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Double getOpacity() {
		return opacity;
	}

	public void setOpacity(Double opacity) {
		this.opacity = opacity;
	}

	public int getColorInt() {
		return colorInt;
	}

	public void setColorInt(int colorInt) {
		this.colorInt = colorInt;
	}
	
	

}
