package net.dorroria.ccps.obj.panel.map.geodesy;

import java.io.Serializable;

/**
 * MolodenskyShift reads the axes, flattening, eccentricity and both curvature radii from this.
 */
public interface Ellipsoid extends Serializable {

    public double getSemiMajorAxis();

    public double getSemiMinorAxis();

    /**
     * MolodenskyShift takes 1 - flattening as the b/a axis ratio.
     */
    public double getFlattening();

    /**
     * MolodenskyShift squares this value itself rather than calling getEccentricitySquared, so the
     * two must agree.
     */
    public double getEccentricity();

    public double getEccentricitySquared();

    public double getSecondEccentricitySquared();

    /**
     * Radius of curvature at latitude [a/(1.-es2*sin(lat)*sin(lat))**.5]
     * <p>Sometimes called N; sometimes Rv</p>
     * 
     * @param latrad Latitude in radians
     * @return Radius of curvature
     */
    public double getPrimeVerticalCurvatureRadius(double latrad);

    /**
     * Radius of curvature at latitude [a(1.-es2/(1.-es2*sin(lat)*sin(lat))**1.5]
     * <p>Sometimes called M; sometimes Rm</p>
     * 
     * @param latrad Latitude in radians
     * @return Radius of curvature
     */
    public double getMeridianCurvatureRadius(double latrad);

    /**
     * Mean radius, computed from semi-major and semi-minor axes
     * 
     * @return mean radius
     */
    public double getMeanRadius();
}
