package net.dorroria.map3d.core.geometry;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.map3d.core.math.MathUtilsD;
import net.dorroria.map3d.core.math.matrices.Matrix4d;
import net.dorroria.map3d.core.math.vectors.Ray3d;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.log.Logger;
import net.dorroria.map3d.log.LoggerFactory;

/**
 * The class models a smooth, closed, quadratic surface, parametrized by three
 * radii for each coordinate axis. The mathematical embodiment as a triaxial
 * quadric surface is: x<sup>2</sup> / a<sup>2</sup> + y<sup>2</sup> / b
 * <sup>2</sup> + z<sup>2</sup> / c<sup>2</sup> = 1
 * 
 *
 */
public class Ellipsoid {
    private static final Logger LOG = LoggerFactory.getLogger(Ellipsoid.class);
    // radii for WGS84, wgs1984 ellipse
    public static final Ellipsoid WGS84 = new Ellipsoid("WGS 84", 6378137.0, 6378137.0, 6356752.314245);

    // useful direction constants
    public static final int NORTH = 0;
    /**
     * NORTH through DOWN are indices into the directions array built in getENUMatrix4d; their
     * values must stay 0 to 5, in the same order as that array.
     */
    public static final int SOUTH = 1;
    public static final int WEST = 2;
    public static final int EAST = 3;
    public static final int UP = 4;
    public static final int DOWN = 5;

    // ellipsoid name
    private String name;
    // the radii of the ellipsoid
    private Vector3d radii;
    // cached reusable values
    private Vector3d radiiSquared;
    /**
     * Computed once in the constructor from the radii; nothing recomputes them later.
     */
    private Vector3d radiiToTheFourth;
    private Vector3d oneOverRadii;
    private Vector3d oneOverRadiiSquared;
    private Sphere boundingSphere;

    /**
     * Constructs an ellipsoid with the specified radii.
     * 
     * @param radiusX
     *            the radius on the x axis
     * @param radiusY
     *            the radius on the y axis
     * @param radiusZ
     *            the radius on the z axis
     */
    public Ellipsoid(String name, double radiusX, double radiusY, double radiusZ) {
        this(name, new Vector3d(radiusX, radiusY, radiusZ));
    }

    /**
     * Constructs an ellipsoid with the specified radii.
     * 
     * @param radii
     *            a vector of the ellipsoid's radii along each axis
     */
    public Ellipsoid(String name, Vector3d radii) {
        this.name = name;
        // The vector is kept by reference. Later changes to it reach getRadii, getMinRadius,
        // getMaxRadius, getEccentricity and scaledSpaceToCartesian, but not the cached values
        // computed below.
        this.radii = radii;
        radiiSquared = new Vector3d(radii.x * radii.x, radii.y * radii.y, radii.z * radii.z);
        radiiToTheFourth = new Vector3d(radiiSquared.x * radiiSquared.x, radiiSquared.y * radiiSquared.y,
                radiiSquared.z * radiiSquared.z);
        // A zero radius makes these reciprocals infinite instead of throwing. Every scaled-space
        // method then yields infinities or NaN.
        oneOverRadii = new Vector3d(1.0 / radii.x, 1.0 / radii.y, 1.0 / radii.z);
        oneOverRadiiSquared = new Vector3d(1.0 / radiiSquared.x, 1.0 / radiiSquared.y, 1.0 / radiiSquared.z);
        // For WGS84 the sphere is centred at the origin with radius 6378137, the largest of the
        // three radii.
        boundingSphere = new Sphere(Vector3d.Zero, getMaxRadius());
    }

    /**
     * Returns the ellipsoid's name.
     * 
     * @return the ellipsoid's name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns a sphere that bounds the ellipsoid.
     * 
     * @return a sphere that bounds the ellipsoid
     */
    public Sphere getBoundingSphere() {
        return boundingSphere;
    }

    /**
     * Returns a copy of the ellipsoid's radii.
     * 
     * @return a copy of the ellipsoid's radii
     */
    public Vector3d getRadii() {
        // Returned as a copy so callers cannot alter the radii behind the cached values.
        return new Vector3d(radii);
    }

    /**
     * Computes and returns the minimum radius of the ellipsoid.
     * 
     * @return the minimum radius of the ellipsoid
     */
    public double getMinRadius() {
        return Math.min(radii.x, Math.min(radii.y, radii.z));
    }

    /**
     * Computes and returns the maximum radius of the ellipsoid.
     * 
     * @return the maximum radius of the ellipsoid
     */
    public double getMaxRadius() {
        return Math.max(radii.x, Math.max(radii.y, radii.z));
    }

    /**
     * Compute a unit vector normal to the center of the ellipsoid from the
     * given position on its surface.
     * 
     * @param positionOnEllipsoid
     *            the position on the ellipsoid's surface.
     * @return the computed unit vector normal to the center of the ellipsoid
     */
    public Vector3d getCentricSurfaceNormal(Vector3d positionOnEllipsoid) {
        // This is the direction from the centre through the point. For an oblate ellipsoid it
        // matches the geodetic normal only at the equator and the poles.
        return new Vector3d(positionOnEllipsoid).nor();
    }

    /**
     * Compute the geodetic surface normal of a position on the ellipsoid. It
     * uses the equation, treating the ellipsoid as a sphere scaled by its
     * radii, which simplifies the partial derivatives. The derivation can be
     * found in WGS 84 Implementation Manual, Section II, Part 1, Volume 2.
     * The returned vector is normalized.
     * 
     * @param positionOnEllipsoid
     *            the position on the ellipsoid
     * @return the geodetic surface normal
     */
    public Vector3d getGeodeticSurfaceNormal(Vector3d positionOnEllipsoid) {
        return getGeodeticSurfaceNormal(positionOnEllipsoid, new Vector3d());
    }

    /**
     * Compute the geodetic surface normal of a position on the ellipsoid. It
     * uses the equation, treating the ellipsoid as a sphere scaled by its
     * radii, which simplifies the partial derivatives. The derivation can be
     * found in WGS 84 Implementation Manual, Section II, Part 1, Volume 2.
     * The returned vector is normalized.
     * 
     * @param positionOnEllipsoid
     *            the position on the ellipsoid
     * @param scratch
     *            a scratch space for computations
     * @return the geodetic surface normal
     */
    public Vector3d getGeodeticSurfaceNormal(Vector3d positionOnEllipsoid, Vector3d scratch) {
        // The gradient of x²/a² + y²/b² + z²/c² is proportional to (x/a², y/b², z/c²), so scaling
        // by oneOverRadiiSquared and normalizing gives the outward normal. The scratch vector is
        // overwritten and is itself the return value.
        return scratch.set(positionOnEllipsoid).scl(oneOverRadiiSquared).nor();
    }

    /**
     * Convenience function that allows coords to be passed in, rather than the
     * necessity of building a new vector then scaling.
     * 
     * @param x
     * @param y
     * @param z
     * @param scratch
     * @return
     */
    public Vector3d getGeodeticSurfaceNormal(double x, double y, double z, Vector3d scratch) {
        // Same computation without reading a Vector3d; scratch is overwritten and returned.
        return scratch.set(x, y, z).scl(oneOverRadiiSquared).nor();
    }

    /**
     * Computes and returns a unit vector normalized to the geodetic surface
     * normal of the ellipsoid for the given geodetic coordinates.
     * 
     * @param g2d
     *            the geodetic coordinates
     * @return the unit vector normal to the geodetic surface
     */
    public Vector3d getGeodeticSurfaceNormal(Geodetic2d g2d) {
        // Depends only on latitude and longitude, not on the radii. Latitude 0 and longitude 0
        // give (1, 0, 0); latitude π/2 gives (0, 0, 1).
        double cosLatitude = MathUtilsD.cos(g2d.getLatitude());
        return new Vector3d(cosLatitude * MathUtilsD.cos(g2d.getLongitude()),
                cosLatitude * MathUtilsD.sin(g2d.getLongitude()), MathUtilsD.sin(g2d.getLatitude()));
    }

    /**
     * Computes the intersection of a ray and the surface of this ellipsoid. The
     * raw intersections are returned in ascending order. This method ensures
     * that every point in the set is a point of intersection. If not
     * intersections are found the array will be of size 0.
     * 
     * @param ray
     *            the ray to be intersected with the ellipsoid
     * @return a list of intersections with the ellipsoid
     */
    public double[] getIntersections(Ray3d ray) {
        return getIntersections(ray.getOrigin(), ray.getDirection());
    }

    /**
     * Computes the intersection of a ray and the surface of this ellipsoid. The
     * raw intersections are returned in ascending order. This method ensures
     * that every point in the set is a point of intersection. If not
     * intersections are found the array will be of size 0.
     * 
     * @param origin
     *            the origin of the ray to be intersected with the ellipsoid
     * @param direction
     *            the direction of the ray to be intersected with the ellipsoid
     * @return a list of intersections with the ellipsoid
     */
    public double[] getIntersections(Vector3d origin, Vector3d direction) {
        // In scaled space the ellipsoid becomes the unit sphere. Origin and direction share the
        // same scaling, so a parameter t found here is the same t along the unscaled ray.
        Vector3d q = Vector3d.getPooledInstance().set(oneOverRadii).scl(origin);
        Vector3d w = Vector3d.getPooledInstance().set(oneOverRadii).scl(direction);

        try {
            double q2 = q.len2();
            // Solving |q + t·w|² = 1 gives w2·t² + 2·qw·t + (q2 − 1) = 0, and the branches below
            // pick out its roots. The result is never null; an empty array means no hit.
            double qw = q.dot(w);

            if (q2 > 1) {

                // With the origin outside, both roots share a sign and sum to −2·qw/w2. A
                // non-negative qw therefore leaves no hit in front of the ray.
                if (qw >= 0) {
                    return new double[0];
                }
                // Query(outside the ellipsoid) - No intersections - or -
                // Query looking at the ellipsoid - skip through the ellipsoid
                // to the other
                // side

                double qw2 = qw * qw;
                double diff = q2 - 1; // General case - Ray starts outside the
                                      // ellipsoid.
                double w2 = w.len2();
                double product = w2 * diff;

                // Compares qw² with w2·(q2 − 1), which is the sign of the quarter discriminant,
                // without forming the difference first.
                if (qw2 < product) {
                    return new double[0]; // Imaginary roots - no intersections.
                } else if (qw2 > product) {
                    // Distinct piercing points.
                    double discriminant = qw * qw - product;
                    // r1 is the usual root. r2 comes from the product of the roots, (q2 − 1)/w2,
                    // which avoids subtracting two nearly equal numbers.
                    double temp = -qw + Math.sqrt(discriminant);
                    double r1 = temp / w2;
                    double r2 = diff / temp;

                    // Sorted so the entry point comes first.
                    if (r1 < r2) {
                        return new double[] { r1, r2 };
                    }

                    return new double[] { r2, r1 };
                } else {
                    // Conic Tangent - touches the ellipsoid but doesn't enter.
                    double r = Math.sqrt(diff / w2);

                    // Here qw² equals w2·(q2 − 1) and qw is negative, so the double root −qw/w2
                    // equals this square root.
                    return new double[] { r };
                }
            } else if (q2 < 1) // Query inside the ellipsoid - ideally multiple
                               // (1) intersection. We have already handled
                               // multiple case earlier.
            {
                // With the origin inside, the result always starts with 0 for the origin itself
                // and ends with the positive root where the ray leaves.
                double diff = q2 - 1;
                double w2 = w.len2();
                double product = w2 * diff;
                double discriminant = qw * qw - product;

                // Checking if discriminant == 0 is useless as it may have
                // precision issues
                // One root is zero (i.e., one of the roots is at the ray
                // origin) and the other is
                // (-w.dot(q)) / w2. We care only about the positive root.
                return new double[] { 0, (-qw + Math.sqrt(discriminant)) / w2 };
            } else if (qw < 0) // Query on the ellipsoid and pointing inward.
                               // There is one intersection at 0 and another at v
            {
                // Reached only when q2 is exactly 1, meaning the origin lies on the surface in
                // scaled space.
                double w2 = w.len2();
                return new double[] { 0, -qw / w2 };
            } else
                // Query on the surface and pointing outward. No intersections.
            {
                return new double[0];
            }
        } finally {
            // Disposed here so that every early return above still releases both pooled vectors.
            q.dispose();
            w.dispose();
        }
    }

    /**
     * Converts a geodetic coordinate to a position on the ellipsoid's surface.
     * 
     * @param g2d
     *            the geodetic coordinate to be converted
     * @return a position on the ellipsoid's surface converted from the
     *         geodetic
     */
    public Vector3d toVector3d(Geodetic2d g2d) {
        return toVector3d(new Geodetic3d(g2d));
    }

    /**
     * Converts the given {@code Geodetic3d g3d} to a position of the
     * ellipsoidal surface
     * 
     * @param g3d
     *            the geodetic coordinate to be converted
     * @return
     */
    public Vector3d toVector3d(Geodetic3d g3d) {
        return toVector3d(g3d, new Vector3d());
    }

    /**
     * Converts the given {@code Geodetic3d g3d} to a position of the
     * ellipsoidal surface using a {@code Vector3d v} as a scratch space.
     * 
     * @param g3d
     *            the geodetic coordinate to be converted
     * @param v
     *            a scratch space for computations
     * @return
     */
    public Vector3d toVector3d(Geodetic3d g3d, Vector3d v) {
        // Worked example on WGS84 at latitude 0, longitude 0 and height h: n = (1, 0, 0), v = (a²,
        // 0, 0), gamma = a, and the result is (a + h, 0, 0) with a = 6378137. At latitude π/2 the
        // same steps give (0, 0, 6356752.314245 + h).
        Vector3d n = getGeodeticSurfaceNormal(g3d);
        v.set(radiiSquared).scl(n);
        // gamma is taken before n is scaled by the height below, since scl changes n in place. v
        // serves as both scratch and return value.
        final double gamma = Math.sqrt(v.x * n.x + v.y * n.y + v.z * n.z);
        return v.scl(1.0 / gamma).add(n.scl(g3d.getHeight()));
    }

    /**
     * Converts a position on this ellipsoid's surface to a geodetic coordinate.
     * Use toGeodetic3d if you also need/want the height.
     * 
     * @param positionOnEllipsoid
     *            the position on the ellipsoid's surface
     * @return a geodetic coordinate converted from the position on the
     *         ellipsoid's surface
     */
    public Geodetic2d toGeodetic2d(Vector3d positionOnEllipsoid) {
        return toGeodetic2d(positionOnEllipsoid, new Geodetic2d(0, 0));
    }

    /**
     * Converts a position on this ellipsoid's surface to a geodetic coordinate,
     * writing the result into {@code scratch}. Use toGeodetic3d if you also
     * need/want the height.
     * 
     * @param positionOnEllipsoid
     *            the position on the ellipsoid's surface
     * @param scratch
     *            the geodetic coordinate receiving the result
     * @return a geodetic coordinate converted from the position on the
     *         ellipsoid's surface
     */
    public Geodetic2d toGeodetic2d(Vector3d positionOnEllipsoid, Geodetic2d scratch) {
        return toGeodetic2d(positionOnEllipsoid.x, positionOnEllipsoid.y, positionOnEllipsoid.z, scratch);
    }

    /**
     * Converts a position on this ellipsoid's surface to a geodetic coordinate,
     * writing the result into {@code scratch}. Use toGeodetic3d if you also
     * need/want the height.
     * 
     * @param x
     * @param y
     * @param z
     * @param scratch
     *            the geodetic coordinate receiving the result
     * @return a geodetic coordinate converted from the position on the
     *         ellipsoid's surface
     */
    public Geodetic2d toGeodetic2d(double x, double y, double z, Geodetic2d scratch) {
        // The pooled vector is released even if the conversion throws. The answer lives in
        // scratch, not in the pooled vector.
        Vector3d vec = Vector3d.getPooledInstance();
        try {
            return toGeodetic2d(x, y, z, scratch, vec);
        } finally {
            vec.dispose();
        }
    }

    /**
     * Converts a position on this ellipsoid's surface to a geodetic coordinate
     * using a {@code Vector3d scratchVec} for scratch computations. Use
     * toGeodetic3d if you also need/want the height.
     * 
     * @param x
     * @param y
     * @param z
     * @param scratch
     *            the geodetic coordinate receiving the result
     * @param scratchVec
     *            a scratch space for computations
     * @return a geodetic coordinate converted from the position on the
     *         ellipsoid's surface
     */
    public Geodetic2d toGeodetic2d(double x, double y, double z, Geodetic2d scratch, Vector3d scratchVec) {
        // Exact only for points on the surface; toGeodetic3d projects onto the surface first for
        // that reason.
        getGeodeticSurfaceNormal(x, y, z, scratchVec);
        // The normal is already unit length, so len here is 1 up to rounding.
        scratch.latitude = MathUtilsD.asin(scratchVec.z / scratchVec.len());
        scratch.longitude = MathUtilsD.atan2(scratchVec.y, scratchVec.x);
        return scratch;
    }

    /**
     * Converts an ECEF position to geodetic coordinates, including the height
     * above the ellipsoid's surface.
     * 
     * @param positionOnEllipsoid
     * @return
     */
    public Geodetic3d toGeodetic3d(Vector3d positionOnEllipsoid) {
        return toGeodetic3d(positionOnEllipsoid.x, positionOnEllipsoid.y, positionOnEllipsoid.z,
                new Geodetic3d(0.0, 0.0, 0.0));
    }

    /**
     * Converts an ECEF position to geodetic coordinates, including the height
     * above the ellipsoid's surface.
     * 
     * @param x
     * @param y
     * @param z
     * @param scratch
     * @return
     */
    public Geodetic3d toGeodetic3d(double x, double y, double z, Geodetic3d scratch) {
        Vector3d p = Vector3d.getPooledInstance();
        // Height is the signed length from the surface projection p to the point, positive when
        // the offset points away from the centre. For (a + 100, 0, 0) the height is 100; for (a −
        // 100, 0, 0) it is −100.
        scaleToGeodeticSurface(x, y, z, p);

        Vector3d h = Vector3d.getPooledInstance().set(x, y, z).sub(p);
        double height = Math.signum(h.dot(x, y, z)) * h.len();
        h.dispose();

        // Latitude and longitude come from the surface point. Height is written afterwards because
        // toGeodetic2d fills only latitude and longitude.
        toGeodetic2d(p, scratch);
        p.dispose();

        scratch.height = height;

        return scratch;
    }

    /**
     * Converts a list of {@code Vector3d} to a list of {@code Geodetic2d}
     * 
     * @param vList
     *            list of {@code Vector3d}
     * @return list of {@code Geodetic2d}
     */
    public List<Geodetic2d> toGeodetic2d(List<Vector3d> vList) {
        List<Geodetic2d> ret = new LinkedList<Geodetic2d>();

        // A null or empty list gives a new empty list, never null. Entries map one to one, in
        // order.
        if (vList == null || vList.isEmpty()) {
            return ret;
        }

        for (Vector3d v : vList) {
            ret.add(toGeodetic2d(v));
        }

        return ret;
    }

    /**
     * Converts a list of {@code Vector3d} to a list of {@code Geodetic3d}
     * 
     * @param vList
     *            list of {@code Vector3d}
     * @return list of {@code Geodetic3d}
     */
    public List<Geodetic3d> toGeodetic3d(List<Vector3d> vList) {
        List<Geodetic3d> ret = new LinkedList<Geodetic3d>();

        // Same null and empty handling as the Geodetic2d list version; each entry also carries its
        // height.
        if (vList == null || vList.isEmpty()) {
            return ret;
        }

        for (Vector3d v : vList) {
            ret.add(toGeodetic3d(v));
        }

        return ret;
    }

    /**
     * Converts the cartesian coordinate position for an ellipsoid to scaled
     * space by dividing by its radii. The cartesian coords should be in the
     * ellipsoid centered - ECEF frame.
     * 
     * @param v3d
     *            the cartesian coordinate to convert
     * @return the cartesian coordinates in scaled space
     */
    public Vector3d cartesianToScaledSpace(Vector3d v3d) {
        // Inverse of scaledSpaceToCartesian; points on the surface map onto the unit sphere.
        return new Vector3d(v3d).scl(oneOverRadii);
    }

    /**
     * Converts the given position in scaled space into cartesian coordinates.
     * 
     * @param v3d
     *            the vector to convert to cartesian coordinates
     * @return the vector in cartesian coordinates
     */
    public Vector3d scaledSpaceToCartesian(Vector3d v3d) {
        return new Vector3d(v3d).scl(radii);
    }

    /**
     * Computes and returns the scaled location of the point such it intersects
     * the geodetic surface.
     * 
     * @param position
     *            the position to scale up to the geodetic surface
     * @return the scaled position
     */
    public Vector3d scaleToGeodeticSurface(Vector3d position) {
        return scaleToGeodeticSurface(position.x, position.y, position.z, null);
    }

    /**
     * Computes and returns the scaled location of the point such it intersects
     * the geodetic surface.
     * 
     * @param x
     * @param y
     * @param z
     * @param scratch
     * @return
     */
    public Vector3d scaleToGeodeticSurface(double x, double y, double z, Vector3d scratch) {
        // A null scratch gets a new vector; otherwise scratch is overwritten and returned.
        if (scratch == null) {
            scratch = new Vector3d();
        }
        // beta scales the point along the ray from the centre onto the surface, and the initial
        // alpha is derived from that guess. At the origin beta is infinite and alpha becomes NaN.
        // The loop test on NaN is then false, and the result is all NaN.
        double beta = 1.0 / Math.sqrt(x * x * oneOverRadiiSquared.x + y * y * oneOverRadiiSquared.y + z * z
                * oneOverRadiiSquared.z);
        double n = scratch.set(beta * x * oneOverRadiiSquared.x, beta * y * oneOverRadiiSquared.y,
                beta * z * oneOverRadiiSquared.z).len();
        double alpha = (1.0 - beta) * (Vector3d.len(x, y, z) / n);

        double x2 = x * x;
        double y2 = y * y;
        double z2 = z * z;

        double da = 0;
        double db = 0;
        double dc = 0;

        // With s = 0 and dsda = 1, the first pass leaves alpha unchanged, so the loop evaluates s
        // at the initial guess before testing it.
        double s = 0;
        double dsda = 1;

        // Newton iteration on alpha until the scaled point lies on the surface
        do {
            alpha -= (s / dsda);

            da = 1.0 + (alpha * oneOverRadiiSquared.x);
            db = 1.0 + (alpha * oneOverRadiiSquared.y);
            dc = 1.0 + (alpha * oneOverRadiiSquared.z);

            double da2 = da * da;
            double db2 = db * db;
            double dc2 = dc * dc;

            double da3 = da * da2;
            double db3 = db * db2;
            double dc3 = dc * dc2;

            // s is the surface equation evaluated at (x/da, y/db, z/dc), and the loop stops once
            // it is within 1e-10 of zero. Worked example on WGS84 for (a + h, 0, 0): beta = a/(a +
            // h), alpha = a·h, da = (a + h)/a, s = 0 after one pass, and the result is (a, 0, 0).
            s = x2 / (radiiSquared.x * da2) + y2 / (radiiSquared.y * db2) + z2 / (radiiSquared.z * dc2) - 1.0;

            dsda = -2.0 * (x2 / (radiiToTheFourth.x * da3) + y2 / (radiiToTheFourth.y * db3) + z2
                    / (radiiToTheFourth.z * dc3));
        } while (Math.abs(s) > 1e-10);

        // Dividing by da, db and dc yields the surface point whose geodetic normal passes through
        // the input, not the point on the ray from the centre.
        return scratch.set(x / da, y / db, z / dc);
    }

    /**
     * Scales the given distance as measured from the earth's center to the
     * position along the geocentric surface normal such that the position lies
     * on the ellipsoid. It achieves this by converting the odd-centered
     * ellipsoid to an evenly-centered sphere, then scaling from that sphere's
     * origin.
     * 
     * @param position
     *            the ECEF position of the point
     * @return a position on the ellipsoid's surface
     */
    public Vector3d scaleToGeocentricSurface(Vector3d position) {
        // For WGS84, (2a, 0, 0) gives beta = 1/2 and returns (a, 0, 0). The origin makes beta
        // infinite.
        double beta = 1.0 / Math.sqrt(position.x * position.x * oneOverRadiiSquared.x + position.y * position.y
                * oneOverRadiiSquared.y + position.z * position.z * oneOverRadiiSquared.z);
        return new Vector3d(position).scl(beta);
    }

    /**
     * Create an arc between two points such that it is finely spaced to allow a
     * point to be positioned inside it or at the surface. The list of points
     * returned will always have at least two points, unless the granularity is
     * not positive, in which case it is empty.
     * 
     * @param start
     *            the point to start the arc on in the ECEF frame
     * @param stop
     *            the point to end the arc on in the ECEF frame
     * @return a list of points in the arc or at least a list of the start and
     *         stop
     */
    public List<Vector3d> computeCurve(Vector3d start, Vector3d stop, double granularity) {
        // granularity is an angle in radians, the same unit as the angle between start and stop
        // and as the rotation step.
        if (granularity <= 0) {
            LOG.error("Granularity must be > 0");
            return new LinkedList<Vector3d>();
        }

        Vector3d normal = new Vector3d(start).crs(stop).nor(); // normal of the arc's plane
        double theta = start.angleBetween(stop); // great arc between start and
                                                 // stop
        int n = Math.max((int) (theta / granularity) - 1, 0); // number of
                                                              // iterations
        List<Vector3d> positions = new LinkedList<Vector3d>();
        // Worked example: an angle of 0.1 with granularity 0.03 gives n = 3 − 1 = 2 intermediate
        // points, at 0.03 and 0.06, so four points in all. The −1 keeps the last intermediate
        // point short of stop when the angle is an exact multiple of the step.
        positions.add(new Vector3d(start));
        for (int i = 1; i <= n; ++i) {
            double phi = i * granularity;
            // Only intermediate points are pushed onto the surface along the ray from the centre;
            // start and stop are copied unchanged.
            positions.add(scaleToGeocentricSurface(new Vector3d(start).rotateRad(normal, phi)));
        }
        positions.add(new Vector3d(stop));
        return positions;
    }

    /**
     * Create an arc between two points such that it is finely spaced to allow a
     * point to be positioned inside it or at the surface. Only the intermediate
     * points are returned; start and stop are not included.
     * 
     * @param start
     *            the point to start the arc on in the ECEF frame
     * @param stop
     *            the point to end the arc on in the ECEF frame
     * @return a list of the intermediate points in the arc, possibly empty
     */
    public List<Vector3d> computeCurveOnlyPoints(Vector3d start, Vector3d stop, double granularity) {
        if (granularity <= 0) {
            LOG.error("Granularity must be > 0");
            return new LinkedList<Vector3d>();
        }

        Vector3d normal = new Vector3d(start).crs(stop).nor(); // normal of the arc's plane
        double theta = start.angleBetween(stop); // great arc between start and
                                                 // stop
        int n = Math.max((int) (theta / granularity) - 1, 0); // number of
                                                              // iterations
        List<Vector3d> positions = new LinkedList<Vector3d>();
        // Same step count as computeCurve, so this list equals that one without its first and last
        // entries.
        for (int i = 1; i <= n; ++i) {
            double phi = i * granularity;
            positions.add(scaleToGeocentricSurface(new Vector3d(start).rotateRad(normal, phi)));
        }
        return positions;
    }

    /**
     * Computes and returns the ellipsoid's eccentricity.
     * 
     * @return the ellipsoid's eccentricity
     */
    public double getEccentricity() {
        // Uses only the x and z radii; WGS84 gives about 0.0818. If z exceeds x, the square root
        // is of a negative number and the result is NaN.
        return Math.sqrt(1.0 - Math.pow(radii.z, 2) / Math.pow(radii.x, 2));
    }

    /**
     * Define a coordinate system with a x-axis, y-axis, and z-axis. In this
     * coordinate system, positive x-axis points in eastward direction to the
     * rotation point, positive y-axis points to northward, and positive z-axis
     * points in up direction from the ellipsoid. Initially, the coordinate
     * system aligned with ECEF coordinate system.
     * 
     * @param x
     *            the ECEF x coordinate of the origin
     * @param y
     *            the ECEF y coordinate of the origin
     * @param z
     *            the ECEF z coordinate of the origin
     * @param firstAxis
     *            the east north up (ENU) axis constant for the first axis
     * @param secondAxis
     *            the east north up (ENU) axis constant for the second axis
     * @param thirdAxis
     *            the east north up (ENU) axis constant for the third axis
     * @return
     */
    public Matrix4d getENUMatrix4d(double x, double y, double z, int firstAxis, int secondAxis,
            int thirdAxis) {
        Vector3d scratch = new Vector3d();
        Vector3d origin = new Vector3d(x, y, z);
        getGeodeticSurfaceNormal(origin, scratch);
        Vector3d up = scratch; // center-to-rotation normal
        Vector3d east = new Vector3d(-y, x, 0.0); // have it east whether pointing the north pole or south
        Vector3d north = up.crs(east.nor());
        Vector3d down = up.scl(-1.0);
        Vector3d west = east.scl(-1.0);
        Vector3d south = north.scl(-1.0);
        // firstAxis, secondAxis and thirdAxis must each be one of NORTH to DOWN (0 to 5). Any
        // other value throws ArrayIndexOutOfBoundsException.
        Vector3d[] directions = { north, south, west, east, up, down };

        Matrix4d result = new Matrix4d();
        result.set(directions[firstAxis], directions[secondAxis], directions[thirdAxis], origin);

        return result;
    }
}
