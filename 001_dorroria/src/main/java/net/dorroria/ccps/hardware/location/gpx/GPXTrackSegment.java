/*
 * Ordered list of track points for one segment; getTrackPoints returns the live list, not a copy.
 */
package net.dorroria.ccps.hardware.location.gpx;

import java.util.ArrayList;
import java.util.List;

public class GPXTrackSegment {
	private List<GPXTrackPoint> trackPoints = new ArrayList<>();
	public List<GPXTrackPoint> getTrackPoints() {
		return this.trackPoints;
	}
	public void addTrackPoint(final GPXTrackPoint trackPoint) {
		this.trackPoints.add(trackPoint);
	}
}
