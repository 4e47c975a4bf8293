package net.dorroria.ccps.hardware.location.gpx;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed GPX document: its name, description and tracks in document order.
 */
public class GPX {
	private String name;
	private String description;
	private List<GPXTrack> tracks = new ArrayList<>();

	public void setName(final String name) {
		this.name = name;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public List<GPXTrack> getTracks() {
		return this.tracks;
	}

	public void addTrack(final GPXTrack track) {
		this.tracks.add(track);
	}
}
