package net.dorroria.ccps.obj.panel.map.geodesy.util;

import java.util.Locale;

/**
 * A class implementing a collection of geodesic methods.
 * 
 */
public class GeodesyUtils {

	/**
	 * Returns an EPSG code from a spatial reference system string. 
	 * (ex: input of "EPSG:32645" will return 32645)
	 * Input is not case sensitive
	 * @param srs the srs from which to get the EPSG code.
	 * @return the EPSG code as an integer, or -1 if the string did not contain an EPSG code
	 */
	public static int getEPSGCode(String srs) {
		if (srs == null) {
			return -1;
		} else {
			final String test = "EPSG:";
			// Everything after "EPSG:" must parse as an int. "EPSG:4326" gives 4326, while
			// "EPSG::4326" or "EPSG:" gives -1.
			int index = srs.toUpperCase(Locale.getDefault()).indexOf("EPSG:");
			if (index >= 0 && srs.length() >= (index + test.length())) {
				String code = srs.substring(index + test.length());
				try {
					return Integer.parseInt(code);
				} catch (NumberFormatException e) {
					return -1;
				}
			}
			return -1;
		}

	}

	/**
	 * An experimental utility method.  Brings modulus geodesic coordinates back
	 * on the boundaries of [-90,90] and [-180,180]
	 * @param latitude
	 * @param longitude
	 * @return modded coordinates { lat, lon } on [-90,90] and [-180,180]
	 */
	public static double[] modulusGeodetic(double latitude, double longitude) {

		boolean reverse = false;

		// Latitude modulus
		double modded = latitude;
		// Java % keeps the dividend's sign. A latitude of 100 becomes -80 and one of -100 becomes
		// 80. A change by an odd multiple of 180 sets reverse.
		if (latitude < -90) {
			modded = ((latitude - 90) % 180) + 90;
		} else if (latitude > 90) {
			modded = ((latitude + 90) % 180) - 90;
		}

		// Note reverse transformation 
		reverse = (int) Math.abs(Math.ceil(latitude) - Math.ceil(modded)) / 180 % 2 == 1;

		// Longitude Modulus
		if (longitude < -180) {
			// A longitude of 190 becomes -170 and one of -190 becomes 170.
			longitude = ((longitude - 180) % 360) + 180;
		} else if (longitude > 180) {
			longitude = ((longitude + 180) % 360) - 180;
		}

		// Reverse non-linear latitude change
		if (reverse) {
			longitude *= -1;
		}

		return new double[] { modded, longitude };

	}

	/**
	 * Calculate the radial error which is from an Arc distance. Formula is
	 * selected because it is easy to calculate and provides reasonable precision
	 * 
	 * @param lat1
	 * @param long1
	 * @param lat2
	 * @param long2
	 * @return distance between the coordinates in radians
	 */
	public static double calculateRadialError(double lat1, double long1, double lat2, double long2) {

		// Haversine formula: inputs must be in radians and the result is a central angle. Multiply
		// by a radius to get a distance.
		double arc = 2
				* Math.asin(Math.sqrt(Math.pow(Math.sin((lat1 - lat2) / 2), 2)
						+ Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((long1 - long2) / 2), 2)));
		return arc;
	}

	/**
	 * Applies a fixed point number to a floating point source
	 * @param src the source number
	 * @param fixedPoint the number of places of precision to which to set src
	 * @return a string representation of src at fixedPoint places of precision
	 */
	public static String applyFixedPoint(double src, int fixedPoint) {
		// A negative fixedPoint returns the default double string.
		if (fixedPoint < 0) {
			return String.valueOf(src);
		}
		if (fixedPoint == 0) {
			long tmp = Math.round(src);
			return String.valueOf((int)tmp);
		}
		// 10^fixedPoint is held in an int, so fixedPoint must be 9 or less.
		int e10 = 1;
		for (int i = 0; i < fixedPoint; i++) {
			e10 *= 10;
		}
		src *= e10;
		String intStr = Long.toString(Math.round(src));
		String zS = "";
		for (int i = 0; i < fixedPoint - intStr.length(); i++)
			zS = "0" + zS;
		// Examples: 0.05 at 3 places gives "50", which becomes "0.050". 12.3456 at 2 places gives
		// "1235", which becomes "12.35".
		int decPoint = intStr.length() - fixedPoint;
		if (decPoint <= 0) {
			return "0." + zS + intStr;
		}
		return intStr.substring(0, decPoint) + "." + intStr.substring(decPoint, intStr.length());
	}

}
