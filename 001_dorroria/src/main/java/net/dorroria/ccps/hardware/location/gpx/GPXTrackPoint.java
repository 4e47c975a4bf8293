package net.dorroria.ccps.hardware.location.gpx;

/**
 * One GPX track point (trkpt): latitude and longitude in degrees, elevation in metres.
 */
public class GPXTrackPoint {
	private double lat;
	private double lon;
	private double ele;

	public double getLat() {
		return this.lat;
	}

	public void setLat(final double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return this.lon;
	}

	public void setLon(final double lon) {
		this.lon = lon;
	}

	public double getEle() {
		return this.ele;
	}

	public void setEle(final double ele) {
		this.ele = ele;
	}
}
