package net.dorroria.ccps.obj.panel.map.geodesy.util;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geodesy.coordinate.DMSCoordinate;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * A class with convenience helper methods for obtaining and formatting
 * degrees minutes and seconds from projected points.
 * 
 */
public class DMSUtils implements CCPSLoadable {

	/**
	 * Generates a DMSCoordinate from the given point. The point geometry will
	 * be converted to WGS84 if necessary.
	 * @param point the point to obtain the DMS value of
	 * @return a DMSCoordinate corresponding to the given point
	 */
	@ScriptCallable
	public static DMSCoordinate dmsCoordinateFromPoint(Point point) {

		// Any other SRS is converted and reduced to its centroid, so the DMS value always
		// describes one EPSG:4326 point.
		if (!point.getSrs().equals(SRS.EPSG4326)) {
			point = Converter.convert(point, SRS.EPSG4326).getCentroid();
		}

		DMSCoordinate dms = new DMSCoordinate();
		dms.setPoint(point, null);

		return dms;
	}

	/**
	 * Converts the supplied point to a single-line Degrees Minutes Seconds String
	 * @param point the point to get DMS for
	 * @return degrees minutes seconds with three decimal places of seconds
	 */
	public static String dmsStringFromPoint(Point point) {
		// Output is DDMMSSsss H DDDMMSSsss H. For example 5°3'7.25" N gives "050307250 N".
		DMSCoordinate dms = DMSUtils.dmsCoordinateFromPoint(point);
		dms.setPrecision(3);

		String[] lat = dms.getAppliedLatitude();
		StringBuilder latBld = new StringBuilder();
		// Degrees and minutes are left-padded to two digits. The seconds string must contain a
		// '.', otherwise indexOf gives -1 and substring throws.
		if (lat[0].length() < 2)
			latBld.append("0");
		latBld.append(lat[0]);
		if (lat[1].length() < 2)
			latBld.append("0");
		latBld.append(lat[1]);
		String ls = lat[2].substring(0, lat[2].indexOf('.'));
		if (ls.length() < 2)
			latBld.append("0");
		latBld.append(ls);
		ls = lat[2].substring(lat[2].indexOf('.') + 1);
		latBld.append(ls);
		// Fraction digits are right-padded to three, and any extra digits are kept as they are.
		for (int i = 0; i < 3 - ls.length(); i++)
			latBld.append("0");

		StringBuilder finBld = new StringBuilder();
		finBld.append(latBld).append(" ").append(dms.getLatDirection()).append(" ");

		latBld = new StringBuilder();
		String[] lon = dms.getAppliedLongitude();

		// Longitude degrees are padded to three digits by the two checks: "7" becomes "007" and
		// "45" becomes "045".
		if (lon[0].length() < 3)
			latBld.append("0");
		if (lon[0].length() < 2)
			latBld.append("0");
		latBld.append(lon[0]);
		if (lon[1].length() < 2)
			latBld.append("0");
		latBld.append(lon[1]);

		ls = lon[2].substring(0, lon[2].indexOf('.'));
		if (ls.length() < 2)
			latBld.append("0");
		latBld.append(ls);

		ls = lon[2].substring(lon[2].indexOf('.') + 1);
		latBld.append(ls);

		for (int i = 0; i < 3 - ls.length(); i++)
			latBld.append("0");

		finBld.append(latBld).append(" ").append(dms.getLonDirection());

		return finBld.toString();
	}

	/**
	 * A convenience method for obtaining a Degrees Minutes string.  
	 * @param point the point to get DMS for
	 * @return degrees minutes for the given point
	 */
	public static String dmStringFromPoint(Point point) {
		// Output is H DD MM.mmm H DDD MM.mmm. For example 30' 45" becomes 30.75 minutes, shown as
		// "30.750".
		DMSCoordinate dms = DMSUtils.dmsCoordinateFromPoint(point);
		dms.setPrecision(3);

		String[] lat = dms.getAppliedLatitude();
		String[] lon = dms.getAppliedLongitude();

		StringBuilder finBld = new StringBuilder();
		finBld.append(dms.getLatDirection()).append(" ");

		if (lat[0].length() < 2)
			finBld.append("0");
		finBld.append(lat[0]);

		// Raw minutes and seconds are combined before precision is applied, so rounding happens
		// only once.
		double minLatDec = dms.getRawLatMinutes() + (dms.getRawLatSeconds() / 60.0);
		String minLatDecStr = dms.applyPrecision(minLatDec);
		String m = minLatDecStr.substring(0, minLatDecStr.indexOf('.'));

		if (m.length() < 2)
			finBld.append("0");
		finBld.append(m).append(".");

		String dec = minLatDecStr.substring(minLatDecStr.indexOf('.') + 1);
		finBld.append(dec);
		for (int i = 0; i < 3 - dec.length(); i++)
			finBld.append("0");

		finBld.append(" ").append(dms.getLonDirection()).append(" ");

		if (lon[0].length() < 3)
			finBld.append("0");
		if (lon[0].length() < 2)
			finBld.append("0");
		finBld.append(lon[0]);

		double minLonDec = dms.getRawLonMinutes() + (dms.getRawLonSeconds() / 60.0);
		String minLonDecStr = dms.applyPrecision(minLonDec);
		m = minLonDecStr.substring(0, minLonDecStr.indexOf('.'));
		if (m.length() < 2)
			finBld.append("0");
		finBld.append(m).append(".");
		dec = minLonDecStr.substring(minLonDecStr.indexOf('.') + 1);
		finBld.append(dec);
		for (int i = 0; i < 3 - dec.length(); i++)
			finBld.append("0");

		return finBld.toString();
	}

}
