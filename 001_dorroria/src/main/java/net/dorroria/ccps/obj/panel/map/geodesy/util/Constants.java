package net.dorroria.ccps.obj.panel.map.geodesy.util;

/**
 * Class to contain constants that may be needed elsewhere
 * 
 */
public class Constants {

	/**
	 * A commonly used ellipsoid radius
	 */
	public static final double WGS84_RADIUS = 6378137.0;

	/**
	 * A commonly used circumference for the pseudomercator projection.
	 */
	public static final double WGS84_PSUEDO_MERCATOR_CIRCUMFERENCE = 40075016.68557849;

	/**
	 * Longitude extent of the geographic range in degrees, from -180 to 180. The circumference
	 * constant above equals 2π times WGS84_RADIUS.
	 */
	public static final double WGS84_MAX_WIDTH = 360.0;

}
