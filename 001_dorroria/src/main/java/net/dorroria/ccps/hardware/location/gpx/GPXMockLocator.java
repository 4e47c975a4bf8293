package net.dorroria.ccps.hardware.location.gpx;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.hardware.location.JavaGuiLocation;
import net.dorroria.ccps.hardware.location.Location;
import net.dorroria.ccps.hardware.location.LocationUpdatedListener;
import net.dorroria.ccps.hardware.location.Locator;

/**
 * A locator that replays the points of a GPX file instead of reading a GPS: once started, it
 * reports the next track point every interval milliseconds, stamped with the current time, and
 * keeps the last one when the track ends.
 */
public class GPXMockLocator extends Locator {

	public static final String PROVIDER = "gpx";

	private final List<GPXTrackPoint> points = new ArrayList<>();
	private final long interval;
	private volatile Location bestKnownLocation;
	private Thread playback;

	public GPXMockLocator(GPX gpx, long interval) {
		this.interval = interval;
		for (GPXTrack track : gpx.getTracks()) {
			for (GPXTrackSegment segment : track.getTrackSegments()) {
				points.addAll(segment.getTrackPoints());
			}
		}
	}

	@Override
	public Location getBestKnownLocation() {
		return bestKnownLocation;
	}

	@Override
	public void setManualLocation(Location location) {
		report(location);
	}

	/**
	 * Accuracy levels make no difference to playback; this restarts it.
	 */
	@Override
	public void setAccuracy(String accuracy) {
		startLocator(accuracy);
	}

	/**
	 * Starts (or restarts) playback from the first track point.
	 */
	@Override
	public synchronized void startLocator(String accuracy) {
		stopLocator();
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				for (GPXTrackPoint point : points) {
					if (Thread.currentThread().isInterrupted()) {
						return;
					}
					JavaGuiLocation location = new JavaGuiLocation(PROVIDER);
					location.setLatitude(point.getLat());
					location.setLongitude(point.getLon());
					location.setAltitude(point.getEle());
					location.setTime(System.currentTimeMillis());
					report(location);
					try {
						Thread.sleep(interval);
					} catch (InterruptedException e) {
						return;
					}
				}
				LOG.debug(GPXMockLocator.class, "GPX playback finished after " + points.size() + " points.");
			}
		}, "GPX Mock Locator");
		thread.setDaemon(true);
		playback = thread;
		thread.start();
	}

	@Override
	public synchronized void stopLocator() {
		if (playback != null) {
			playback.interrupt();
			playback = null;
		}
	}

	@Override
	public void forgetLocation() {
		bestKnownLocation = null;
	}

	private void report(Location location) {
		bestKnownLocation = location;
		for (LocationUpdatedListener listener : locationUpdatedListeners) {
			listener.locationUpdated(location);
		}
	}
}
