package net.dorroria.ccps.hardware.location.gpx;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.hardware.location.LocatorFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Script entry point to simulate the device's movement with a GPX file: the file's track points
 * replace the GPS until the simulation is stopped.
 */
public class GPXLocationSimulator implements CCPSLoadable {
	private static final Logger LOG = LoggerFactory.getLogger();

	/**
	 * Makes a GPXMockLocator the application's locator and starts it, reporting one track point
	 * every intervalMillis ms. Returns false when the file can't be read or holds no track point.
	 */
	@ScriptCallable
	public static boolean startSimulation(String gpxFilePath, Integer intervalMillis) {
		GPX gpx;
		try (InputStream in = new FileInputStream(new File(gpxFilePath))) {
			gpx = GPXParser.parseGpxStream(in);
		} catch (IOException e) {
			LOG.error(GPXLocationSimulator.class, "Unable to read the GPX file : " + gpxFilePath, e);
			return false;
		}
		if (gpx.getTracks().stream().flatMap(t -> t.getTrackSegments().stream()).allMatch(s -> s.getTrackPoints().isEmpty())) {
			LOG.warn(GPXLocationSimulator.class, "No track points in the GPX file : " + gpxFilePath);
			return false;
		}
		GPXMockLocator locator = new GPXMockLocator(gpx, intervalMillis);
		LocatorFactory.setLocator(locator);
		locator.startLocator(null);
		return true;
	}

	/**
	 * Ends the simulation; the platform locator is created again on next use.
	 */
	@ScriptCallable
	public static void stopSimulation() {
		if (LocatorFactory.getLocator() instanceof GPXMockLocator) {
			LocatorFactory.setLocator(null);
		}
	}
}
