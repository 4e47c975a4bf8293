/*
 * Converts geographic coordinates to transverse mercator easting and northing and back, using
 * series in powers of the offset from the central meridian. Both methods read the ellipsoid
 * constants and the CRS scale factor, false easting, false northing and central meridian. They
 * then take meridian arc values from a cached per-ellipsoid TransverseMercatorPrecalculation: getM
 * when projecting, getPhi (the footpoint latitude) when deprojecting. Results are SRS.NONE points,
 * with x as longitude or easting and y as latitude or northing, and angles in degrees.
 */
package net.dorroria.ccps.obj.panel.map.geodesy.projection;

import net.dorroria.ccps.obj.panel.map.geodesy.CRS;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

/**
 * Class implementing the calculation of latitude and longitudes given projected
 * numbers like easting, northing, and the reverse projection.
 */
public class TransverseMercator extends Mercator {

	private static final long serialVersionUID = -7990439535700243022L;

	public TransverseMercator() {
	}

	@Override
	public Point project(CRS srs, Point t) {

		double a = srs.getDatum().getEllipsoid().getSemiMajorAxis();
		double ef = srs.getDatum().getEllipsoid().getEccentricitySquared();
		double ps = srs.getDatum().getEllipsoid().getSecondEccentricitySquared();

		double k0 = srs.getParameter(CommonParameters.SCALE_FACTOR_AT_ORIGIN);
		double Eo = srs.getParameter(CommonParameters.ORIGIN_FALSE_EASTING);
		double No = srs.getParameter(CommonParameters.ORIGIN_FALSE_NORTHING);
		// Converted to radians here, whereas deproject keeps the central meridian in degrees and
		// adds it after converting its result.
		double Lo = Math.toRadians(srs.getParameter(CommonParameters.CENTRAL_MERIDIAN));

		double lat = t.getY();
		double lon = t.getX();

		double dLat = Math.toRadians(lat);
		double dLon = Math.toRadians(lon);
		double tanphi = Math.tan(dLat);
		double tanphiSq = tanphi * tanphi;
		double cosphi = Math.cos(dLat);
		double cosphiSq = cosphi * cosphi;
		double sinphi = cosphi * tanphi;
		double dum = 1.0 - ef * sinphi * sinphi;

		// nu is the prime vertical radius of curvature, a / sqrt(1 - e² sin²φ).
		double nu = a / Math.sqrt(dum);
		double dlon;

		// Fixed 3 degree offset at the 180 degree meridian
		if (lon == 180) {
			dlon = Math.toRadians(3) * cosphi;
		} else {
			// The series variable is the longitude offset scaled by cos φ; 3° from the meridian at
			// 60° latitude gives 0.0524 * 0.5 ≈ 0.0262.
			dlon = (dLon - Lo) * cosphi;
		}
		double dlonSq = dlon * dlon;
		double dlonCb = dlonSq * dlon;
		// dlonTe holds the fifth power and dlonFo the sixth.
		double dlonTe = dlonCb * dlonSq;
		double dlonFo = dlonCb * dlonCb;

		double psiSq = ps * cosphiSq;
		// getM returns the arc for a unit semi-major axis, so it is multiplied by a to give
		// metres.
		double M = a * TransverseMercatorPrecalculation.cacheGet(srs.getDatum().getEllipsoid())
				.getM(Math.toRadians(lat));

		double easting = Eo + k0 * nu * (dlon + ((1.0 - tanphiSq + psiSq) * dlonCb / 6.0) + ((5.0 - 18.0 * tanphiSq
				+ tanphiSq * tanphiSq + 72.0 * psiSq - 58.0 * ps) * dlonTe / 120.0));

		// The subtracted origin arc is zero, so the latitude of origin is the equator and No is
		// the northing there.
		double northing = No + k0 * (M - 0 + nu * tanphi
				* ((dlonSq / 2.0) + ((5.0 - tanphiSq + 9.0 * psiSq + 4.0 * psiSq * psiSq) * dlonSq * dlonSq / 24.0)
						+ ((61.0 - 58.0 * tanphiSq + tanphiSq * tanphiSq + 600.0 * psiSq - 330.0 * ps) * dlonFo / 720)));

		Point ans = new Point(SRS.NONE);

		ans.setX(easting);
		ans.setY(northing);

		return ans;
	}

	@Override
	public Point deproject(CRS srs, Point t) {

		double a = srs.getDatum().getEllipsoid().getSemiMajorAxis();
		double ef = srs.getDatum().getEllipsoid().getEccentricitySquared();
		double ps = srs.getDatum().getEllipsoid().getSecondEccentricitySquared();

		double M = 0;
		double M1;
		double dlat = 0;
		double dlong = 0;
		double dPhi1;

		double easting = t.getX();
		double northing = t.getY();

		double k0 = srs.getParameter(CommonParameters.SCALE_FACTOR_AT_ORIGIN);
		double Eo = srs.getParameter(CommonParameters.ORIGIN_FALSE_EASTING);
		double No = srs.getParameter(CommonParameters.ORIGIN_FALSE_NORTHING);
		double Lo = srs.getParameter(CommonParameters.CENTRAL_MERIDIAN);

		// Removing false northing and scale recovers the meridian arc in metres; getPhi divides by
		// a itself.
		M = M + (northing - No) / k0;
		M1 = M;
		dPhi1 = TransverseMercatorPrecalculation.cacheGet(srs.getDatum().getEllipsoid()).getPhi(M1);

		double cosphi = Math.cos(dPhi1);
		double cosphiSq = cosphi * cosphi;

		double tanphi = Math.tan(dPhi1);
		double sinphi = cosphi * tanphi;
		double dum = 1.0 - ef * sinphi * sinphi;

		double tanphiSq = tanphi * tanphi;

		double nu = a / (Math.sqrt(dum));

		// D plays the role that dlon plays in project, using the footpoint latitude's nu.
		double D = (easting - Eo) / (nu * k0);
		double psiSq = ps * cosphiSq;
		double DSq = D * D;
		double DCb = DSq * D;
		double DTe = DCb * DSq;
		double DFo = DCb * DCb;

		// rho is the meridian radius of curvature, a(1 - e²) / (1 - e² sin²φ)^1.5.
		double rho = a * (1.0 - ef) / (dum * Math.sqrt(dum));
		dlat = dPhi1 - (nu * tanphi / rho)
				* ((DSq / 2) - ((5.0 + 3.0 * tanphiSq + 10.0 * psiSq - 4.0 * psiSq * psiSq
						- 9.0 * ps) * DCb * D / 24.0)
						+ ((61.0 + 90.0 * tanphiSq + 298.0 * psiSq + 45.0 * tanphiSq * tanphiSq
								- 252.0 * ps - (3.0 * psiSq * psiSq)) * DFo / 720.0));

		// Dividing by cos φ undoes the cos scaling, giving radians relative to the central
		// meridian.
		dlong = (D - (1.0 + 2.0 * tanphiSq + psiSq) * DCb / 6.0
				+ ((5.0 - 2.0 * psiSq + (28.0 * tanphiSq) - 3.0 * psiSq * psiSq + 8.0 * ps + 24.0 * tanphiSq * tanphiSq) * DTe / 120.0))
				/ cosphi;

		// clip to [-90,90]
		if (Math.abs(dlat) > (Math.PI / 2)) {
			// Out-of-range latitudes become zero rather than being clamped to a pole.
			dlat = 0;
		}

		// clip to [-180,180]
		if (Math.abs(dlong) > Math.PI) {
			// The fallback divides the easting offset by a fixed spherical radius and ignores k0;
			// an offset of 1,000,000 m gives about 0.157 rad, or 9°.
			double scale = 6378137.0;
			dlong = ((easting - Eo) / scale);
		}

		// Return values in degrees
		double latitude = Math.toDegrees(dlat);
		double longitude = Math.toDegrees(dlong);
		// Lo is still in degrees here, so it is added after the conversion.
		longitude = longitude + Lo;

		Point ans = new Point(SRS.NONE);

		ans.setX(longitude);
		ans.setY(latitude);

		return ans;
	}
}
