/*
 * Holds the state shared by coordinate reference systems: a name, numeric code, projection
 * parameter map and a datum defaulting to WGS84; subclasses fill these and supply projection and
 * unit factor.
 */
package net.dorroria.ccps.obj.panel.map.geodesy;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonDatums;
import net.dorroria.ccps.obj.panel.map.geodesy.projection.ProjectionParameter;

/**
 * Abstract superclass of coordinate reference systems.
 */
abstract public class CRSimpl implements CRS {

    private static final long serialVersionUID = 6519753631497009925L;

    protected String name;

    protected int epsgCode;

    protected Map<ProjectionParameter, Double> params;

    protected Datum datum = CommonDatums.WGS84;

    public CRSimpl() {
        this.params = new HashMap<ProjectionParameter, Double>();
    }

    protected CRSimpl(Datum datum) {
        // Chaining to the no-argument constructor creates the parameter map before the datum is
        // replaced.
        this();
        this.datum = datum;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return this.epsgCode;
    }

    public double getParameter(ProjectionParameter key) {
        // Unboxing means a key absent from the map throws NullPointerException instead of
        // returning zero.
        return this.params.get(key);
    }

    public Datum getDatum() {
        return this.datum;
    }
}
