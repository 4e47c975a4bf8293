/*
 * Holds a halo's radius as a parameter value and the fill it is painted with; both are null until
 * set.
 */
package net.dorroria.ccps.geopackage.style.sld.symbolizer.components;

import net.dorroria.ccps.geopackage.style.se.Fill;
import net.dorroria.ccps.geopackage.style.se.ParameterValue;

public class Halo
{
	private ParameterValue radius;
	
	private Fill fill;

	public ParameterValue getRadius() {
		return radius;
	}

	public void setRadius(ParameterValue radius) {
		this.radius = radius;
	}

	public Fill getFill() {
		return fill;
	}

	public void setFill(Fill fill) {
		this.fill = fill;
	}
	
	
}
