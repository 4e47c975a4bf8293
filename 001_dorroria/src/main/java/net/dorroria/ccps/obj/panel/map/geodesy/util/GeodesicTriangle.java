package net.dorroria.ccps.obj.panel.map.geodesy.util;

import net.dorroria.ccps.obj.panel.map.geometry.Point;

/**
 * A Triangle class with support for Geodesic areas.
 */
public class GeodesicTriangle {

	/**
	 * Vertices are given in degrees (X longitude, Y latitude). The fields below hold radians after
	 * wrapping.
	 */
	private Point a;
	private Point b;
	private Point c;

	// Latitude / longitude for optimized calculations
	private final double ax, bx, cx;
	private final double ay, by, cy;

	// Offset in RADIANS required to wrap points on [-pi, pi]
	private final double lonShift;

	// Cached values
	private final double crossProduct;
	private final double cax, bax, cay, bay;
	private final double dotCAca, dotCAba, dotBAba;
	private final double det;

	// Threshold for computing triangle area on unit sphere
	private static final double SMALL_DISTANCE_THRESHOLD = 0.001; // (~6km)

	public GeodesicTriangle(Point vA, Point vB, Point vC) {
		a = vA;
		b = vB;
		c = vC;

		double longA = Math.toRadians(vA.getX());
		double latA = Math.toRadians(vA.getY());
		double longB = Math.toRadians(vB.getX());
		double latB = Math.toRadians(vB.getY());
		double longC = Math.toRadians(vC.getX());
		double latC = Math.toRadians(vC.getY());

		// throw an exception if the longitudes span more than 360 degrees
		double minLon = Math.min(Math.min(longA, longB), longC);
		double maxLon = Math.max(Math.max(longA, longB), longC);
		// A longitude spread larger than 2π cannot be unwrapped and is rejected.
		if (maxLon - minLon > 2 * Math.PI) {
			throw new IllegalArgumentException("Vertex longitudes must be bounded on [-180, 180].");
		}

		// When the triangle spans more than 180 degrees of longitude, shift
		// the longitudes so the triangle is expanded across the branch cut;
		// points are wrapped the same way in contains()
		if (maxLon - minLon > Math.PI) {
			// Example: vertices at -170° and 170° give a shift of 350° % 180° = 170°. They wrap to
			// 0° and -20°, so the span becomes 20°.
			this.lonShift = (Math.PI - minLon) % (Math.PI);
		} else {
			this.lonShift = 0.0;
		}

		longA = wrap(longA, lonShift);
		longB = wrap(longB, lonShift);
		longC = wrap(longC, lonShift);

		this.ax = longA;
		this.bx = longB;
		this.cx = longC;

		this.ay = latA;
		this.by = latB;
		this.cy = latC;

		// Cache values for faster barycenter computation 
		this.crossProduct = getCross();
		this.cax = cx - ax;
		this.bax = bx - ax;
		this.cay = cy - ay;
		this.bay = by - ay;
		this.dotCAca = dot(cax, cay, cax, cay);
		this.dotCAba = dot(cax, cay, bax, bay);
		this.dotBAba = dot(bax, bay, bax, bay);
		this.det = dotCAca * dotBAba - dotCAba * dotCAba;

		// det is the Gram determinant of the two edge vectors. It is 0 when the vertices are
		// coincident or collinear in the wrapped plane.
		if (this.det <= 0.0) {
			throw new IllegalArgumentException("Barycenter could not be determined for triangle.");
		}

	}

	// Wrap to within the branch cut using the given shift.
	private double wrap(double longitude, double shift) {
		if (shift > 0.0) {
			if (longitude + shift >= Math.PI) {
				// Java % keeps the sign of the dividend. The dividend is positive here, so the
				// result falls in [-π, π).
				return (longitude + shift + Math.PI) % (2 * Math.PI) - Math.PI;
			} else {
				return longitude + shift;
			}
		} else {
			return longitude;
		}
	}

	/**
	 * Obtains the area of the geodesic triangle on the unit sphere
	 * 
	 * @return area
	 */
	public double getUnitSphereArea() {

		// Calculate distances between points
		double caDist = unitSphereDistance(cy, cx, ay, ax);
		double abDist = unitSphereDistance(by, bx, ay, ax);
		double bcDist = unitSphereDistance(by, bx, cy, cx);

		// For very short sides treat the triangle as flat
		if (caDist < SMALL_DISTANCE_THRESHOLD || abDist < SMALL_DISTANCE_THRESHOLD
				|| bcDist < SMALL_DISTANCE_THRESHOLD) {

			// Heron's formula on the sorted side lengths
			double min = Math.min(Math.min(caDist, abDist), bcDist);
			double max = Math.max(Math.max(caDist, abDist), bcDist);
			double mid;
			if (abDist == max) {
				mid = caDist <= bcDist ? bcDist : caDist;
			} else if (bcDist == max) {
				mid = caDist <= abDist ? abDist : caDist;
			} else {
				mid = abDist >= bcDist ? abDist : bcDist;
			}
			// Side lengths are central angles in radians, and 0.001 is about 6.4 km on the WGS84
			// radius. With sorted sides 5, 4, 3 the result is sqrt(12·2·4·6)/4 = 6.
			return Math.sqrt((max + (mid + min)) * (min - (max - mid)) * (min + (max - mid)) * (max + (mid - min))) / 4;

		} else {

			// Spherical excess: sum of the vertex angles minus pi
			double EH, FI, GJ;

			// Each vertex angle comes from the haversine law of cosines. invhsin throws if
			// rounding pushes its argument outside [0, 1].
			EH = invhsin((hsin(caDist) - hsin(abDist - bcDist)) / (Math.sin(abDist) * Math.sin(bcDist)));
			FI = invhsin((hsin(abDist) - hsin(bcDist - caDist)) / (Math.sin(bcDist) * Math.sin(caDist)));
			GJ = invhsin((hsin(bcDist) - hsin(caDist - abDist)) / (Math.sin(caDist) * Math.sin(abDist)));

			// The excess is the area in steradians; multiply by R² to get the area on a sphere of
			// radius R.
			return (EH + FI + GJ) - Math.PI;
		}

	}

	/**
	 * Twice the signed planar area in wrapped radians, where the sign gives the winding order.
	 */
	public double getCrossProduct() {
		return this.crossProduct;
	}

	/**
	 * @param x longitude in degrees
	 * @param y latitude in degrees
	 * @return true if the the triangle contains the point, false otherwise
	 */
	public boolean contains(double x, double y) {

		// The point gets the same shift as the vertices so that both lie in one frame.
		x = wrap(Math.toRadians(x), lonShift);
		y = Math.toRadians(y);

		double q0, q1;

		// Calculate barycenter to determine if point is in triangle
		double pax = x - ax;
		double pay = y - ay;
		double dotCApa = dot(cax, cay, pax, pay);
		double dotBApa = dot(bax, bay, pax, pay);

		// q0 and q1 are the barycentric weights of C and B, scaled by det.
		q0 = (dotBAba * dotCApa - dotCAba * dotBApa);
		q1 = (dotCAca * dotBApa - dotCAba * dotCApa);

		if (!(q0 > 0 && q1 > 0)) {
			return false;
		}

		// The inequalities are strict, so points on an edge or vertex are reported as outside.
		return q0 + q1 < det;

	}

	private static double dot(double ax, double ay, double bx, double by) {
		return ax * bx + ay * by;
	}

	//"determinant" 
	private double getCross() {
		return (bx - ax) * (cy - by) - (by - ay) * (cx - bx);
	}

	// haversine
	private static double hsin(double theta) {
		return (1 - Math.cos(theta)) / 2;
	}

	// invert hsin        
	private static double invhsin(double theta) throws IllegalArgumentException {
		if (theta > 1 || theta < 0)
			throw new IllegalArgumentException("Inverse hsin is only defined on [0,1]");
		// This inverts hsin, since hsin(θ) = (1 - cos θ) / 2.
		return Math.acos(1 - 2 * theta);
	}

	// Calculates the distance between two points on the unit sphere 
	// using the atan2 form of the great-circle distance.
	private static double unitSphereDistance(double y1, double x1, double y2, double x2) {
		double dx = x2 - x1;
		double my1 = Math.sin(y1);
		double my2 = Math.sin(y2);
		double cy1 = Math.cos(y1);
		double cy2 = Math.cos(y2);
		double nom1 = cy2 * Math.sin(dx);
		double nom2 = cy1 * my2 - my1 * cy2 * Math.cos(dx);
		double top = nom1 * nom1 + nom2 * nom2;
		double bottom = my1 * my2 + cy1 * cy2 * Math.cos(dx);
		// The atan2 form keeps precision for both very short and nearly antipodal separations.
		return Math.atan2(Math.sqrt(top), bottom);
	}

	public Point getA() {
		return a;
	}

	public Point getB() {
		return b;
	}

	public Point getC() {
		return c;
	}

}
