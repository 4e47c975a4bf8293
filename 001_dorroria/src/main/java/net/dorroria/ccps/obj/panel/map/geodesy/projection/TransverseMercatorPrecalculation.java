package net.dorroria.ccps.obj.panel.map.geodesy.projection;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.obj.panel.map.geodesy.Ellipsoid;

/**
 * TransverseMercatorPrecalculation calculates preliminary values used every
 * time a transverse mercator projection is invoked. The calculated values
 * change based on the ellipsoid in use.
 * 
 */
public class TransverseMercatorPrecalculation {

	/**
	 * There is one entry per ellipsoid, and lookup depends on Ellipsoid's equals and hashCode.
	 */
	private static final Map<Ellipsoid, TransverseMercatorPrecalculation> cache = new HashMap<Ellipsoid, TransverseMercatorPrecalculation>();

	/**
	 * Returns the series for the ellipsoid and stores a new one the first time that ellipsoid is
	 * requested.
	 */
	public static TransverseMercatorPrecalculation cacheGet(Ellipsoid ell) {
		if (cache.containsKey(ell)) {
			return cache.get(ell);
		} else {
			TransverseMercatorPrecalculation series = new TransverseMercatorPrecalculation(ell);
			cache.put(ell, new TransverseMercatorPrecalculation(ell));
			return series;
		}
	}

	// Semi-major axis of the ellipsoid in metres
	private final double a;

	// Series term derived from the eccentricity, and its powers
	private final double e1;
	private final double e1pow2;
	private final double e1pow3;
	private final double e1pow4;

	// Eccentricity to the 4th and 6th
	private final double epow4;
	private final double epow6;

	private final double seq0;
	private final double seq1;
	private final double seq2;
	private final double seq3;

	private final double phiseq1;
	private final double phiseq2;
	private final double phiseq3;
	private final double phiseq4;

	/**
	 * Creates a transverse mercator precalculation based on the supplied
	 * ellipsoid.
	 * 
	 * @param ellipsoid
	 *            the ellipsoid.
	 */
	public TransverseMercatorPrecalculation(Ellipsoid ellipsoid) {
		double ef = ellipsoid.getEccentricitySquared();
		this.a = ellipsoid.getSemiMajorAxis();

		// e1 = (1 - sqrt(1 - e²)) / (1 + sqrt(1 - e²)). For a sphere (e² = 0) it is 0 and every
		// phiseq term vanishes.
		this.e1 = (1.0 - Math.sqrt(1.0 - ef)) / (1.0 + Math.sqrt(1.0 - ef));
		this.e1pow2 = (this.e1 * this.e1);
		this.e1pow3 = (this.e1pow2 * this.e1);
		this.e1pow4 = (this.e1pow2 * this.e1pow2);

		this.epow4 = (ef * ef);
		this.epow6 = (this.epow4 * ef);

		// These are the meridian-arc coefficients truncated at e⁶. With e² = 0, seq0 is 1 and the
		// rest are 0, so getM returns phi unchanged.
		this.seq0 = (1.0 - (ef / 4.0) - (3.0 * this.epow4 / 64.0) - (5.0 * this.epow6 / 256.0));
		this.seq1 = ((3.0 * ef / 8.0) + (3.0 * this.epow4 / 32.0) + (45.0 * this.epow6 / 1024.0));
		this.seq2 = ((15.0 * this.epow4 / 256.0) + (45.0 * this.epow6 / 1024.0));
		this.seq3 = (35.0 * this.epow6 / 3072.0);

		this.phiseq1 = (3.0 * this.e1 / 2.0) - (27.0 * this.e1pow3 / 32.0);
		this.phiseq2 = (21.0 * this.e1pow2 / 16.0) - (55.0 * this.e1pow4 / 32.0);
		this.phiseq3 = (151.0 * this.e1pow3 / 96.0);
		this.phiseq4 = (1097.0 * this.e1pow4 / 512.0);
	}

	/**
	 * Meridian arc from the equator to phi (radians) divided by a; callers multiply by a to get
	 * metres.
	 */
	public double getM(double phi){

		double sum = (seq0 * phi);
		sum -= (seq1 * Math.sin(2.0 * phi));
		sum += (seq2 * Math.sin(4.0 * phi));
		sum -= (seq3 * Math.sin(6.0 * phi));

		return sum;
	}

	/**
	 * Footpoint latitude in radians for an arc length m in metres, the series inverse of
	 * a·getM(phi).
	 */
	public double getPhi(double m){


		double dum = m / (a * this.seq0);
		// Every sine term uses the rectifying latitude mu held in dum1, not the partly corrected
		// sum.
		double dum1 = dum;
		dum += (this.phiseq1 * Math.sin(2.0 * dum1));
		dum += (this.phiseq2 * Math.sin(4.0 * dum1));
		dum += (this.phiseq3 * Math.sin(6.0 * dum1));
		dum += (this.phiseq4 * Math.sin(8.0 * dum1));

		return dum;
	}
}
