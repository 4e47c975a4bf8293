package net.dorroria.ccps.obj.panel.map.geodesy;

import java.io.Serializable;

import net.dorroria.ccps.obj.panel.map.geodesy.projection.Projection;
import net.dorroria.ccps.obj.panel.map.geodesy.projection.ProjectionParameter;

/**
 * A coordinate reference system.
 */
public interface CRS extends Serializable {

    // Accessors

    public String getName();

    public Datum getDatum();

    public Projection getProjection();

    /**
     * Value stored for param, given as a double.
     */
    public double getParameter(ProjectionParameter param);

    /**
     * Numeric code of the system; CRSimpl returns its epsgCode field.
     */
    public int getCode();

    /**
     * Conversion factor from CRS units to meters.
     */
    public double getMetersPerUnit();
}
