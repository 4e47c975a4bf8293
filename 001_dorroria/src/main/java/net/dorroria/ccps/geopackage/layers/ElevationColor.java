/*
 * Holds an immutable pairing of a minimum elevation with an int color value.
 */
package net.dorroria.ccps.geopackage.layers;

class ElevationColor {
	
	private float minElevation;
	private int color;
	
	public ElevationColor(float minElevation, int color) {
		this.minElevation = minElevation;
		this.color = color;
	}

	public float getMinElevation() {
		return minElevation;
	}

	public int getColor() {
		return color;
	}

}
