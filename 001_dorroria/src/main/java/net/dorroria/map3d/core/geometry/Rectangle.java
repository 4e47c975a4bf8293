/*
 * Holds an axis-aligned rectangle with west and east as the x bounds and south and north as the y
 * bounds. It offers overlap and containment tests between two such rectangles. The constructor
 * takes west, south, east, north in that order and does not check that the bounds are ordered.
 */
package net.dorroria.map3d.core.geometry;

public class Rectangle {

	/**
	 * Min x-val.
	 */
	public double west;

	/**
	 * Max x-val.
	 */
	public double east;

	/**
	 * Max y-val.
	 */
	public double north;

	/**
	 * Min y-val.
	 */
	public double south;

	public Rectangle(double west, double south, double east, double north) {
		this.west = west;
		this.east = east;
		this.north = north;
		this.south = south;
	}

	public double getWest() {
		return west;
	}

	public void setWest(double west) {
		this.west = west;
	}

	public double getEast() {
		return east;
	}

	public void setEast(double east) {
		this.east = east;
	}

	public double getNorth() {
		return north;
	}

	public void setNorth(double north) {
		this.north = north;
	}

	public double getSouth() {
		return south;
	}

	public void setSouth(double south) {
		this.south = south;
	}

	public double getWidth() {
		return east - west;
	}

	public double getHeight() {
		return north - south;
	}

	public Rectangle computeIntersection(Rectangle otherRect) {
		double west = Math.max(this.west, otherRect.west);
		double south = Math.max(this.south, otherRect.south);
		double east = Math.min(this.east, otherRect.east);
		double north = Math.min(this.north, otherRect.north);
		// Edges that only touch give null here, while intersects treats them as overlapping. For
		// example, x ranges 0 to 2 and 2 to 4 intersect, but no intersection rectangle is
		// returned.
		if ((south >= north) || (west >= east)) {
			return null; // no intersection
		} else {
			return new Rectangle(west, south, east, north);
		}
	}

	public boolean intersects(Rectangle otherRect) {
		return this.west <= otherRect.east && this.east >= otherRect.west
				&& this.north >= otherRect.south && this.south <= otherRect.north;
	}

	public boolean contains(Rectangle otherRect) {
		// The bounds are inclusive, so a rectangle contains itself.
		return this.west <= otherRect.west && this.east >= otherRect.east
				&& this.north >= otherRect.north && this.south <= otherRect.south;
	}

	@Override
	public String toString() {
		return "West: " + west
				+ ", South: " + south
				+ ", East: " + east
				+ ", North: " + north;
	}
}
