package net.dorroria.ccps.obj.panel.map.geodesy.predefined;

/**
 * UTM projection centered on a given longitude
 *
 */
public class CenteredUTM extends UTM {

    private static final long serialVersionUID = -4596960626285948966L;

    public CenteredUTM(double latDegrees, double lonDegrees) {
        // Code 42001 is the AUTO UTM code. Latitude exactly 0 counts as southern here.
        super(CommonDatums.WGS84, 42001, latDegrees > 0, lonDegrees);
    }
}
