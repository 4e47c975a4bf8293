/*
 * Holds a mutable position as a radial coordinate and two angles, azimuthal and polar, each a
 * nullable Double exposed through plain getters and setters.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.light;

public class Position {

    /**
     * The only constructor assigns all three fields, so these initial values never survive
     * construction, and a null argument leaves that field null.
     */
    private Double radialCoordinate = 1.15;
    private Double azimuthalAngle = 210.0;
    private Double polarAngle = 30.0;

    public Position(Double radialCoordinate, Double azimuthalAngle, Double polarAngle) {
        this.radialCoordinate = radialCoordinate;
        this.azimuthalAngle = azimuthalAngle;
        this.polarAngle = polarAngle;
    }

    public Double getRadialCoordinate() {
        return radialCoordinate;
    }

    public void setRadialCoordinate(Double radialCoordinate) {
        this.radialCoordinate = radialCoordinate;
    }

    public Double getAzimuthalAngle() {
        return azimuthalAngle;
    }

    public void setAzimuthalAngle(Double azimuthalAngle) {
        this.azimuthalAngle = azimuthalAngle;
    }

    public Double getPolarAngle() {
        return polarAngle;
    }

    public void setPolarAngle(Double polarAngle) {
        this.polarAngle = polarAngle;
    }
}
