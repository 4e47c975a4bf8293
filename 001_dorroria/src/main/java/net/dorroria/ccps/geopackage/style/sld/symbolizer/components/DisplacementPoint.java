/*
 * Holds the x and y parameter values of a displacement point; each is null until its setter runs.
 */
package net.dorroria.ccps.geopackage.style.sld.symbolizer.components;

import net.dorroria.ccps.geopackage.style.se.ParameterValue;

public class DisplacementPoint {

	private ParameterValue x;
	
	private ParameterValue y;

	public ParameterValue getX() {
		return x;
	}

	public void setX(ParameterValue x) {
		this.x = x;
	}

	public ParameterValue getY() {
		return y;
	}

	public void setY(ParameterValue y) {
		this.y = y;
	}
	
	
}
