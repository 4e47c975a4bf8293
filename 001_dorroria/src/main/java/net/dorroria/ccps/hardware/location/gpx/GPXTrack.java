package net.dorroria.ccps.hardware.location.gpx;

import java.util.ArrayList;
import java.util.List;

/**
 * One GPX track (trk) with its segments in document order.
 */
public class GPXTrack {
	private List<GPXTrackSegment> trackSegments = new ArrayList<>();

	public List<GPXTrackSegment> getTrackSegments() {
		return this.trackSegments;
	}

	public void addTrackSegments(final GPXTrackSegment trackSegment) {
		this.trackSegments.add(trackSegment);
	}
}
